/*
 * Result of a GIS_ROUTE call: the list of route connections, read through its getter.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;
import java.util.List;

public class HCIServiceResult_GisRoute {
	@Expose
	private List<HCIConnection> conL;

	public List<HCIConnection> getConL() {
		return this.conL;
	}
}
