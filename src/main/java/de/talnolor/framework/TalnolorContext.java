package de.talnolor.framework;

import android.content.Context;

import de.talnolor.main.TalnolorApp;
import de.talnolor.main.TalnolorConfig;

/**
 * Stellt entweder einen Context (Android) oder eine Anwendung (Talnolor)
 */
public interface TalnolorContext {

	/**
	 * Every TalnolorFragment needs one; its constructor throws on null.
	 */
	public TalnolorConfig getMainContext();

	public TalnolorApp getTalnolorApp();

	public Context getContext();

	public default TalnolorConfig getConfig() {
		return getMainContext();
	}

	public default TalnolorApp getActivity() {
		return getTalnolorApp();
	}

	public default TalnolorApp getNavigator() {
		return getTalnolorApp();
	}

}
