package de.talnolor.framework;

class ClearMenuRunnable implements Runnable {

	final TalnolorFragment fragment;

	ClearMenuRunnable(TalnolorFragment parent) {
		this.fragment = parent;
	}

	@Override
	public void run () {
		// Menu neu zeichnen (damit geaenderte Buttons sichtbar werden)
		fragment.talnolorContext.getTalnolorApp().supportInvalidateOptionsMenu();
	}
}
