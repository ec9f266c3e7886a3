/*
 * The client description carried by a request. It has setters only and no getters, so the app
 * fills it and it is only written out as JSON.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

public class HCIClient {
	@Expose
	private HCIClientId id;
	@Expose
	private String name;
	@Expose
	private String ua;
	@Expose
	private HCIClientType type;
	@Expose
	private String os;
	@Expose
	private String v;

	public void setId(HCIClientId id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUa(String ua) {
		this.ua = ua;
	}

	public void setType(HCIClientType type) {
		this.type = type;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public void setV(String v) {
		this.v = v;
	}
}
