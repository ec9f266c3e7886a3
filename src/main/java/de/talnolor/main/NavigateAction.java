package de.talnolor.main;

import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TalnolorFragment;

/**
 * Navigation to a page, run when a screen event arrives, either by a plain push or by a named push
 * with fallback and code.
 */
public class NavigateAction implements ActionListener
{
    private TalnolorFragment target, fallback;
    private int code;
    private String name;
    private TalnolorContext app;
    private boolean direct;

    /**
     * In direct mode, the target is pushed immediately.
     * 
     * @param hctx    the context
     * @param t       the target to be displayed by this navigation
     * @param fb      the fallback page passed to the named push
     * @param name    the name passed to the named push, or null
     * @param code    action code to be used with push
     * @param direct  true to enable direct mode to be used for this action
     */
    public NavigateAction(TalnolorContext hctx, TalnolorFragment t, TalnolorFragment fb, String name, int code, boolean direct)
    {
        app = hctx;
        target = t;
        this.name = name;
        this.code = code;
        fallback = fb;
        this.direct = direct;
    }

    /**
     * Creates an action using the named push.
     */
    public NavigateAction(TalnolorContext hctx, TalnolorFragment t, TalnolorFragment fb, String name, int code)
    {
        this(hctx, t, fb, name, code, false);
    }

    /**
     * Creates an action using the push without a name.
     * 
     * @param hctx  the context
     * @param t     the target
     * @param fb    the fallback page
     * @param code  the action code to be used with push
     */
    public NavigateAction(TalnolorContext hctx, TalnolorFragment t, TalnolorFragment fb, int code)
    {
        this(hctx, t, fb, null, code, false);
    }
    
    /**
     * Creates an action without a name, optionally in direct mode.
     * In direct mode, the target is pushed on its own.
     */
    public NavigateAction(TalnolorContext hctx, TalnolorFragment t, TalnolorFragment fb, int code, boolean direct)
    {
        this(hctx, t, fb, null, code, direct);
    }

    @Override
    public void onAction(int action)
    {
        // In direct mode the fallback, name and code are not used.
        if (direct)
            app.getTalnolorApp().postPage(target);
        else
            app.getTalnolorApp().showScreen(target, fallback, name, code);
    }
}
