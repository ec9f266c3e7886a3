/*
 * The top-level request. The constructor fixes version, language, auth and client; id and the list
 * of service request frames are set afterwards and stay null until then.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;
import java.util.List;

public class HCIRequest {
	@Expose
	private HCIVersion ver;
	@Expose
	private String lang;
	@Expose
	private String id;
	@Expose
	private HCIAuth auth;
	@Expose
	private HCIClient client;
	@Expose
	private List<HCIServiceRequestFrame> svcReqL;

	public void setId(String id) {
		this.id = id;
	}

	public void setSvcReqL(List<HCIServiceRequestFrame> svcReqL) {
		this.svcReqL = svcReqL;
	}

	public HCIRequest(HCIVersion ver, String lang, HCIAuth auth, HCIClient client) {
		this.ver = ver;
		this.lang = lang;
		this.auth = auth;
		this.client = client;
	}
}
