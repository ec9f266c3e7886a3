/*
 * Static calls to a push server whose base URL and paths come from the main context's values:
 * save, delete and look up subscriptions, and register a device token. The three subscription
 * calls first check that push is enabled (-4) and that a C2DM registration id exists (-3). They
 * then send the query after "?", decode the reply with BoardFormat and require resultCode "OK",
 * failing with PushException codes (-1 on fetch errors in save and delete, -2 on bad replies).
 * sendToken reports failure as false instead of throwing.
 */
package de.talnolor.android;

import com.google.android.c2dm.C2DMessaging;

import de.talnolor.framework.AppConfig;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.RequestContext;
import de.talnolor.main.BaseListener;
import de.talnolor.main.BoardFormat;
import de.talnolor.main.TalnolorError;
import de.talnolor.main.PushException;
import de.talnolor.main.UrlBuilder;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class PushClient {
	
	public static int saveSubscription(TalnolorContext ctx, RequestContext con, String query)
		throws PushException
	{
		if (!AppConfig.isPushEnabled(ctx)) {
			throw new PushException (-4);
		}
		final String userid = C2DMessaging.getRegistrationId(ctx.getContext());
		
		// With no registration id yet, registration is started and the call still fails with -3
		// without waiting for the result.
		if (userid.equals("")) {
			C2DMessaging.register(ctx.getContext(), ctx.getMainContext().getValue("PUSH_MAIL"));
			throw new PushException(-3);
		}

		UrlBuilder ub = new UrlBuilder(ctx.getMainContext().getValue("URL_PUSH_SERVER"), ctx.getMainContext().getValue("URL_PUSH_SAVE"));
		// The caller's query string is appended unchanged after "?".
		String newQuery = ub.buildUrl() + "?" + query;
		
		byte[] buf;
		JSONObject jo = null;
		try
		{
			// Only saveSubscription checks connectivity before fetching; being offline and a
			// failed fetch both give -1.
			if (AppConfig.isNetworkAvailable(ctx)) {
				Hashtable<String, String> headers = new Hashtable<String, String>();
				buf = con.fetch(newQuery, headers);
			}
			else
			{
				throw new PushException (-1);
			}
		}
		catch (final TalnolorError e)
		{
			throw new PushException (-1);
		}
		
		try
    	{
    		jo = new JSONObject (BoardFormat.decode(buf));
    		String ares = jo.getString("resultCode");
    		if (!ares.equals("OK"))
    		{
    			// A reply other than "OK" fails with -2 and carries the parsed JSON, while a reply
    			// that cannot be parsed carries whatever jo holds by then.
    			throw new PushException (-2, jo);
    		}
    		else
    		{
				return jo.getInt("subscriptionId");
    		}
    	}
    	catch (JSONException e)
    	{
    		throw new PushException (-2, jo);
    	}
	}
	
	
	public static int deleteSubscription(TalnolorContext ctx, RequestContext con, int subscriptionId)
		throws PushException
	{
		if (!AppConfig.isPushEnabled(ctx)) {
			throw new PushException (-4);
		}
		final String userId = C2DMessaging.getRegistrationId(ctx.getContext());
		
		if (userId.equals("")) {
			throw new PushException(-3);
		}
		final JSONObject joQuery = new JSONObject();
		try
		{
			joQuery.put("subscriptionId", subscriptionId);
			// The query sends C2DMessaging's user id, not the registration id checked above.
			joQuery.put("userId", C2DMessaging.getUserId(ctx.getContext()));
		}
		catch (JSONException e)
		{
			throw new PushException (-2);
		}
    	
	
		UrlBuilder ub = new UrlBuilder(ctx.getMainContext().getValue("URL_PUSH_SERVER"), ctx.getMainContext().getValue("URL_PUSH_DELETE"));
		// The JSON object's string form is appended after "?" as the query.
		String newQuery = ub.buildUrl() + "?" + joQuery.toString();

		byte[] buf;
		JSONObject jo = null;
		try
		{
				Hashtable<String, String> headers = new Hashtable<String, String>();
				buf = con.fetch(newQuery, headers);
		}
		catch (final TalnolorError e)
		{
			throw new PushException (-1);
		}
		
    	try
    	{
    		jo = new JSONObject (BoardFormat.decode(buf));
    		String ares = jo.getString("resultCode");
    		if (!ares.equals("OK"))
    		{
    			throw new PushException (-2, jo);
    		}
    		else
    		{
    			return jo.getInt("subscriptionId");
    		}
    	}
    	catch (JSONException e)
    	{
    		throw new PushException (-2, jo);
    	}
	}
	
	public static JSONObject getSubscriptionDetails(TalnolorContext ctx, BaseListener con, String mode)
		throws PushException
	{
		if (!AppConfig.isPushEnabled(ctx)) {
			throw new PushException (-4);
		}
		final String userId = C2DMessaging.getRegistrationId(ctx.getContext());
		
		if (userId.equals("")) {
			throw new PushException(-3);
		}
		
		final JSONObject joQuery = new JSONObject();
		try
		{
			// An empty mode leaves out subscriptionId, so only userId is sent.
			if (mode.length() != 0)
			{
				joQuery.put("subscriptionId", mode);
			}
			joQuery.put("userId", C2DMessaging.getUserId(ctx.getContext()));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			throw new PushException (-2);
		}
    	
	
		UrlBuilder ub = new UrlBuilder(ctx.getMainContext().getValue("URL_PUSH_SERVER"), ctx.getMainContext().getValue("URL_PUSH_DETAIL"));
		String newQuery = ub.buildUrl() + "?" + joQuery.toString();

		byte[] buf;
		final JSONObject jo;
		try
		{
			Hashtable<String, String> headers = new Hashtable<String, String>();
			buf = con.getRequestContext().fetch(newQuery, headers);
		}
		catch (final TalnolorError e)
		{
			// Unlike save and delete, a failed fetch here is reported as -2.
			throw new PushException (-2);
		}
		
		try
    	{
    		jo = new JSONObject (BoardFormat.decode(buf));
    		String ares = jo.getString("resultCode");
    		if (!ares.equals("OK"))
    		{
    			// Only an "ERROR" result attaches the server's JSON; other non-OK results throw a
    			// bare -2.
    			if (ares.equals("ERROR"))
    			{
    				throw new PushException (-2, jo);
    			}
    			else
    			{
    				throw new PushException (-2);
    			}
    		}

    	}
    	catch (JSONException e)
    	{
    		throw new PushException (-2);
    	}

    	return jo;
	}
	

	/**
	 * There are no push-enabled or registration checks here, and every failure returns false. The
	 * body sent is {userId, notifications:{channels:{PUSH_ANDROID:{registrationId,
	 * packageName}}}}.
	 */
	public static boolean sendToken(TalnolorContext ctx, RequestContext con, String pushIdent){


		byte buffer[];

			JSONObject joQuery;
			try
			{
				JSONObject push_android = new JSONObject();
				push_android.put("registrationId", pushIdent);
				push_android.put("packageName", ctx.getContext().getPackageName());

				JSONObject channels = new JSONObject();
				channels.put("PUSH_ANDROID", push_android);
				
				JSONObject notifications = new JSONObject();
				notifications.put("channels", channels);
				
				joQuery = new JSONObject();
				joQuery.put("userId", C2DMessaging.getUserId(ctx.getContext()));
				joQuery.put("notifications", notifications);
			}
			catch (JSONException je)
			{
				return false;
			}

			
			UrlBuilder ub = new UrlBuilder(ctx.getMainContext().getValue("URL_PUSH_SERVER"), ctx.getMainContext().getValue("URL_PUSH_TOKEN"));
			String query = ub.buildUrl() + "?" + joQuery.toString();

			try
			{
				Hashtable<String, String> headers = new Hashtable<String, String>();
				buffer = con.fetch(query, headers);
			}
			catch (final TalnolorError e)
			{
				return false;
			}
			
	    	try
	    	{
	    		// The reply only has to parse as JSON; its content, including resultCode, is not
	    		// checked.
	    		new JSONObject (BoardFormat.decode(buffer));
	    	}
	    	catch (JSONException e)
	    	{
	    		return false;
	    	}
	    	
	    	return true;
	}

	
}
