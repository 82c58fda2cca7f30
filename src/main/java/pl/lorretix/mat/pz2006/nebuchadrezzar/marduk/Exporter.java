package pl.lorretix.mat.pz2006.nebuchadrezzar.marduk;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;

/**
 * Base of the exporters. map gives the text of each code, pathes holds lists of {lat, lng,
 * height, code} points, special holds {lat, lng, kind, title} marks and borders holds min lat, min
 * lng, max lat, max lng. Codes 0..threshold are surface colours, described is the mark kind with a
 * title, and mark codes in the legends stay below maxMark.
 */
public abstract class Exporter {
	protected HashMap map;
	protected ArrayList pathes;
	protected ArrayList special;
	protected double[] borders;
	protected int threshold = 19;
	protected int described = 20;
	protected int maxMark = 100;

	public Exporter(HashMap map) {
		this.map = map;
	}

	public abstract byte[] export(ArrayList pts, ArrayList sp, double[] brd);

	protected double[] findBorders() {
		double[] brd = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
		for(int i=0; i<pathes.size(); i++) {
			ArrayList points = (ArrayList)pathes.get(i);
			for(int j=0; j<points.size(); j++) {
				double[] p = (double[])points.get(j);
				brd[0] = Math.min(brd[0], p[0]);
				brd[1] = Math.min(brd[1], p[1]);
				brd[2] = Math.max(brd[2], p[0]);
				brd[3] = Math.max(brd[3], p[1]);
			}
		}
		return brd;
	}

	/**
	 * One colour for each code 0..threshold, spread over the hues; null for any other code.
	 */
	protected int[] pavingColor(int code) {
		if(code < 0 || code > threshold) return null;
		Color c = Color.getHSBColor(0.6f + (float)code / (threshold + 1), 1f, 0.8f);
		return new int[] {c.getRed(), c.getGreen(), c.getBlue()};
	}

	protected int[] getImageSize(String name) {
		try {
			BufferedImage img = ImageIO.read(new File(name));
			return new int[] {img.getWidth(), img.getHeight()};
		}
		catch(Exception ex) { return null; }
	}
}
