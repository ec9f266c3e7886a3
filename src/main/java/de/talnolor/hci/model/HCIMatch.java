/*
 * The location list of a match result; it is null when the JSON has none.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;
import java.util.List;

public class HCIMatch {
	@Expose
	private List<HCILocation> locL;

	public List<HCILocation> getLocL() {
		return this.locL;
	}
}
