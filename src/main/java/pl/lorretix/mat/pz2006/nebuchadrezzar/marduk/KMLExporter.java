/*
 * Serialises paths and marks into one KML 2.2 Document in the inherited xml buffer. export stores
 * its arguments in the Exporter fields, then writes a document name, one LineString placemark per
 * path and one Point placemark per mark. No bounds are written, and a null brd is kept as it is.
 */
package pl.lorretix.mat.pz2006.nebuchadrezzar.marduk;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Writes KML 2.2: one Document with a LineString placemark per path and a Point placemark per mark.
 */
public class KMLExporter extends XMLExporter {
	public KMLExporter(HashMap map) {
		super(map);
	}

	public byte[] export(ArrayList pts, ArrayList sp, double[] brd) {
		pathes = pts;
		special = sp;
		borders = brd;
		xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
				"<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n");
		writeMetadata();
		writePathes();
		writeSpecial();
		xml.append("</Document></kml>\n");
		return xml.toString().getBytes(StandardCharsets.UTF_8);
	}

	protected void writeMetadata() {
		xml.append("<name>Nabuchodonozor</name>\n");
	}

	protected void writePathes() {
		for(int i=0; i<pathes.size(); i++) {
			ArrayList points = (ArrayList)pathes.get(i);
			xml.append("<Placemark><LineString><coordinates>");
			for(int j=0; j<points.size(); j++) {
				double[] p = (double[])points.get(j);
				// KML lists each coordinate as longitude,latitude, the reverse of the point
				// arrays, and heights are left out. Tuples are separated by spaces.
				xml.append(p[1] + "," + p[0] + " ");
			}
			xml.append("</coordinates></LineString></Placemark>\n");
		}
	}

	protected void writeSpecial() {
		for(int i=0; i<special.size(); i++) {
			Object[] obj = (Object[])special.get(i);
			String name = markName(obj);
			xml.append("<Placemark>");
			if(name != null) xml.append("<name>" + name + "</name>");
			// obj[1] is the lng and obj[0] the lat, so this also writes longitude first.
			xml.append("<Point><coordinates>" + obj[1] + "," + obj[0] + "</coordinates></Point></Placemark>\n");
		}
	}
}
