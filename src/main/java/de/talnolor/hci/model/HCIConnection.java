package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;
import java.util.List;

public class HCIConnection {
	@Expose
	private String date;
	@Expose
	private List<HCIConSection> secL;

	public String getDate() {
		return this.date;
	}

	public List<HCIConSection> getSecL() {
		return this.secL;
	}
}
