package de.talnolor.main;

/**
 * a listener for request results
 */
public interface ResultListener extends BaseListener  {
	
	// on success
	public void handleData(byte[] data);
	
	// on error
	public void handleMessage(int code, String message);
	
	// on a dedicated exception
	public void handleException(TalnolorError e);
}
