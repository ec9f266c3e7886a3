package de.talnolor.android;

import de.talnolor.framework.TalnolorContext;
import de.talnolor.main.ProfileEditorScreen;

/**
 * Opens the profile editor: its screen is built on the UI thread and then shown.
 */
public class ProfileEditor
{
    public final TalnolorContext context;
    ProfileEditorScreen screen;

    public ProfileEditor(TalnolorContext context)
    {
        this.context = context;
    }

    public void open()
    {
        // Both tasks go to the UI thread in this order. The screen is therefore built before
        // showScreen reads it.
        context.getTalnolorApp().runOnUiThread(new EditorInitTask(this));
        context.getTalnolorApp().runOnUiThread(new Runnable() {
            public void run()
            {
                context.getTalnolorApp().showScreen(screen, null, 7);
            }
        });
    }
}
