/*
 * A connection read from JSON, with a date, its sections and service days. A missing date reads 0
 * and missing objects read null.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;
import java.util.List;

public class HCIConnection {
	@Expose
	private int date;
	@Expose
	private List<HCIConSection> secL;
	@Expose
	private HCIServiceDays sDays;

	public int getDate() {
		return this.date;
	}

	public List<HCIConSection> getSecL() {
		return this.secL;
	}

	public HCIServiceDays getSDays() {
		return this.sDays;
	}
}
