package de.talnolor.framework;

class RemoveMenuItemRunnable implements Runnable {

	final TalnolorFragment fragment;

	RemoveMenuItemRunnable(TalnolorFragment parent) {
		this.fragment = parent;
	}

	@Override
	public void run () {
		// Menu neu zeichnen (damit geaenderte Buttons sichtbar werden)
		fragment.talnolorContext.getTalnolorApp().supportInvalidateOptionsMenu();
	}
}
