package de.talnolor.framework;

import android.app.Dialog;
import android.view.View;

/**
 * Diese Klasse stellt eine modale Eingabemaske dar, etwa ein Dialog.
 */
public abstract class DialogPage extends TalnolorFragment {

	public DialogPage(TalnolorContext talnolorContext) {
		super(talnolorContext);
	}

	@Override
	public abstract Dialog getDialog();

	/**
	 * Always null, so a dialog page has no inline view and a content width of 0.
	 */
	@Override
	public final View getContentView() {
		return null;
	}

}
