package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TestContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerUrlConfigTest {

	private TalnolorContext ctx;

	@Before
	public void setUp() {
		ctx = new TestContext();
	}

	/** A server URL from haf_config: <prefix>SERVER, <prefix>DOCUMENT plus suffix, and the device parameters. */
	@Test
	public void urlBuiltFromConfigEntries() {
		TalnolorConfig cfg = ctx.getMainContext();
		// The prefix selects the config entries; "/42" goes after the document, before the "?".
		ServerUrlConfig url = new ServerUrlConfig(ctx, "URL_HCI_", "/42");
		String u = url.getUrl();
		assertTrue(u, u.startsWith("http://" + cfg.getValue("URL_HCI_SERVER") + cfg.getValue("URL_HCI_DOCUMENT") + "/42?"));
		// Each device parameter ends in "&", so the check includes it and cannot match only the
		// start of a longer value.
		assertTrue(u, u.contains("sdk=" + Build.VERSION.SDK_INT + "&"));
		assertTrue(u, u.contains("androidversion=" + UrlBuilder.encodeUrl(Build.VERSION.RELEASE) + "&"));
	}

	/** localizeUrl puts the language keys of the message texts in place of <LANG>, <LANG2> (also encoded) and <LANG3>. */
	@Test
	public void localizeUrlReplacesLanguagePlaceholders() {
		assertTrue(MessageStrings.load(ctx));
		// <LANG2> written URL-encoded as %3cLANG2%3e must be replaced too; the trailing "&" stays.
		String u = UrlBuilder.localizeUrl(ctx, "http://localhost/x?l=<LANG>&l2=%3cLANG2%3e&l3=<LANG3>&");
		assertEquals("http://localhost/x?l=" + MessageStrings.get("CNF_LANG_KEY") + "&l2=" + MessageStrings.get("CNF_LANG_KEY2")
				+ "&l3=" + MessageStrings.get("CNF_LANG_KEY3") + "&", u);
	}
}
