/*
 * Serialises paths and marks into a GPX 1.1 document built in the inherited xml buffer. export
 * stores its arguments in the shared Exporter fields and computes bounds with findBorders when
 * none are given. It then writes metadata, waypoints and tracks in that order, the child order GPX
 * requires inside gpx. The buffer is replaced on each call, so the same instance can export again.
 */
package pl.lorretix.mat.pz2006.nebuchadrezzar.marduk;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Writes GPX 1.1: the bounds as metadata, each mark as a waypoint and each path as a track.
 */
public class GPXExporter extends XMLExporter {
	public GPXExporter(HashMap map) {
		super(map);
	}

	public byte[] export(ArrayList pts, ArrayList sp, double[] brd) {
		pathes = pts;
		special = sp;
		borders = brd;
		// With no points at all, findBorders returns its MAX_VALUE starting values, and those go
		// into the bounds element as they are.
		if(borders == null) borders = findBorders();
		xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
				"<gpx version=\"1.1\" creator=\"Nabuchodonozor\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
		writeMetadata();
		writeSpecial();
		writePathes();
		xml.append("</gpx>\n");
		// The prolog declares UTF-8, so the text is encoded the same way.
		return xml.toString().getBytes(StandardCharsets.UTF_8);
	}

	protected void writeMetadata() {
		xml.append("<metadata><bounds minlat=\"" + borders[0] + "\" minlon=\"" + borders[1] +
				"\" maxlat=\"" + borders[2] + "\" maxlon=\"" + borders[3] + "\"/></metadata>\n");
	}

	protected void writePathes() {
		for(int i=0; i<pathes.size(); i++) {
			ArrayList points = (ArrayList)pathes.get(i);
			xml.append("<" + XMLMarkers.gpxPathMarker + "><" + XMLMarkers.gpxSegMarker + ">\n");
			for(int j=0; j<points.size(); j++) {
				double[] p = (double[])points.get(j);
				// point() writes the lat and lon attributes and closes the start tag, so child
				// elements can follow before the end tag.
				xml.append("<" + XMLMarkers.gpxPointMarker + point(p[0], p[1]));
				// -1000 marks an unknown height.
				if(p[2] != -1000) xml.append("<" + XMLMarkers.gpxAltMarker + ">" + p[2] + "</" + XMLMarkers.gpxAltMarker + ">");
				xml.append("</" + XMLMarkers.gpxPointMarker + ">\n");
			}
			xml.append("</" + XMLMarkers.gpxSegMarker + "></" + XMLMarkers.gpxPathMarker + ">\n");
		}
	}

	protected void writeSpecial() {
		for(int i=0; i<special.size(); i++) {
			Object[] obj = (Object[])special.get(i);
			// When markName returns null, the waypoint is written with coordinates only and no
			// name element.
			String name = markName(obj);
			// Each mark is an Object array whose first two slots are the boxed lat and lng.
			xml.append("<" + XMLMarkers.gpxSpecialMarker + point((Double)obj[0], (Double)obj[1]));
			if(name != null) xml.append("<" + XMLMarkers.gpxNameMarker + ">" + name + "</" + XMLMarkers.gpxNameMarker + ">");
			xml.append("</" + XMLMarkers.gpxSpecialMarker + ">\n");
		}
	}

	/**
	 * Values use Java's default double text, so 52.5 is written as 52.5.
	 */
	private String point(double lat, double lng) {
		return " " + XMLMarkers.gpxLatMarker + "=\"" + lat + "\" " + XMLMarkers.gpxLngMarker + "=\"" + lng + "\">";
	}
}
