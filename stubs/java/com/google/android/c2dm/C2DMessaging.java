// Stand-in for the client part of the old C2DM push messaging library (Android Cloud to Device
// Messaging), whose service no longer exists. Registration succeeds at once on the device: the
// ids are made once and kept in the app's preferences.
package com.google.android.c2dm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class C2DMessaging {
	private static final String PREFS = "c2dm";

	/** The registration id, "" while the device is not registered. */
	public static String getRegistrationId(Context ctx) {
		return prefs(ctx).getString("registrationId", "");
	}

	/** Registers the device for messages from the given sender. */
	public static void register(Context ctx, String sender) {
		// Stores a random id at once; the real library's id arrives later, asynchronously.
		prefs(ctx).edit().putString("sender", sender).putString("registrationId", UUID.randomUUID().toString()).commit();
	}

	/** The id of this installation that the push server knows the user by. */
	public static String getUserId(Context ctx) {
		SharedPreferences p = prefs(ctx);
		String id = p.getString("userId", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			p.edit().putString("userId", id).commit();
		}
		return id;
	}

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
