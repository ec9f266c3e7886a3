package de.talnolor.framework;

class RefreshMenuRunnable implements Runnable {

	final TalnolorFragment fragment;

	RefreshMenuRunnable(TalnolorFragment parent) {
		this.fragment = parent;
	}

	@Override
	public void run() {
		// Menu neu zeichnen (damit geaenderte Buttons sichtbar werden)
		fragment.talnolorContext.getTalnolorApp().supportInvalidateOptionsMenu();
	}
}
