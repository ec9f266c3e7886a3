package de.talnolor.main;

import de.talnolor.framework.TalnolorContext;

/**
 * Rewrites URLs by the configured pairs URL_REWRITE_FROM_<n> / URL_REWRITE_TO_<n> (n = 0, 1, ..
 * until the first gap): a URL starting with FROM gets TO in its place.
 */
public class UrlRewriter {
	private final TalnolorConfig config;

	private UrlRewriter(TalnolorConfig config) {
		this.config = config;
	}

	public static UrlRewriter getInstance(TalnolorContext ctx) {
		return new UrlRewriter(ctx.getMainContext());
	}

	public String rewrite(String url) {
		// The loop stops at the first missing FROM index, so pairs after a gap are never seen. The
		// first matching prefix wins.
		for (int i = 0; config.hasKey("URL_REWRITE_FROM_" + i); i++) {
			String from = config.getValue("URL_REWRITE_FROM_" + i);
			if (url.startsWith(from))
				return config.getValue("URL_REWRITE_TO_" + i) + url.substring(from.length());
		}
		return url;
	}
}
