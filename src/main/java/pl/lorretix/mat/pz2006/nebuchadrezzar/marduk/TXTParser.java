package pl.lorretix.mat.pz2006.nebuchadrezzar.marduk;

import java.io.BufferedReader;
import java.util.ArrayList;

/**
 * Reads the text format back into degrees. special is a flat list of lat, lng and Integer code,
 * plus a name or "" only when the code equals described.
 */
public class TXTParser {
	ArrayList points = new ArrayList();
	ArrayList special = new ArrayList();
	
	public void parse(BufferedReader br, int described, int threshold) throws Exception {
		String line;
		while((line = br.readLine()) != null) {
				// The exporter starts each path after the first with '&'; its points join the list.
				if(line.startsWith("&")) line = line.substring(1);
				String tab[] = line.split(":");
				int len = tab.length, nr;
				if (tab[0].compareTo("#") == 0) {
					nr = Integer.parseInt(tab[3]);
					if(len < 3 || len > 5) continue;
					if(nr != described) {
						// Codes up to threshold are also kept as path points, with -1000 as their
						// code.
						if(nr <= threshold) {
							points.add(new double[] {Double.parseDouble(tab[1]) / 1000000f, Double.parseDouble(tab[2]) / 1000000f, -1000});    
						}
							special.add(Double.valueOf(Double.parseDouble(tab[1]) / 1000000f));
							special.add(Double.valueOf(Double.parseDouble(tab[2]) / 1000000f));
							special.add(Integer.valueOf(nr));
						
					}
					else {
						special.add(Double.valueOf(Double.parseDouble(tab[1]) / 1000000f));
						special.add(Double.valueOf(Double.parseDouble(tab[2]) / 1000000f));
						special.add(Integer.valueOf(nr));
						if(tab.length < 5) special.add("");
						else special.add(tab[4]);
					}
				}
				else {
					// "lat:lng" gets code -1000 and "lat:lng:code" keeps its code. Longer lines
					// are dropped.
					if(len < 2) continue;
					else if(len == 2)
						points.add(new double[] {Double.parseDouble(tab[0]) / 1000000f, Double.parseDouble(tab[1]) / 1000000f, -1000});
					else if(len == 3)
						points.add(new double[] {Double.parseDouble(tab[0]) / 1000000f, Double.parseDouble(tab[1]) / 1000000f, Double.parseDouble(tab[2])});		
				}
		}
	}
	
	public ArrayList getPoints() {
		return points;
	}
	
	public ArrayList getSpecial() {
		return special;
	}
}
