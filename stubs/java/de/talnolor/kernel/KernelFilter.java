// Stand-in for the native kernel's line/product filter handle.
package de.talnolor.kernel;

public class KernelFilter {
	private String data;

	public KernelFilter() {
		this("");
	}

	public KernelFilter(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}

	public void release() {
		data = null;
	}
}
