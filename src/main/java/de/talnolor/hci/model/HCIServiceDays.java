package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

/** The days a connection runs: sDaysR words the regular ones ("daily"). */
public class HCIServiceDays {
	@Expose
	private String sDaysR;

	public String getSDaysR() {
		return this.sDaysR;
	}
}
