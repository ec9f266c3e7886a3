package de.talnolor.main;

import de.talnolor.framework.TalnolorContext;
import de.talnolor.hci.StationBoardHandler;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Loads a station board: over HCI (STATION_BOARD) when HCI is enabled, otherwise from the
 * ABFAHRTSTAFEL server, whose answer is ByteReader data.
 */
public class BoardLoader {
	private final TalnolorContext context;
	private final SearchRequest request;
	private Hashtable messages;

	public BoardLoader(TalnolorContext context, SearchRequest request) {
		this.context = context;
		this.request = request;
	}

	/**
	 * The board, or null after a failure (reported to the listener).
	 */
	public ConnectionList load(ResultListener listener) {
		// A request without a time uses a new TimeOfDay.
		TimeOfDay time = request.getTime() != null ? request.getTime() : new TimeOfDay();
		if (context.getMainContext().isHciEnabled()) {
			// The HCI path never returns null and does not set messages.
			Vector<Connection> entries = new StationBoardHandler(context).downloadDepartures(request, time, listener);
			ConnectionList list = new ConnectionList(request, null, null, null);
			list.setConnections(entries);
			return list;
		}
		TalnolorConfig config = context.getMainContext();
		UrlBuilder url = new UrlBuilder(config.getValue("URL_ABFAHRTSTAFEL_SERVER"), config.getValue("URL_ABFAHRTSTAFEL_DOCUMENT"));
		// Keys are read from _0 upward and stop at the first missing index, so a gap drops every
		// later pair.
		for (int i = 0; config.hasKey("URL_ABFAHRTSTAFEL_KEY_" + i); i++)
			url.addParam(config.getValue("URL_ABFAHRTSTAFEL_KEY_" + i), config.getValue("URL_ABFAHRTSTAFEL_VAL_" + i));
		Location station = request.getStart();
		// The station's request params are preferred, and its name is used only when they are
		// null.
		url.addParam(config.getValue("URL_ABFAHRTSTAFEL_STATION_KEY"),
				station.getRequestParams() != null ? station.getRequestParams() : station.getName());
		// The product string is sent with the prefix "1:".
		if (request.getProducts() != null && config.hasKey("URL_ABFAHRTSTAFEL_PRODUCTFILTER_KEY"))
			url.addParam(config.getValue("URL_ABFAHRTSTAFEL_PRODUCTFILTER_KEY"), "1:" + request.getProducts());
		url.addDeviceInfo(context);
		try {
			byte[] data = listener.getRequestContext().fetch(UrlBuilder.localizeUrl(context, url.buildUrl()));
			// The answer is parsed before handleData. A parse failure is therefore reported as an
			// exception and the data is not handed on.
			ConnectionList list = fromData(request, data);
			listener.handleData(data);
			return list;
		} catch (TalnolorError e) {
			listener.handleException(e);
		} catch (IOException e) {
			// Transport failures are wrapped as TalnolorError 1 with the URL that failed.
			listener.handleException(new TalnolorError(1, e, url.buildUrl()));
		}
		// This is reached only after the listener was told of the failure.
		return null;
	}

	/**
	 * A board from ByteReader data (a loaded or cached answer); its named values are the
	 * board's messages.
	 */
	public ConnectionList fromData(SearchRequest sr, byte[] data) throws IOException {
		ByteReader reader = new ByteReader(data);
		// With no named values this is null, not empty, so callers test getMessages for null.
		messages = reader.getGeneralNamedValues().isEmpty() ? null : reader.getGeneralNamedValues();
		return new ConnectionList(sr, new ResultBuilder(sr, reader, sr.getTime()), null, null);
	}

	/** Status messages of the last load, null when there were none. */
	public Hashtable getMessages() {
		return messages;
	}
}
