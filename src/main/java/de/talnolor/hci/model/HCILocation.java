/*
 * A location used both ways. It is read from results and, through the setters for lid, type and
 * name, filled as input, for example for HCILocationInput. dist and pCls are boxed so that an
 * absent JSON field stays null, and their getters return 0 for it.
 */
package de.talnolor.hci.model;

import com.google.gson.annotations.Expose;

public class HCILocation {
	@Expose
	private String lid;
	@Expose
	private HCILocationType type;
	@Expose
	private String name;
	@Expose
	private String extId;
	@Expose
	private HCICoord crd;
	@Expose
	private HCILocationState state;
	/**
	 * For example, a location without a dist field gives getDist() 0 rather than a
	 * NullPointerException on unboxing.
	 */
	@Expose
	private Integer dist;
	@Expose
	private Integer pCls;

	public String getLid() {
		return this.lid;
	}

	public void setLid(String lid) {
		this.lid = lid;
	}

	public HCILocationType getType() {
		return this.type;
	}

	public void setType(HCILocationType type) {
		this.type = type;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExtId() {
		return this.extId;
	}

	public HCICoord getCrd() {
		return this.crd;
	}

	public HCILocationState getState() {
		return this.state;
	}

	public int getDist() {
		return this.dist == null ? 0 : this.dist;
	}

	public int getPCls() {
		return this.pCls == null ? 0 : this.pCls;
	}
}
