/*
 * Holds the GPX element and attribute names for tracks, segments, routes, their points, latitude,
 * longitude, elevation, waypoints, names and descriptions.
 */
package pl.lorretix.mat.pz2006.nebuchadrezzar.marduk;

public class XMLMarkers {
	public static final String
	gpxPathMarker = "trk",
	gpxSegMarker = "trkseg",
	gpxPointMarker = "trkpt",
	gpxRouteMarker = "rte",
	gpxRoutePointMarker = "rtept",
	gpxLatMarker = "lat",
	gpxLngMarker = "lon",
	gpxAltMarker = "ele",
	gpxSpecialMarker = "wpt",
	gpxNameMarker = "name",
	gpxDescMarker = "desc"
	;
}
