package pl.lorretix.mat.pz2006.nebuchadrezzar.marduk;

/**
 * An angle kept as NMEA writes it, ddmm.mmmmm scaled by 10^5, signed by the hemisphere.
 */
public class Angle {
	private int value;

	public Angle(int value) {
		this.value = value;
	}

	/**
	 * Returns the angle in millionths of a degree, e.g. 480703800 (48°07.038') gives 48117300.
	 */
	public int getDegreeMillion() {
		return value / 10000000 * 1000000 + value % 10000000 / 6;
	}
}
