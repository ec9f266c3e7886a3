/*
 * A product from a result's shared lists: a name and cls, which reads 0 when absent.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

public class HCIProduct {
	@Expose
	private String name;
	@Expose
	private int cls;

	public String getName() {
		return this.name;
	}

	public int getCls() {
		return this.cls;
	}
}
