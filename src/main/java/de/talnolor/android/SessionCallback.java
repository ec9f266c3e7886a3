/*
 * Adapts a TalnolorFragment and a RequestContext to the ResultListener interface: status text,
 * messages, exceptions and data are all ignored, cancellation is never reported, and only the
 * stored RequestContext is handed back.
 */
package de.talnolor.android;

import de.talnolor.framework.RequestContext;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.main.TalnolorError;
import de.talnolor.main.ResultListener;

class SessionCallback implements ResultListener
{
    /**
     * Kept alongside the session; no method shown here reads it.
     */
    final TalnolorFragment owner;
    final RequestContext session;

    SessionCallback(TalnolorFragment owner, RequestContext session)
    {
        this.owner = owner;
        this.session = session;
    }
    
    @Override
    public void setStatusText(String text)
    {
    }

    @Override
    public void handleMessage(int type, String message)
    {
    }

    @Override
    public void handleException(TalnolorError e)
    {
    }

    @Override
    public void handleData(byte[] dat)
    {
    }

    /**
     * Returns the context given to the constructor, so requests that use this listener run under
     * the caller's session.
     */
    @Override
    public RequestContext getRequestContext()
    {
        return session;
    }

    @Override
    public boolean isCancelled()
    {
        return false;
    }
}
