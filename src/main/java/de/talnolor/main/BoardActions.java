package de.talnolor.main;

/**
 * Receives a chosen location together with the id of the field it is meant for.
 */
public interface BoardActions {
	/**
	 * id lets one receiver tell apart which field asked for the location.
	 */
	public void onLocationResult(Location location, int id);
}
