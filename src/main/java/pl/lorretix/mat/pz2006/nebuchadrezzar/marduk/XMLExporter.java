package pl.lorretix.mat.pz2006.nebuchadrezzar.marduk;

import java.util.HashMap;

/**
 * Subclasses write the metadata, paths and special points.
 */
public abstract class XMLExporter extends Exporter {
	protected StringBuffer xml;

	public XMLExporter(HashMap map) {
		super(map);		
	}
	
	protected abstract void writeMetadata();
	
	protected abstract void writePathes();
	
	protected abstract void writeSpecial();

	/**
	 * A mark of kind described is named by its title, any other by its kind's text in map. The
	 * name comes escaped for XML, or null where there is none.
	 */
	protected String markName(Object[] mark) {
		int kind = (int)((Double)mark[2]).doubleValue();
		Object name = kind == described ? mark[3] : map.get(kind);
		if(name == null) return null;
		return name.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
