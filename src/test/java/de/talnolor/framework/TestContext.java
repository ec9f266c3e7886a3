package de.talnolor.framework;

import android.content.Context;

import de.talnolor.main.TalnolorApp;
import de.talnolor.main.TalnolorConfig;

import org.robolectric.RuntimeEnvironment;

/** The application's context with the shipped haf_config, for tests that need no started activity. */
public class TestContext implements TalnolorContext {
	private TalnolorConfig config;

	public TalnolorConfig getMainContext() {
		// Created on first use and kept, so every call returns the same config.
		if (config == null)
			config = TalnolorConfig.create(this);
		return config;
	}

	public TalnolorApp getTalnolorApp() {
		// There is no started activity behind this context.
		return null;
	}

	public Context getContext() {
		return RuntimeEnvironment.getApplication();
	}
}
