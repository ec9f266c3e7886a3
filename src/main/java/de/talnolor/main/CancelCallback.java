package de.talnolor.main;

import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.RequestContext;

/**
 * Downloads the timetable of a board request for offline use (run by the board's offline row),
 * stores it and shows the board again; errors go to the board. Cancelling stops the download.
 */
class CancelCallback implements Runnable, ResultListener {

	final ArrivalDepartureScreen screen;
	final SearchRequest request;
	private final RequestContext requestContext;

	CancelCallback(ArrivalDepartureScreen screen, SearchRequest request) {
		this.screen = screen;
		this.request = request;
		this.requestContext = new RequestContext(screen.talnolorContext);
	}

	@Override
	public void run() {
		TimeOfDay time = request.getTime() != null ? request.getTime() : new TimeOfDay();
		ByteReader data = ConnectionRequest.requestTalnolorSync(screen.talnolorContext, this, request, time);
		if (data == null || isCancelled()) {
			return;
		}
		try {
			DataLoader.save(screen.talnolorContext, request.getStart(), request.getDestination(), data.getData());
		} catch (java.io.IOException e) {
			screen.handleMessage(-1, MessageStrings.get("SYNC_CAP_RMS_ERR"));
			return;
		}
		ConnectionRequest.showConnection(screen.talnolorContext, request, screen);
	}

	@Override
	public void handleData(byte[] data) {
	}

	@Override
	public void handleMessage(int code, String message) {
		screen.handleMessage(code, message);
	}

	@Override
	public void handleException(TalnolorError e) {
		screen.handleException(e);
	}

	@Override
	public void setStatusText(String text) {
	}

	@Override
	public boolean isCancelled() {
		return requestContext.isCancelled();
	}

	@Override
	public RequestContext getRequestContext() {
		return requestContext;
	}
}
