/*
 * Builds a ProfileEditorScreen for the given ProfileEditor when run and stores it in the editor's
 * screen field.
 */
package de.talnolor.android;

import de.talnolor.main.ProfileEditorScreen;

class EditorInitTask implements Runnable
{
	final ProfileEditor editor;
	EditorInitTask(ProfileEditor editor) {
		this.editor = editor;
	}
	
	@Override
	public void run ()
	{
		editor.screen = new ProfileEditorScreen(editor);
	}	
}
