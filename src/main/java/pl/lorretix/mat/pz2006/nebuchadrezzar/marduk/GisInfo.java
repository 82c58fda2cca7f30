package pl.lorretix.mat.pz2006.nebuchadrezzar.marduk;

/**
 * Receives the values that NmeaParser decodes, one call per value.
 */
public interface GisInfo {
	void position(Angle latitude, Angle longitude);

	void time(int time);

	void date(int date);

	void satellite(int number, int elevation, int azimuth, int strength);

	void accuracy(int satellites, int dilution);

	void altitude(int altitude);
}
