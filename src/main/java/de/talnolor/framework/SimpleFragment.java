/*
 * Plain fragment with no behaviour of its own. The parent argument is passed on to the base
 * constructor.
 */
package de.talnolor.framework;

public class SimpleFragment extends TalnolorFragment {

	public SimpleFragment(TalnolorContext talnolorContext, TalnolorFragment parent) {
		super(talnolorContext,parent);

	}
}
