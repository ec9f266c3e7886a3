/*
 * Finishes the whole app on any button of the startup connection dialog it is attached to.
 */
package de.talnolor.framework;

import de.talnolor.main.ActionListener;

class ShutdownCallback implements ActionListener {
	final TalnolorBaseApp atmosphe;
ShutdownCallback(TalnolorBaseApp app) {
		this.atmosphe = app;
	}
	@Override
	public void onAction(int whichButton) {
		atmosphe.finishApp();	
	}
}
