package com.torsavio.android.sync.baclient.util;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * This class is an implementation of OnKeyListener to handle the key events pressed.
 *
 */
public class DialogsKeyListener implements android.content.DialogInterface.OnKeyListener {

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// When search key and Back key are pressed .. they should be ignored.
		if(event.getKeyCode() == KeyEvent.KEYCODE_SEARCH || event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			// Returning true consumes both the down and up events, so Back cannot dismiss the
			// dialog and Search is swallowed.
			return true;
		} 
		// All other keys keep the dialog's default handling.
		return false;
	}

}
