package de.talnolor.framework;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

/**
 * Bildschirm-Eigenschaften der App: Tablet-Darstellung, Navigationsart, Spaltenzahl.
 */
public class Screen {

	// Tablet-Darstellung mit Spalten (von TalnolorBaseApp gesetzt)
	public static boolean tablet = false;

	private static int totalColumns = 1;

	public static int sdkLevel() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Navigationsart der ActionBar aus dem Config-Wert NAVIGATION_MODE: 0 Drawer, 1 Liste, 2 Tabs.
	 * Merkt sich ausserdem die Gesamtzahl der Spalten.
	 */
	public static int navMode(TalnolorBaseApp app) {
		// This must run before columnCount; until it does, totalColumns stays 1.
		totalColumns = app.getResources().getInteger(de.talnolor.android.tim.R.integer.total_column_count);
		String mode = app.getMainContext().getValue("NAVIGATION_MODE");
		// Any other value, including a missing one, means drawer (0).
		if ("1".equals(mode) || "2".equals(mode)) {
			return Integer.parseInt(mode);
		}
		return 0;
	}

	/**
	 * Spalten, die ein Stack zeigen darf: auf dem Tablet alle (total_column_count), sonst eine.
	 */
	public static int columnCount(String stackName) {
		// A phone always gets a single column.
		return tablet ? totalColumns : 1;
	}

	/**
	 * true, wenn das Geraet telefonieren (und damit SMS senden) kann.
	 */
	public static boolean canSendSms(TalnolorContext ctx) {
		return ctx.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	/**
	 * Oeffnet die SMS-App mit dem Text.
	 */
	public static void sendSms(TalnolorContext ctx, String text) {
		// "smsto:" without a number leaves the choice of recipient to the user.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		intent.putExtra("sms_body", text);
		ctx.getTalnolorApp().startActivity(intent);
	}

	/**
	 * Oeffnet die Auswahl einer Mail-App mit Betreff und Text.
	 */
	public static void sendEmail(TalnolorContext ctx, String subject, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The type message/rfc822 narrows the chooser to mail apps.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		ctx.getTalnolorApp().startActivity(Intent.createChooser(intent, subject));
	}
}
