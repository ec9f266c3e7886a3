/*
 * The authentication block of a request. It has setters only, so the app fills it and it is
 * written out as JSON.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

public class HCIAuth {
	@Expose
	private String aid;
	@Expose
	private HCIAuthType type;
	@Expose
	private String user;
	@Expose
	private String pw;

	public void setAid(String aid) {
		this.aid = aid;
	}

	public void setType(HCIAuthType type) {
		this.type = type;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPw(String pw) {
		this.pw = pw;
	}
}
