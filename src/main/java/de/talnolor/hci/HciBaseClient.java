/*
 * Shared base for HCI clients. It holds a Gson set up for the protocol and builds the request
 * envelope from the main context's properties: version, language, auth and client description,
 * plus the session id. Subclasses call buildRequest and buildConfig, add their service frames and
 * serialize with gson. parseResult decodes a reply and records its session id in a static field,
 * so every client instance shares the id and sends it with later requests.
 */
package de.talnolor.hci;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.talnolor.framework.AppConfig;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.MessageStrings;
import de.talnolor.hci.model.HCIAuth;
import de.talnolor.hci.model.HCIAuthType;
import de.talnolor.hci.model.HCIClient;
import de.talnolor.hci.model.HCIClientId;
import de.talnolor.hci.model.HCIClientType;
import de.talnolor.hci.model.HCILocationType;
import de.talnolor.hci.model.HCIPolylineEncoding;
import de.talnolor.hci.model.HCIRequest;
import de.talnolor.hci.model.HCIRequestConfig;
import de.talnolor.hci.model.HCIResult;
import de.talnolor.hci.model.HCIServiceResultFrame;
import de.talnolor.hci.model.HCIVersion;
import de.talnolor.main.BoardFormat;

public class HciBaseClient {
	
	protected TalnolorContext context;
	protected Gson gson;
	protected static String sessionId = null;
	
	public HciBaseClient(TalnolorContext context) {
		this.context = context;
		GsonBuilder gsonBuilder = new GsonBuilder();
		// Result frames are deserialized through ServiceResultFrameAdapter instead of Gson's
		// default reflection.
		gsonBuilder
			.registerTypeAdapter(HCIServiceResultFrame.class, new ServiceResultFrameAdapter());
		// Only fields marked with @Expose are written or read.
		gsonBuilder.excludeFieldsWithoutExposeAnnotation();
		// When HCI_VERSION is set, Gson skips fields whose @Since is newer than that number. A
		// non-numeric value throws NumberFormatException here.
		if (this.context.getMainContext().hasProperty("HCI_VERSION"))
			gsonBuilder.setVersion(Double.parseDouble(this.context.getMainContext().getProperty(
					"HCI_VERSION")));
		gson = gsonBuilder.create();
	}
	
	protected HCIRequest buildRequest() {
		HCIRequest req = new HCIRequest(HCIVersion.fromValue(this.context
				.getMainContext().getProperty("HCI_VERSION")), MessageStrings.get("CNF_LANG_KEY3"),
				buildAuth(), buildClient());
		// The session id is sent only once a reply has supplied one.
		if (sessionId != null) req.setId(sessionId);
		return req;
	}
	
	protected HCIRequestConfig buildConfig() {
		HCIRequestConfig cfg = new HCIRequestConfig();
		cfg.setEco(true);
		cfg.setPlst(true);
		cfg.setPoly(true);
		cfg.setPolyEnc(HCIPolylineEncoding.GPA);
		cfg.setTarif(true);
		return cfg;
	}
	
	protected HCIAuth buildAuth() {
		HCIAuth auth = new HCIAuth();
		auth.setAid(this.context.getMainContext().getProperty("HCI_AUTH_AID"));
		auth.setType(HCIAuthType.fromValue(this.context.getMainContext().getProperty(
				"HCI_AUTH_TYPE")));
		auth.setUser(this.context.getMainContext().getProperty("HCI_AUTH_USER"));
		auth.setPw(this.context.getMainContext().getProperty("HCI_AUTH_PW"));
		return auth;
	}
	
	protected HCIClient buildClient() {
		HCIClient client = new HCIClient();
		client.setId(HCIClientId.VAO);
		client.setName(AppConfig.getProperty(context, "MIDlet-Name"));
		client.setUa(AppConfig.getUserAgent(context));
		client.setType(HCIClientType.AND);
		client.setOs("Android " + Build.VERSION.RELEASE);
		client.setV(AppConfig.getVersion(context));
		return client;
	}
	
	public HCIResult parseResult(byte[] b) {
		HCIResult res = gson.fromJson(BoardFormat.decode(b), HCIResult.class);
		// keep the session id sent by the server for following requests
		if (res.getId() != null && res.getId() != sessionId) sessionId = res.getId();
		return res;
	}
	
	protected HCILocationType locationTypeFromCode(int type) {
		// Codes 0 to 3 map to ALL, S, A and P; any other code falls back to ALL.
		switch(type) {
		case 0: return HCILocationType.ALL;
		case 1: return HCILocationType.S;
		case 2: return HCILocationType.A;
		case 3: return HCILocationType.P;
		}
		return HCILocationType.ALL;
	}

	protected int locationTypeToCode(HCILocationType type) {
		// Inverse of locationTypeFromCode: ALL and any other type give 0.
		switch(type) {
		case S: return 1;
		case A: return 2;
		case P: return 3;
		}
		return 0;
	}

}
