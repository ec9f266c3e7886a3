package de.talnolor.main;

import de.talnolor.framework.AppConfig;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.MessageStrings;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Collects scheme, host, path and query parameters and assembles them into a URL string;
 * parameters are kept in a Hashtable, so their order in the output follows the table's key
 * enumeration, not the order they were added.
 */
public final class UrlBuilder {
	private String scheme = "http";
	private String host;
	private String path;
	private boolean enabled = false;

	/**
	 * One value per name: adding an existing name again replaces the earlier value.
	 */
	private Hashtable params = new Hashtable();

	/**
	 * Instantiates a new UrlBuilder and sets host and path part of the URL
	 * 
	 * @param host
	 *            - the host part of the URL
	 * @param path
	 *            - the path part of the URL
	 */
	public UrlBuilder(String host, String path) {
		this.host = host;
		this.path = path;
	}

	/**
	 * Instantiates a new UrlBuilder and sets scheme, host and path part of the
	 * URL
	 * 
	 * @param protocol
	 *            - the scheme part of the URL
	 * @param host
	 *            - the host part of the URL
	 * @param path
	 *            - the path part of the URL
	 */
	public UrlBuilder(String protocol, String host, String path) {
		this(host, path);
		// Set after the delegating call because this(...) must come first, which overrides the
		// "http" default.
		scheme = protocol;
	}

	/**
	 * Adds a parameter to the URL
	 * 
	 * @param param
	 *            - the name of the parameter to add
	 * @param value
	 *            - the value of the parameter to add
	 */
	public final void addParam(String param, String value) {
		// Hashtable accepts neither a null name nor a null value, so both must be non-null here.
		params.put(param, value);
	}

	/**
	 * Removes a parameter from the URL
	 * 
	 * @param param
	 *            - the name of the parameter to remove
	 */
	public final void removeParam(String param) {
		params.remove(param);
	}

	/**
	 * Builds the URL string. Parameter names and values are encoded with
	 * {@link UrlBuilder#encodeUrl(String, boolean)}.
	 * 
	 * @param b
	 *            - if true, parameters are encoded as UTF-8
	 * 
	 * @return the built URL as string
	 */
	public final String buildUrl(boolean b) {
		StringBuffer buf = new StringBuffer(scheme);
		buf.append("://");
		if (host != null) {
			buf.append(host);
			// Wenn Pfad ohne fuehrenden "/" gesetzt wird...
			if (path.charAt(0) != '/') {
				buf.append("/");
			}
		}
		buf.append(path);
		Enumeration keys = params.keys();
		if (params.size() > 0) {
			buf.append('?');
		}
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String value = (String) params.get(key);
			buf.append(encodeUrl(key, b));
			// A parameter with an empty value is written as its bare name without '='.
			if (value.length() > 0) {
				buf.append('=').append(encodeUrl(value, b));
			}
			buf.append('&');
		}
		return buf.toString();
	}

	/**
	 * Builds the URL string. Calls {@link UrlBuilder#buildUrl(boolean)} with
	 * parameter false
	 * 
	 * @return the built URL
	 */
	public final String buildUrl() {
		return buildUrl(false);
	}

	/**
	 * Replaces the URL specific language definitions (i.e. "<LANG>", "<LANG2>",
	 * "%3cLANG2%3e" and "<LANG3>") with the values from the message strings
	 * and passes the result through the {@link UrlRewriter}
	 * 
	 * @param hc
	 *            the TalnoLor context
	 * @param url
	 *            the URL to replace the language definitions in
	 * 
	 * @return the URL with the replaced language definitions
	 */
	public static String localizeUrl(TalnolorContext hc, String url) {
		if (url != null) {
			int i = url.indexOf("<LANG>");
			// A placeholder at position 0 is not replaced because only i > 0 counts as found; each
			// placeholder is replaced only at its first occurrence.
			if (i > 0) {
				String s = "";
				s = MessageStrings.get("CNF_LANG_KEY");
				// MessageStrings.get returns the key itself when no entry exists, which is how a
				// missing language key is detected here.
				if (s.equals("CNF_LANG_KEY")) {
					s = "e";
					System.out.println("Kein CNF_LANG_KEY definiert!");
				}
				// 6 is the length of "<LANG>", so the text after the placeholder resumes right
				// behind it.
				url = url.substring(0, i) + s + url.substring(i + 6);
			}
			i = url.indexOf("<LANG2>");
			if (i > 0) {
				String s = "";
				s = MessageStrings.get("CNF_LANG_KEY2");
				if (s.equals("CNF_LANG_KEY2")) {
					s = "en";
					System.out.println("Kein CNF_LANG_KEY2 definiert!");
				}
				url = url.substring(0, i) + s + url.substring(i + 7);
			}
			// Covers the percent-encoded form of "<LANG2>", which appears once the URL has already
			// gone through encodeUrl; 11 is its length.
			i = url.indexOf("%3cLANG2%3e");
			if (i > 0) {
				String s = "";
				s = MessageStrings.get("CNF_LANG_KEY2");
				if (s.equals("CNF_LANG_KEY2")) {
					s = "en";
					System.out.println("Kein CNF_LANG_KEY2 definiert!");
				}
				url = url.substring(0, i) + s + url.substring(i + 11);
			}

			i = url.indexOf("<LANG3>");
			if (i > 0) {
				String s = "";
				s = MessageStrings.get("CNF_LANG_KEY3");
				if (s.equals("CNF_LANG_KEY3")) {
					s = "eng";
					System.out.println("Kein CNF_LANG_KEY3 definiert!");
				}
				url = url.substring(0, i) + s + url.substring(i + 7);
			}
			// Rewriting comes last so the rewriter sees the URL with the language values already
			// in place.
			url = UrlRewriter.getInstance(hc).rewrite(url);
		}
		return url;
	}

	/**
	 * Calls {@link UrlBuilder#encodeUrl(String, boolean)} with parameter
	 * b = false.
	 * 
	 * @param url
	 *            - the string to encode
	 * 
	 * @return the encoded string
	 */
	public static final String encodeUrl(String url) {
		return encodeUrl(url, false);
	}

	/**
	 * Percent-encodes a string.
	 * <p>
	 * Please be aware that this encoder is NOT a replacement for a complete and
	 * standard compliant URL encoder.
	 * 
	 * @param url
	 *            - the string to encode
	 * @param b
	 *            - if true, the string is converted to bytes as UTF-8
	 * 
	 * @return the encoded string
	 */
	public static final String encodeUrl(String url, boolean b) {
		byte[] b0;
		StringBuffer sb = new StringBuffer();

		if (b) {
			try {
				b0 = url.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {

				// Falls back to the same byte conversion as the non-UTF-8 path.
				b0 = BoardFormat.toBytes(url);
			}
		} else {
			b0 = BoardFormat.toBytes(url);
		}

		for (int i = 0; i < b0.length; i++) {
			// Masking with 0xFF turns the signed byte into 0..255, e.g. byte -61 becomes 0xC3.
			char b1 = (char) (b0[i] & 0xFF);
			// Pads single hex digits so every escape has two digits, e.g. 0x0A becomes "%0a"; hex
			// digits are lowercase throughout.
			if (b1 < 0x10)
				sb.append("%0").append(Integer.toHexString(b1));
			else if (b1 > 0x20 && (b1 < 0x23 || b1 > 0x26) && b1 != 0x60
					&& b1 != 0x2F && (b1 < 0x3A || b1 > 0x40)
					&& (b1 < 0x5B || b1 > 0x5E) && (b1 < 0x7B || b1 > 0xFF))
				// letters, digits and !"'()*+,-._ stay unchanged
				sb.append(b1);
			else
				sb.append("%").append(Integer.toHexString(b1));
		}
		return sb.toString();
	}

	/**
	 * Decodes a percent-encoded URL, i.e. replaces the escaped character
	 * representations with real values.
	 * 
	 * @param url
	 *            - the URL to decode
	 * 
	 * @return the decoded URL
	 */
	public static final String decodeUrl(String url) {
		byte[] b = new byte[url.length()];
		int len = 0;
		// Loops over char positions; a '%' needs two following characters, otherwise charAt
		// throws, and a non-hex pair makes parseInt throw.
		for (int i = 0; i < b.length; i++) {
			if (url.charAt(i) == '%') {
				b[len] = (byte) Integer.parseInt(
						"" + url.charAt(i + 1) + url.charAt(i + 2), 16);
				// Skips the two hex digits just consumed, so one "%xx" yields one byte.
				i++;
				i++;
			} else if (url.charAt(i) < 256)
				b[len] = (byte) (url.charAt(i) & 0xFF);
			else
				b[len] = '?';
			len++;
		}
		// Trims the buffer to the bytes actually written, since each escape shrinks three chars to
		// one byte.
		byte[] b0 = new byte[len];
		for (int i = 0; i < len; i++) {
			b0[i] = b[i];
		}
		String s = BoardFormat.fromBytes(b0);
		return s;
	}

	/**
	 * Sets the enabled flag
	 * 
	 * @param b
	 *            the new value of the flag
	 */
	public void setEnabled(boolean b) {
		enabled = b;
	}

	/**
	 * Returns the enabled flag
	 * 
	 * @return true if enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Add basic device info to the URL
	 * 
	 * @param hc
	 *            the TalnoLor context
	 */
	public void addDeviceInfo(TalnolorContext hc) {
		addParam("androidversion", AppConfig.getAndroidVersion(hc));
		AppConfig.addDeviceParams(hc, this);
	}
}
