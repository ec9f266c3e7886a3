/*
 * Wraps one service call for Gson: the request config, the method name, and a request object of
 * the class that matches that method, all filled only through setters.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

public class HCIServiceRequestFrame {
	@Expose
	private HCIRequestConfig cfg;
	@Expose
	private HCIServiceMethod meth;
	@Expose
	private Object req;

	public void setCfg(HCIRequestConfig cfg) {
		this.cfg = cfg;
	}

	public void setMeth(HCIServiceMethod meth) {
		this.meth = meth;
	}

	public void setReq(Object req) {
		this.req = req;
	}
}
