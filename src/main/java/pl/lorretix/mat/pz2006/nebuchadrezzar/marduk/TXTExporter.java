/*
 * Writes paths and special points as text lines after a header: coordinates in truncated
 * millionths of a degree joined by colons, '&' prefixing the first line of each path after the
 * first, and special points as #:lat:lng:code, plus :name for code described. A null list yields
 * null.
 */
package pl.lorretix.mat.pz2006.nebuchadrezzar.marduk;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class TXTExporter extends Exporter {	
	public TXTExporter(HashMap map) {
		super(map);
	}
	
	public byte[] export(ArrayList pts, ArrayList sp, double[] brd) {
		pathes = pts;
		special = sp;
		borders = brd;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			baos.write("<Nabuchodonozor>\n".getBytes(), 0, 17);
			double[] tb;
			int n = pathes.size();
			for(int i=0; i<n; i++) {
				if(i > 0) {
					baos.write(new byte[] {'&'}, 0, 1);
				}
				ArrayList points = (ArrayList)pathes.get(i);
				int m = points.size();
				for(int j=0; j<m; j++) {
					tb = (double[])points.get(j);
					String s = "";
					// Points with a code other than -1 get the #: prefix and the last array entry
					// as a code; e.g. 52.5, 21.0 gives 52500000:21000000.
					if(tb.length >= 4 && tb[3] != -1) s = "#:";
					for(int k=0; k<2; k++) {
						s += String.valueOf((int)(tb[k] * 1000000));
						if(k == 0) s += ":";
					}
					if(tb.length >= 4 && tb[3] != -1)
						s += ":" + (int)tb[tb.length - 1];
					s += "\n";
					baos.write(s.getBytes(), 0, s.length());
				}
			}
			n = special.size();
			for(int i=0; i<n; i++) {
				String s = "#:";
				Object[] obj = (Object[])special.get(i);
				for(int k=0; k<2; k++) {
					s += String.valueOf((int)(1000000 * ((Double)obj[k]).doubleValue()));
					s += ":";
				}
				double num = ((Double)obj[2]).doubleValue();
				s += (int)num;
				if(num == described) {
					s += ":" + obj[3].toString();
				} 
				s += "\n";
				byte[] bytes = s.getBytes();
				baos.write(bytes, 0, bytes.length);
			}
		}
		catch(NullPointerException ex) { return null; }
		return baos.toByteArray();
	}
}
