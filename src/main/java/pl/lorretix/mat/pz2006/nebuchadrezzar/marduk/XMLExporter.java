package pl.lorretix.mat.pz2006.nebuchadrezzar.marduk;

import java.util.HashMap;

/**
 * Subclasses write the metadata, paths and special points.
 */
public abstract class XMLExporter extends Exporter {
	public XMLExporter(HashMap map) {
		super(map);		
	}
	
	protected abstract void writeMetadata();
	
	protected abstract void writePathes();
	
	protected abstract void writeSpecial();
}
