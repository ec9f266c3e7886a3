/*
 * A Gson deserializer for service result frames. It reads meth and err through the given context,
 * then reads res as the class resultClass picks for that method. A missing meth, or a res that is
 * absent or JSON null, leaves the frame's result null.
 */
package de.talnolor.hci;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import de.talnolor.hci.model.HCIServiceError;
import de.talnolor.hci.model.HCIServiceMethod;
import de.talnolor.hci.model.HCIServiceResultFrame;
import de.talnolor.hci.model.HCIServiceResult_GisRoute;
import de.talnolor.hci.model.HCIServiceResult_JourneyDetails;
import de.talnolor.hci.model.HCIServiceResult_LocGeoPos;
import de.talnolor.hci.model.HCIServiceResult_LocMatch;
import de.talnolor.hci.model.HCIServiceResult_StationBoard;
import de.talnolor.hci.model.HCIServiceResult_TripSearch;

import java.lang.reflect.Type;

/**
 * Reads a service result frame; the frame's method ("meth") decides the class of its result
 * ("res"). A frame without method or result (an error frame) keeps a null result.
 */
public class ServiceResultFrameAdapter implements JsonDeserializer<HCIServiceResultFrame> {

	@Override
	public HCIServiceResultFrame deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {
		JsonObject obj = json.getAsJsonObject();
		HCIServiceResultFrame frame = new HCIServiceResultFrame();
		// meth is read first because the class of res depends on it.
		HCIServiceMethod meth = context.deserialize(obj.get("meth"), HCIServiceMethod.class);
		frame.setMeth(meth);
		frame.setErr((HCIServiceError) context.deserialize(obj.get("err"), HCIServiceError.class));
		JsonElement res = obj.get("res");
		// For example, meth TRIP_SEARCH with a res object yields an HCIServiceResult_TripSearch,
		// while "res": null is skipped. The meth check also keeps the switch in resultClass from
		// getting null.
		if (meth != null && res != null && !res.isJsonNull())
			frame.setRes(context.deserialize(res, resultClass(meth)));
		return frame;
	}

	private static Class<?> resultClass(HCIServiceMethod meth) {
		switch (meth) {
		case LOC_MATCH:
			return HCIServiceResult_LocMatch.class;
		case LOC_GEO_POS:
			return HCIServiceResult_LocGeoPos.class;
		case TRIP_SEARCH:
			return HCIServiceResult_TripSearch.class;
		case GIS_ROUTE:
			return HCIServiceResult_GisRoute.class;
		case JOURNEY_DETAILS:
			return HCIServiceResult_JourneyDetails.class;
		// Any method not listed above, including any added later to HCIServiceMethod, is read as a
		// station board result.
		default:
			return HCIServiceResult_StationBoard.class;
		}
	}
}
