package de.talnolor.framework;

import java.util.Enumeration;
import java.util.Properties;


/**
 * Fetches newer message texts from the server (config URL_ONLINE_RESOURCES, "key=value" lines)
 * into the PrefStore "i18n", which MessageStrings.load lays over the shipped texts.
 */
public class OnlineResources {

	public static void refresh(TalnolorContext ctx, Runnable listener) {
		Properties texts = OnlineUpdates.fetch(ctx, "URL_ONLINE_RESOURCES");
		if (texts != null) {
			PrefStore i18n = PrefStore.open(ctx, "i18n");
			for (Enumeration e = texts.propertyNames(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				// Texts are stored key by key, so keys missing from the answer keep their old
				// texts.
				i18n.put(key, texts.getProperty(key));
			}
		}
		if (listener != null) {
			// The listener runs even when nothing was fetched.
			listener.run();
		}
	}
}
