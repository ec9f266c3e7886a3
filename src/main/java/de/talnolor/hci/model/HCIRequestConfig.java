/*
 * Options sent with a request. The flags stay false and polyEnc stays null until their setters
 * run, and with no getters it is only written out.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

public class HCIRequestConfig {
	@Expose
	private boolean eco;
	@Expose
	private boolean plst;
	@Expose
	private boolean poly;
	@Expose
	private HCIPolylineEncoding polyEnc;
	@Expose
	private boolean tarif;

	public void setEco(boolean eco) {
		this.eco = eco;
	}

	public void setPlst(boolean plst) {
		this.plst = plst;
	}

	public void setPoly(boolean poly) {
		this.poly = poly;
	}

	public void setPolyEnc(HCIPolylineEncoding polyEnc) {
		this.polyEnc = polyEnc;
	}

	public void setTarif(boolean tarif) {
		this.tarif = tarif;
	}
}
