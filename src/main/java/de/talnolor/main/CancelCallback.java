package de.talnolor.main;

/**
 * Shows the answer to the board's request computed from the offline data (run by the board's
 * offline row, which the user can cancel while it runs).
 */
class CancelCallback implements Runnable {

	/**
	 * The screen supplies the context and is where the answer is shown.
	 */
	final ArrivalDepartureScreen screen;
	final SearchRequest request;

	CancelCallback(ArrivalDepartureScreen screen, SearchRequest request) {
		this.screen = screen;
		this.request = request;
	}

	@Override
	public void run() {
		ConnectionRequest.showConnectionResult(screen.talnolorContext, request, screen, "departure");
	}
}
