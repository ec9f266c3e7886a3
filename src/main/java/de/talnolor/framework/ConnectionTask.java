/*
 * Shows a message dialog and also offers static helpers that turn HTML into list rows. getDialog
 * builds an alert dialog on its first call and caches it. A non-empty url is shown in a WebView;
 * otherwise the text is shown in a scrolling TextView. Text containing HTML is converted first,
 * and its links are routed to registered handlers. The OK button dismisses the dialog and passes
 * code to the listener. parseHtml splits HTML into rows that each keep their first link, and
 * handleItem opens that link.
 */
package de.talnolor.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.talnolor.main.ActionListener;

/**
 * Meldungsdialog mit Titel, Text (auch HTML mit Links) oder dem Inhalt einer URL und einem
 * OK-Button, der listener.onAction(code) ruft.
 */
public class ConnectionTask extends DialogPage implements DialogInterface.OnClickListener {

	private String caption;
	private String text;
	private String url;
	private ActionListener listener;
	private int code;
	/**
	 * Keys are the exact href strings. Handlers must be added before the first getDialog call,
	 * because the text is converted only then.
	 */
	private Hashtable<String, Runnable> linkHandlers = new Hashtable<String, Runnable>();
	private Dialog dialog;

	public ConnectionTask(TalnolorContext context, String title, String text, ActionListener listener, int code) {
		this(context, title, text, null, listener, code);
	}

	public ConnectionTask(TalnolorContext context, String title, String text, String url, ActionListener listener,
			int code) {
		super(context);
		this.caption = title;
		this.text = text;
		this.url = url;
		this.listener = listener;
		this.code = code;
	}

	/**
	 * Ein Tipp auf einen Link mit dieser Adresse startet handler statt den Browser.
	 */
	public void addLinkHandler(String link, Runnable handler) {
		linkHandlers.put(link, handler);
	}

	@Override
	public Dialog getDialog() {
		// The dialog is built once, so changes to the fields after the first call are not shown.
		if (dialog == null) {
			Activity activity = talnolorContext.getTalnolorApp();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(caption);
			// A non-empty url wins over text; an empty url falls back to the text view.
			if (url != null && url.length() > 0) {
				WebView web = new WebView(activity);
				web.loadUrl(url);
				builder.setView(web);
			} else {
				TextView view = new TextView(activity);
				view.setPadding(16, 16, 16, 16);
				view.setText(createText());
				// Without this movement method, taps on the link spans would not reach them.
				view.setMovementMethod(LinkMovementMethod.getInstance());
				ScrollView scroll = new ScrollView(activity);
				scroll.addView(view);
				builder.setView(scroll);
			}
			builder.setPositiveButton(MessageStrings.get("CMD_OK"), this);
			// The back key cannot close the dialog, so the OK button, which calls the listener, is
			// the way out.
			builder.setCancelable(false);
			dialog = builder.create();
		}
		return dialog;
	}

	/**
	 * HTML-Text wird umgesetzt; Links mit eigenem Handler starten den Handler.
	 */
	private CharSequence createText() {
		if (text == null) {
			return "";
		}
		// Text without '<' is used as is, so its line breaks stay. The HTML path turns each
		// newline into <br> first, because fromHtml collapses whitespace.
		if (text.indexOf('<') < 0) {
			return text;
		}
		SpannableStringBuilder sb = new SpannableStringBuilder(Html.fromHtml(text.replace("\n", "<br>")));
		URLSpan[] spans = sb.getSpans(0, sb.length(), URLSpan.class);
		for (int i = 0; i < spans.length; i++) {
			// A handler matches only the exact URL of the span, for example one registered for "x"
			// matches only href="x".
			final Runnable handler = linkHandlers.get(spans[i].getURL());
			if (handler != null) {
				int start = sb.getSpanStart(spans[i]);
				int end = sb.getSpanEnd(spans[i]);
				// Swapping the URLSpan for a ClickableSpan over the same range makes a tap run the
				// handler instead of opening the link.
				sb.removeSpan(spans[i]);
				sb.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						handler.run();
					}
				}, start, end, 0);
			}
		}
		return sb;
	}

	/**
	 * Zerlegt HTML-Text an Zeilenumbruechen und Absaetzen in Zeilen; eine Zeile mit Link oeffnet
	 * ihn ueber handleItem.
	 */
	public static Vector<JourneyStop> parseHtml(TalnolorContext context, String html) {
		Vector<JourneyStop> rows = new Vector<JourneyStop>();
		// For example, "a<br/>b<p>c</p>" splits into "a", "b" and "c"; split drops trailing empty
		// parts.
		String[] parts = html.split("(?i)<br\\s*/?>|</?p>|\n");
		for (int i = 0; i < parts.length; i++) {
			// Parts with no visible text, such as "<b></b>", produce no row.
			if (Html.fromHtml(parts[i]).toString().trim().length() > 0) {
				rows.addElement(parseHtmlItem(context, parts[i]));
			}
		}
		return rows;
	}

	/**
	 * Eine Zeile mit dem Text des HTML und dem ersten Link darin.
	 */
	public static JourneyStop parseHtmlItem(TalnolorContext context, String html) {
		HtmlRow row = new HtmlRow(context, Html.fromHtml(html.replace("\n", "<br>")).toString().trim());
		// Only the first href in double or single quotes is kept; group 1 holds the address
		// without its quotes.
		Matcher m = LINK.matcher(html);
		if (m.find()) {
			row.url = m.group(1);
		}
		return row;
	}

	/**
	 * Oeffnet den Link einer von parseHtml erzeugten Zeile; false, wenn die Zeile keinen hat.
	 */
	public static boolean handleItem(JourneyStop row) {
		if (row instanceof HtmlRow && ((HtmlRow) row).url != null) {
			return row.tabNavigator.getTalnolorApp().openUrl(((HtmlRow) row).url);
		}
		return false;
	}

	private static final Pattern LINK = Pattern.compile("(?i)<a\\s+href\\s*=\\s*[\"']([^\"']*)[\"']");

	private static class HtmlRow extends JourneyStop {
		String url;

		HtmlRow(TalnolorContext context, String text) {
			super(context, text);
		}
	}

	@Override
	public void onClick(DialogInterface d, int which) {
		d.dismiss();
		if (listener != null) {
			listener.onAction(code);
		}
	}
}
