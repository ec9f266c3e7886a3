/*
 * Wraps a ProfileEditor as a page. It builds on the editor's context, keeps the editor and takes
 * its title from the PROFILE text.
 */
package de.talnolor.main;

import de.talnolor.android.ProfileEditor;
import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.TalnolorFragment;

/**
 * The page of the profile editor.
 */
public class ProfileEditorScreen extends TalnolorFragment {
    final ProfileEditor editor;

    public ProfileEditorScreen(ProfileEditor editor) {
        super(editor.context);
        this.editor = editor;
        setTitle(MessageStrings.get("PROFILE"));
    }
}
