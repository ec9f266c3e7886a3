/*
 * A stop of a journey read from JSON. Its times and platforms stay as strings and read null when
 * absent, while locX reads 0 when absent.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

public class HCIJourneyStop {
	@Expose
	private int locX;
	@Expose
	private String aTimeS;
	@Expose
	private String dTimeS;
	@Expose
	private String aTimeR;
	@Expose
	private String dTimeR;
	@Expose
	private String aPlatfS;
	@Expose
	private String dPlatfS;

	public int getLocX() {
		return this.locX;
	}

	public String getATimeS() {
		return this.aTimeS;
	}

	public String getDTimeS() {
		return this.dTimeS;
	}

	public String getATimeR() {
		return this.aTimeR;
	}

	public String getDTimeR() {
		return this.dTimeR;
	}

	public String getAPlatfS() {
		return this.aPlatfS;
	}

	public String getDPlatfS() {
		return this.dPlatfS;
	}
}
