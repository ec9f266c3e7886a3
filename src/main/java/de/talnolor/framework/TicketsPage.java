/*
 * Builds a WebView the first time content is created; later calls keep the existing view. The view
 * loads the localized URL_TICKET_SERVER from the main config, and without that value the page
 * stays blank.
 */
package de.talnolor.framework;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.talnolor.main.UrlBuilder;

/**
 * Shows the ticket shop of the configured ticket server (URL_TICKET_SERVER).
 */
public class TicketsPage extends TalnolorFragment {

	public TicketsPage(TalnolorContext talnolorContext, TalnolorFragment parent) {
		super(talnolorContext, parent);
	}

	@Override
	public void onCreateContent() {
		if (getContentView() == null) {
			WebView web = new WebView(talnolorContext.getContext());
			// A plain WebViewClient keeps followed links inside this view.
			web.setWebViewClient(new WebViewClient());
			String url = talnolorContext.getMainContext().getValue("URL_TICKET_SERVER");
			if (url != null) {
				web.loadUrl(UrlBuilder.localizeUrl(talnolorContext, url));
			}
			setContentView(web);
		}
	}
}
