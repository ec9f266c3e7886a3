/*
 * Network error carrying a code, a message and a detail. The detail keeps only the text before the
 * first '?', so "/x/y?a=1" becomes "/x/y". createErrorDialog builds a dialog whose text is looked
 * up by the code.
 */
package de.talnolor.main;

import de.talnolor.framework.TalnolorContext;

public final class TalnolorError extends Exception {
    private int code, retries = 0;
    private String message, detail;

    public TalnolorError(int code, String message, String detail) {
        super();
        this.code = code;
        this.message = message;
        this.detail = detail;
        // cut off the query part of the detail
        int ik = detail.indexOf('?');
        // The test is ik > 0, so a detail that starts with '?' is kept whole.
        if (ik > 0)
        	this.detail = detail.substring(0, ik);
    }

    /**
     * The exception's toString becomes the message.
     */
    public TalnolorError(int code, Exception e, String detail) {
        this(code, e.toString(), detail);
    }

    public int getCode() {
        return code;
    }

    public String getErrorMessage() {
        return message;
    }

    public void setErrorMessage(String message) {
        this.message = message;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public de.talnolor.framework.DialogPage createErrorDialog(TalnolorContext ctx, ActionListener screenTitleSetter,
            int errorID) {
        return new de.talnolor.framework.ConnectionTask(ctx, de.talnolor.framework.MessageStrings.get("INET_ERR_PRE"), de.talnolor.framework.MessageStrings.get("INET_ERR_" + code),
                screenTitleSetter, errorID);
       
    }
}
