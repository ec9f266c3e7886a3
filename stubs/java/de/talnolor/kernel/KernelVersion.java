// Stand-in for the native kernel's string handle (names, ids, filters, version texts).
package de.talnolor.kernel;

public class KernelVersion {
	private String text;

	public KernelVersion() {
		this("");
	}

	public KernelVersion(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public boolean isValid() {
		return text != null;
	}

	public boolean isEmpty() {
		return text == null || text.length() == 0;
	}

	public void release() {
		text = null;
	}
}
