package de.talnolor.framework;

/**
 * A page shown beside a second, refreshing page.
 */
public abstract class SplitPage extends TalnolorFragment {

	public SplitPage(TalnolorContext talnolorContext) {
		super(talnolorContext);
	}

	/**
	 * Returns the refreshing page shown beside this one.
	 */
	public abstract RefreshablePage getSecondPage();
}
