/*
 * Loads a GPX file with the JDK DOM parser. It appends to points one list of {lat, lon, ele}
 * arrays for each trkseg, then one for each rte. points is never cleared, so a second parse on the
 * same instance adds its paths after the first file's. getPoints returns that same list.
 */
package pl.lorretix.mat.pz2006.nebuchadrezzar.marduk;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a GPX file into one path per track segment and per route, each a list of {lat, lon, ele}
 * with ele -1000 where absent.
 */
public class GPXParser {
	ArrayList points = new ArrayList();

	public void parse(String fileName) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName));
		addPathes(doc.getElementsByTagName(XMLMarkers.gpxSegMarker), XMLMarkers.gpxPointMarker);
		addPathes(doc.getElementsByTagName(XMLMarkers.gpxRouteMarker), XMLMarkers.gpxRoutePointMarker);
	}

	private void addPathes(NodeList pathes, String pointMarker) {
		for(int i=0; i<pathes.getLength(); i++) {
			// getElementsByTagName searches all descendants, so points of the chosen tag are found
			// at any depth inside the segment or route.
			NodeList pts = ((Element)pathes.item(i)).getElementsByTagName(pointMarker);
			ArrayList path = new ArrayList();
			for(int j=0; j<pts.getLength(); j++) {
				Element pt = (Element)pts.item(j);
				NodeList ele = pt.getElementsByTagName(XMLMarkers.gpxAltMarker);
				// An absent lat or lon gives an empty attribute, which makes parseDouble throw out
				// of parse. Only the first ele is read, and a point without one gets -1000, the
				// unknown height that GPXExporter leaves out.
				path.add(new double[] {Double.parseDouble(pt.getAttribute(XMLMarkers.gpxLatMarker)),
						Double.parseDouble(pt.getAttribute(XMLMarkers.gpxLngMarker)),
						ele.getLength() > 0 ? Double.parseDouble(ele.item(0).getTextContent().trim()) : -1000});
			}
			points.add(path);
		}
	}

	public ArrayList getPoints() {
		return points;
	}
}
