package de.talnolor.main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UrlBuilderTest {

	/** Host and path get a '/' between them; names and values are percent-encoded (ISO-8859-1 or UTF-8). */
	@Test
	public void buildUrlEncodesParameters() {
		UrlBuilder url = new UrlBuilder("localhost:8080", "bin/query.exe");
		url.addParam("S", "M\u00fcnster Hbf&Co");
		// Every parameter ends with '&' and a space becomes %20. By default ü is one ISO-8859-1
		// byte; buildUrl(true) writes it as two UTF-8 bytes.
		assertEquals("http://localhost:8080/bin/query.exe?S=M%fcnster%20Hbf%26Co&", url.buildUrl());
		assertEquals("http://localhost:8080/bin/query.exe?S=M%c3%bcnster%20Hbf%26Co&", url.buildUrl(true));
		assertEquals("M\u00fcnster Hbf&Co", UrlBuilder.decodeUrl(UrlBuilder.encodeUrl("M\u00fcnster Hbf&Co")));
	}

	/** The scheme of the three-argument form, an empty value sent as the bare name, a replaced value. */
	@Test
	public void schemeBareNameAndReplacedValue() {
		UrlBuilder url = new UrlBuilder("https", "localhost", "/x");
		url.addParam("start", "");
		// An empty value is sent as the bare name, without '='.
		assertEquals("https://localhost/x?start&", url.buildUrl());
		url.removeParam("start");
		url.addParam("p", "1");
		url.addParam("p", "2");
		// Adding a name again replaces its value rather than repeating the parameter.
		assertEquals("https://localhost/x?p=2&", url.buildUrl());
	}
}
