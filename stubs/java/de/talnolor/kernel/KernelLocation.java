// Stand-in for the native kernel's location handle: a station of the loaded plan.
package de.talnolor.kernel;

public class KernelLocation {
	private int id;
	private String name;
	private int x, y;
	private boolean valid;

	public KernelLocation() {
	}

	/** Looks the station up in the plan; a plan without timetable data knows no id. */
	public KernelLocation(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public boolean isValid() {
		return valid;
	}

	public void release() {
		valid = false;
	}
}
