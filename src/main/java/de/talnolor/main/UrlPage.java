package de.talnolor.main;

import android.view.View;
import android.webkit.WebView;

import de.talnolor.framework.MenuEntry;
import de.talnolor.framework.MenuHandler;
import de.talnolor.framework.StartScreen;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TalnolorFragment;

/**
 * A page that shows the web page at a URL, e.g. the ticket shop.
 */
public class UrlPage extends TalnolorFragment implements MenuHandler {
	private final String url;
	private final TalnolorFragment parent;
	private WebView webView;

	public UrlPage(TalnolorContext context, String url, TalnolorFragment parent) {
		super(context);
		this.url = url;
		this.parent = parent;
		// Back is the only menu entry, and onCommand ignores everything else.
		addMenuItem(StartScreen.backCommand);
		setMenuHandler(this);
	}

	/**
	 * Back returns to the parent page.
	 */
	@Override
	public void onCommand(MenuEntry entry, TalnolorFragment origin) {
		if (entry == StartScreen.backCommand) {
			// The parent is passed both as the screen to show and as its parent.
			talnolorContext.getTalnolorApp().showScreen(parent, parent, 9);
		}
	}

	/**
	 * Shows this page on top of its parent.
	 */
	public void open() {
		talnolorContext.getTalnolorApp().showScreen(this, parent, 7);
	}

	@Override
	public View getContentView() {
		// The WebView is created and loads the URL only on first request. Later calls return the
		// same view with the page as it was left.
		if (webView == null) {
			webView = new WebView(talnolorContext.getTalnolorApp());
			webView.loadUrl(url);
		}
		return webView;
	}
}
