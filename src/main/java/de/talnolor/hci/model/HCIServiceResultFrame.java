/*
 * One service answer: the method it answers, its error code, and a result object whose class
 * depends on the method, so callers such as ByteReader.write check it with instanceof before
 * casting.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

public class HCIServiceResultFrame {
	@Expose
	private HCIServiceMethod meth;
	@Expose
	private HCIServiceError err;
	@Expose
	private Object res;

	public void setMeth(HCIServiceMethod meth) {
		this.meth = meth;
	}

	public HCIServiceError getErr() {
		return this.err;
	}

	public void setErr(HCIServiceError err) {
		this.err = err;
	}

	public Object getRes() {
		return this.res;
	}

	public void setRes(Object res) {
		this.res = res;
	}
}
