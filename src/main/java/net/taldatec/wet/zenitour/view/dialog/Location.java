/*
 * Immutable latitude/longitude pair, used here as start and end points for navigation.
 */
package net.taldatec.wet.zenitour.view.dialog;

/** 经纬度 */
public class Location {
	public final double latitude;
	public final double longitude;

	public Location(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
