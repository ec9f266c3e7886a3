package de.talnolor.framework;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Hashtable;

import de.talnolor.main.TalnolorConfig;

/**
 * A page showing a web page (e.g. the help server's page). Links registered with addLinkHandler run
 * their handler instead of being opened; with external set, other links open in the browser.
 */
public class WebContentScreen extends TalnolorFragment implements MenuHandler {

	/** Styles of the app's web pages, from the config. */
	public static class Config {
		/** CSS of info pages (config INFO_STYLE). */
		public final String infoStyle;

		Config(TalnolorConfig config) {
			infoStyle = config.getValue("INFO_STYLE");
		}
	}

	private final TalnolorFragment back;
	private final String url;
	private final boolean external;
	private final Hashtable<String, Runnable> handlers = new Hashtable<String, Runnable>();
	private String style;
	private WebView view;

	public WebContentScreen(TalnolorContext context, TalnolorFragment back, String url, String title, boolean external) {
		super(context);
		this.back = back;
		this.url = url;
		this.external = external;
		setTitle(title);
		addMenuItem(StartScreen.backCommand);
		setMenuHandler(this);
	}

	public Config getConfig() {
		// A new Config is built on each call, so it reads the current config values.
		return new Config(talnolorContext.getMainContext());
	}

	/** CSS added to the page once it is loaded. */
	public void setStyle(String css) {
		// This must be called before the view is first built, because JavaScript is enabled only
		// when a style is set at that point.
		this.style = css;
	}

	public void addLinkHandler(String link, Runnable handler) {
		// The link must match the whole URL the page navigates to, as an exact string.
		handlers.put(link, handler);
	}

	@Override
	public View getContentView() {
		if (view == null) {
			view = new WebView(talnolorContext.getTalnolorApp());
			// JavaScript is needed only to inject the style in onPageFinished.
			view.getSettings().setJavaScriptEnabled(style != null);
			view.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView v, String link) {
					// The order is: a registered handler first, then an external open, else the
					// WebView loads the link itself.
					Runnable handler = handlers.get(link);
					if (handler != null) {
						handler.run();
						return true;
					}
					if (external) {
						talnolorContext.getTalnolorApp().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
						return true;
					}
					return false;
				}

				@Override
				public void onPageFinished(WebView v, String link) {
					if (style != null) {
						// Backslashes are escaped before quotes so the added escapes aren't
						// doubled; newlines become spaces because a JavaScript string literal
						// cannot span lines. For example, a'b becomes a\'b.
						v.loadUrl("javascript:(function(){var s=document.createElement('style');s.innerHTML='"
								+ style.replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ")
								+ "';document.head.appendChild(s);})()");
					}
				}
			});
			// The page is loaded once, when the view is first built.
			view.loadUrl(url);
		}
		return view;
	}

	public void onCommand(MenuEntry item, TalnolorFragment origin) {
		if (item == StartScreen.backCommand) {
			talnolorContext.getTalnolorApp().showScreen(back, this, 9);
		}
	}
}
