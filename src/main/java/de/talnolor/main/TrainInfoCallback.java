/*
 * Listens for results of a train info page's requests. It reports cancellation through the request
 * context it was given, and turns reported messages and exceptions into dialogs on the owning page
 * unless that page suppresses errors. Status text and raw data are ignored.
 */
package de.talnolor.main;

import de.talnolor.framework.AppConfig;
import de.talnolor.framework.ConnectionErrorDialog;
import de.talnolor.framework.ConnectionTask;
import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.RequestContext;

class TrainInfoCallback implements ResultListener {

   private RequestContext query;
   final TrainInfoPage owner;

	public TrainInfoCallback(TrainInfoPage page, RequestContext q) {
      owner = page;
		query = null;
		query = q;
	}

	@Override
	public void setStatusText(String errorMessage) {
		return;
	}

	@Override
	public boolean isCancelled() {
		return query.isCancelled();
	}

	@Override
	public RequestContext getRequestContext() {
		return query;
	}

	@Override
	public void handleMessage(int msgType, String msgBody) {
		if(!owner.suppressErrors) {
         // Only message types -1 and -3 raise a dialog, and -1 shows the message body under the
         // error caption. Other types are dropped.
         if (msgType == -1) {
            owner.talnolorContext.getTalnolorApp().showDialog(new ConnectionTask(
                  owner.talnolorContext, MessageStrings.get("CAP_ERROR"), msgBody, owner, 2));
         } else if (msgType == -3) {
            ConnectionErrorDialog.show(owner.talnolorContext, owner, 2);
         }
    }
	}

	@Override
	public void handleException(TalnolorError error) {
		if ( !owner.suppressErrors ) {
			// On tablets an exception shows no dialog.
			if ( !de.talnolor.framework.Screen.tablet ) {
				owner.talnolorContext.getTalnolorApp().showDialog(
            		error.createErrorDialog(owner.talnolorContext, owner, 2));
			}
		}
		return;
	}

	@Override
	public void handleData(byte[] data) {
		return;
	}
}
