/*
 * Lists shared by a result, read after Gson fills them; a list missing from the JSON stays null.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;
import java.util.List;

public class HCICommon {
	@Expose
	private List<HCILocation> locL;
	@Expose
	private List<HCIProduct> prodL;
	@Expose
	private List<Object> remL;

	public List<HCILocation> getLocL() {
		return this.locL;
	}

	public List<HCIProduct> getProdL() {
		return this.prodL;
	}

	public List<Object> getRemL() {
		return this.remL;
	}
}
