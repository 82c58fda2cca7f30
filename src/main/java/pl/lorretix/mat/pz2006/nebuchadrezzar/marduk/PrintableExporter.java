/*
 * Derives map center, scale and grid steps from borders for page exporters; the fields set the map
 * center (367, 295) and a half-size of 313 by 241 page units.
 */
package pl.lorretix.mat.pz2006.nebuchadrezzar.marduk;

import java.util.HashMap;

public abstract class PrintableExporter extends Exporter {
	protected double latCenter, lngCenter, span;
	protected float xcenter = 367, ycenter = 295, xspan = 313, yspan = 241;
	protected String logo = "images/logo.png";

	protected double latMult, lngMult, latStep, lngStep;

	public PrintableExporter(HashMap map) {
		super(map);
	}
	
	protected abstract void paintLatLng();
	
	protected abstract void paintPathes();
	
	protected abstract void markSpecialPoints();
	
	protected abstract void paintTitle();
	
	protected abstract void createLegend();
	
	/**
	 * E.g. lat 50-51, lng 19-21: span 2, latMult 482, lngMult 313, so the area fills ±313 by ±241;
	 * steps are the least powers of two at or above an eighth of the lng range and a quarter of
	 * the lat range, here 0.25.
	 */
	protected void countMapParams() {
		latCenter = (borders[0] + borders[2]) / 2f;
		lngCenter = (borders[1] + borders[3]) / 2f;
		
		span = Math.max(2f * (borders[2] - borders[0]), borders[3] - borders[1]);
		latMult = 4f * yspan / span;
		lngMult = 2f * xspan / span;
		
		double lngDiff = borders[3] - borders[1];
		lngStep = Math.pow(2, Math.ceil(Math.log(lngDiff / 8f) / Math.log(2)));
		double latDiff = borders[2] - borders[0];
		latStep = Math.pow(2, Math.ceil(Math.log(latDiff / 4f) / Math.log(2)));
	}
}
