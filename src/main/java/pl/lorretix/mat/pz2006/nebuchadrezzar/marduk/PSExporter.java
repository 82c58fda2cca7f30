/*
 * Builds a one-page landscape PostScript map, returned as bytes, from paths and special points.
 * export sets scale and center through countMapParams, then appends to the shared ps text, in
 * order, the title, legend, grid, paths and marks. Title and legend are placed around the page
 * center, and the rest around the map center. Images are embedded as hex RGB data inside named
 * procedures.
 */
package pl.lorretix.mat.pz2006.nebuchadrezzar.marduk;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;

import javax.imageio.ImageIO;

public class PSExporter extends PrintableExporter {
	private String ps;

	public PSExporter(HashMap map) {
		super(map);
	
	}
	
	/**
	 * Returns empty bytes when pts is null, and a null brd is replaced by findBorders. brd is read
	 * as min lat, min lng, max lat, max lng.
	 */
	public byte[] export(ArrayList pts, ArrayList sp, double[] brd) {
		ps = new String();
		pathes = pts;		
		special = sp;
		borders = brd;
		
		if(pathes == null) return ps.getBytes();
		
		GregorianCalendar c = new GregorianCalendar();
		
		if(borders == null) borders = findBorders();
		countMapParams();
		
		// Rotates the frame 90 degrees about (298, 421) for landscape; title and legend are drawn
		// in this frame.
		ps += 
		"%!PS-Adobe-3.0\n" +
		"%%Creator: Nabuchodonozor\n" +
		"%%Title: mapa\n" +
		"%%CreationDate: " + c.getTime().toString() + "\n" +
		"298 421 translate\n" +
		"90 rotate\n";
		
		paintTitle();
		createLegend();
		
		// Shifts the origin by (xcenter - 421, ycenter - 298), making the map center the origin
		// for grid, paths and marks.
		ps += "-421 -298 translate\n" + String.valueOf(xcenter) + " " + String.valueOf(ycenter) + " translate\n";
		
		paintLatLng();
		paintPathes();
		markSpecialPoints();
		
		ps += "421 298 translate\n";
		ps += "-90 rotate\n" +
			  "showpage\n" +
			  "%%EOF";
		
		return ps.getBytes();
	}
	
	protected void paintLatLng() {	
		ps += "1 setlinewidth\n" +
			  "1 setlinejoin\n" +
			  "/TimesRoman findfont 8 scalefont setfont\n";
		// kreski i opisy szerokosci geograficznych
		double a = Math.ceil(borders[0] / latStep) * latStep;
		double b = Math.floor(borders[2] / latStep) * latStep;
		double lat = a;
		// Each line spans the whole longitude range; the label loop below puts text 2 points above
		// its left end.
		while(lat <= b) {	
			ps += "newpath ";
			double lng = borders[1] - lngCenter;
			ps += String.valueOf((int)(lngMult * lng)) + " " + String.valueOf((int)(latMult * (lat - latCenter))) + " moveto ";
			lng = borders[3] - lngCenter;
			ps += String.valueOf((int)(lngMult * lng)) + " " + String.valueOf((int)(latMult * (lat - latCenter))) + " lineto ";
			ps += "stroke\n";
			lat += latStep;
		}
		lat = a;
		while(lat <= b) {	
			double lng = borders[1] - lngCenter;
			ps += String.valueOf((int)(lngMult * lng)) + " " + String.valueOf((int)(latMult * (lat - latCenter)) + 2) + " moveto ";
			// Splits decimal degrees, rounded to whole thousandths of a second, into degrees,
			// minutes, seconds and thousandths, e.g. 52.5 prints as 52°30'0.000".
			long t = Math.round(lat * 3600000);
			double degree = t / 3600000, min = t / 60000 % 60, sec = t / 1000 % 60, msec = t % 1000;
			ps += "(" + String.valueOf((int)degree) + "\u00b0" + String.valueOf((int)min) + '\'' + String.valueOf((int)sec) + "." + String.format("%03d", (int)msec) + '"' + ") show\n";
			lat += latStep;
		}
		// to samo dla dlugosci geograficznych
		a = Math.ceil(borders[1] / lngStep) * lngStep;
		b = Math.floor(borders[3] / lngStep) * lngStep;
		double lng = a;
		while(lng <= b) {
			ps += "newpath ";
			lat = borders[0] - latCenter;
			ps += String.valueOf((int)(lngMult * (lng - lngCenter))) + " " + String.valueOf((int)(latMult * lat)) + " moveto ";
			lat = borders[2] - latCenter;
			ps += String.valueOf((int)(lngMult * (lng - lngCenter))) + " " + String.valueOf((int)(latMult * lat)) + " lineto ";
			ps += "stroke\n";
			lng += lngStep;
		}
		lng = a;
		// Longitude labels go 2 points left of each line's lower end, turned 90 degrees inside
		// gsave/grestore so the turn does not carry to the next label.
		while(lng <= b) {
			lat = borders[0] - latCenter;
			ps += String.valueOf((int)(lngMult * (lng - lngCenter)) - 2) + " " + String.valueOf((int)(latMult * lat)) + " moveto ";
			ps += "gsave 90 rotate ";
			long t = Math.round(lng * 3600000);
			double degree = t / 3600000, min = t / 60000 % 60, sec = t / 1000 % 60, msec = t % 1000;
			ps += "(" + String.valueOf((int)degree) + "\u00b0" + String.valueOf((int)min) + '\'' + String.valueOf((int)sec) + "." + String.format("%03d", (int)msec) + '"' + ") show grestore\n";
			lng += lngStep;
		}	
	}

	/**
	 * Draws each path inside a clip at the grid's extent, whose gsave is closed by the final
	 * grestore. Point arrays need lat at index 0, lng at 1 and a code at 3.
	 */
	protected void paintPathes() {
		int n = pathes.size();
		ps += "2 setlinewidth\n";
		
		clipMap((float)(lngMult * (borders[3] - lngCenter)), (float)(latMult * (borders[2] - latCenter)));
		
		for(int i=0; i<n; i++) {
			ArrayList points = (ArrayList)pathes.get(i);
			
			// Paths start in code 0's colour; 0-255 channels are scaled to 0-1 for setrgbcolor.
			int[] color = pavingColor(0);
			ps += String.valueOf(color[0]/255.0) + " " + String.valueOf(color[1]/255.0) + " " + String.valueOf(color[2]/255.0) + " setrgbcolor\n";
			
			ps += "newpath\n";
						
			int m = points.size();
			for(int j=0; j<m; j++) {
				double[] coords = (double[])points.get(j);
				double lat = coords[0] - latCenter;
				double lng = coords[1] - lngCenter;
				ps += String.valueOf((int)(lngMult * lng)) + " " + String.valueOf((int)(latMult* lat));
				ps += (j == 0 ? " moveto\n" : " lineto\n");
				// A code from 0 to threshold strokes the line so far, switches to that code's
				// colour (kept if null) and restarts at this same point, so the following segments
				// take the new colour.
				if(coords[3]>=0 && coords[3] <= threshold) {
					ps += "stroke\n";
					color = pavingColor((int)coords[3]);
					if(color != null) ps += color[0]/255.0 + " " + color[1]/255.0 + " " + color[2]/255.0 + " setrgbcolor\n";
					ps += String.valueOf((int)(lngMult * lng)) + " " + String.valueOf((int)(latMult* lat)) + " moveto\n";
					}
				}
			ps += "stroke\n";		
		}
		ps += "grestore\n";	
	}

	/**
	 * Clips to ±xspan by ±yspan. rect fills a 4-point square centered on (x, y) and leaves the
	 * current point there.
	 */
	protected void markSpecialPoints() {
		int n = special.size();
		
		clipMap(xspan, yspan);
		ps +=	"1.0 0 0 setrgbcolor\n" +
				"1 setlinewidth\n" + 
				"/Times-Bold findfont 8 scalefont setfont\n";
		
		ps += 	"/rect {\n" +
		"/y exch def\n/x exch def\n" +
		"newpath\nx 2 sub y 2 sub moveto\n" +
		"4 0 rlineto\n" +
		"0 4 rlineto\n" +
		"4 neg 0 rlineto\n" + 
		"closepath fill\n" +
		"x y moveto\n} def\n";
		
		// Pass 0 outlines names in white, pass 1 fills them in red on top, giving each a white
		// edge; images are drawn in both passes.
		for(int k=0; k<2; k++) {
			switch(k) {
			case 0: ps += "1 1 1 setrgbcolor\n"; break;
			case 1: ps += "1 0 0 setrgbcolor\n"; break;
			}
			for(int i=0; i<n; i++) {
				Object[] obj = (Object[])special.get(i);
				
				String y = String.valueOf((((Double)obj[0]).doubleValue() - latCenter) * latMult);
				String x = String.valueOf((((Double)obj[1]).doubleValue() - lngCenter) * lngMult);
				int number;
				double d = ((Double)obj[2]).doubleValue();
				// Mark entries hold lat, lng and code as Doubles; code described shows its name
				// from index 3.
				if((number = (int)d) == described) {
					String name = (String)obj[3];
					showText(name, x, y, k);
				}
				else {
					// Other codes draw images/markN.png through the /markN procedure createLegend
					// defines, the file being read here only to test that it loads; otherwise the
					// text markN is shown.
					String name = "mark" + number;
					String fname = "images/mark" + number + ".png";
					int[] size = getImageSize(fname);
					String data = getImageString(fname);
					if(data != null && size != null)
					addImage(x, y, size, name);				
					else showText(name, x, y, k);
				}
			}
		}
		ps += "grestore\n";
	}

	/**
	 * Centers logo, 10-point gap and title as one group on x 0, w being half their total width:
	 * text 150 and logo 40 give w 100, logo at -100 to -60, text at -50 to 100. With no logo, size
	 * -10 makes w half the text width.
	 */
	protected void paintTitle() {
		int[] size = getImageSize(logo);
		String data = getImageString(logo);
		if(data == null || size == null) size = new int[]{-10, -10};

		ps += 
		"/TimesRoman findfont 24 scalefont setfont\n" +
		"0 0 0 setrgbcolor\n" +
		"/w (Nabuchodonozor) stringwidth pop " + (size[0] + 10) + " add 2 div def\n" +
		"w (Nabuchodonozor) stringwidth pop sub 246 moveto (Nabuchodonozor) show\n";
		
		if(size[0] != -10 && size[1] != -10) {
			ps += "/logo {<" + data + ">} def\n";
			addImage("w " + size[0] + " 2 div sub neg", "255", size, "logo");
		}
		
	}
	
	/**
	 * The legend starts 10 points right of the map edge, x 269 with the default fields, and runs
	 * down from y 200.
	 */
	protected void createLegend() {
		int[] size = {0, 0};
		float x = xcenter + xspan + 10 - 421f;
		float y = 200f;
		int j = 0;
		ps += "/TimesRoman findfont 10 scalefont setfont\n" +
		"4 setlinewidth\n";
		ps +=	
		String.valueOf(x) + " " + String.valueOf(y) + " moveto\n" +
		"(Oznaczenia punktow:) show\n";
		// Codes threshold+1 to maxMark-1 with a map text and a readable image get a row: y drops
		// by image height plus 5, image left edge at x, text 5 points right of the image.
		for(int i = threshold + 1; i < maxMark; i++) {
			String s;
			if((s = (String)map.get(i)) != null) {
				String fname = "images/mark" + i + ".png";
				String data = getImageString(fname);
				size = getImageSize(fname);
				if(data==null || size == null) {size = new int[] {0, 0}; continue;}
				y -= (size[1] + 5);
				ps += "/mark" + i + " {<" + data + ">} def\n";
				addImage(String.valueOf(x + (size[0]/2)), String.valueOf(y), size, "mark" + i);
				ps += String.valueOf(x + size[0] + 5f) + " " + String.valueOf(y - 1f) + " moveto (" + escapeText(s) + ") show\n";
			}
		}
		y -= 10 + size[1];
		ps += 
		String.valueOf(x) + " " + String.valueOf(y) + " moveto\n" +
		"(Kolory linii:) show\n";
		y -= 20f;
		// Colour rows for codes 0 to threshold sit 15 points apart by code, so codes without text
		// leave gaps; each sample is size[0] points long.
		for(int i = 0; i <= threshold; i++) {
			String s;
			if((s = (String)map.get(i)) != null) {
				int[] color = pavingColor(i);
				ps +=	
				color[0]/255.0 + " " + color[1]/255.0 + " " + color[2]/255.0 + " setrgbcolor\n" +
				"newpath " +	
				String.valueOf(x) + " " + String.valueOf(y - (i * 15)) + " moveto\n" +
				String.valueOf(size[0]) + " 0 rlineto stroke\n";
				ps += "0 0 0 setrgbcolor\n";
				ps += String.valueOf(x + size[0] + 5f) + " " + String.valueOf(y - (i * 15) - 2f) + " moveto (" + escapeText(s) + ") show\n";
			}
		}
	}
	
	/**
	 * Opens a gsave and clips to (-w, -h)..(w, h) around the origin; each caller closes it with
	 * grestore.
	 */
	private void clipMap(float w, float h) {
		String sx = String.valueOf(w);
		String sy = String.valueOf(h);
		ps +=	
			"gsave newpath -" + sx + " -" + sy + " moveto " +
			"-" + sx + " " + sy + " lineto " +
			sx + " " + sy + " lineto " +
			sx + " -" + sy + " lineto closepath\n" +
			"clip\n";
	}
	
	/**
	 * Centers an image on PostScript expressions x and y, one pixel per point, reading 8-bit RGB
	 * from procedure s; the matrix [w 0 0 h 0 0] puts the first row at the bottom, matching
	 * getImageString.
	 */
	private void addImage(String x, String y, int[] size, String s) {
		ps += 	
			"gsave\n" + x + " " + (size[0] / 2) + " sub " +
			y + " " + (size[1] / 2) + " sub translate\n" +
			size[0] + " " + size[1] + " scale\n" +
			size[0] + " " + size[1] + " 8\n" +
			"[" + size[0] + " 0 0 " + size[1] + " 0 0]\n" +
			s + "\n" +
			"false 3 colorimage\n" +
			"grestore \n";
	}
	
	/**
	 * Escapes \, ( and ) for PostScript strings: a(b) becomes a\(b\).
	 */
	private String escapeText(String text) {
		if(text == null) return null;
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if(ch == '\\' || ch == '(' || ch == ')') sb.append('\\');
			sb.append(ch);
		}
		return sb.toString();
	}
	
	/**
	 * Marks the point, then centers the text 3 points above it; loop 0 strokes glyph outlines,
	 * loop 1 fills them.
	 */
	private void showText(String text, String x, String y, int loop) {
		text = escapeText(text);
		ps += 	
		x + " " + y + " rect\n" +
		"(" + text + ") stringwidth pop 2 div neg 3 rmoveto (" + text + ") ";
		
		switch(loop) {
		case 0: ps += "true charpath stroke\n"; break;
		case 1: ps += "show\n"; break;
		}
	}
	
	/**
	 * Hex RGB, two digits per channel, rows bottom to top; null on IOException, and alpha is
	 * dropped.
	 */
	private String getImageString(String name) {
		try {
			String data = new String();
			BufferedImage bimg = ImageIO.read(new File(name));
			int w = bimg.getWidth();
			int h = bimg.getHeight();
			Color c;
			String r, g, b;
			for(int i=h-1; i>=0; i--)
				for(int j=0; j<w; j++) {
					c = new Color(bimg.getRGB(j, i));
					r = Integer.toHexString(c.getRed());
					g = Integer.toHexString(c.getGreen());
					b = Integer.toHexString(c.getBlue());
					data += (r.length() == 2 ? r : "0" + r) +
					(g.length() == 2 ? g : "0" + g) +
					(b.length() == 2 ? b : "0" + b);
				}
			return data;
		}
		catch(IOException ex) { return null; }
	}
}
