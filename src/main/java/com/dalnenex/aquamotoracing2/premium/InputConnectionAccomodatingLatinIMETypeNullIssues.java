/*
 * Gives the edit connection a buffer that is never left empty. On API 14 and above, getEditable
 * hands out one placeholder-aware buffer and refills it with the placeholder whenever it is empty.
 * On API 14 to 18, a one-character delete before the cursor is sent as backspace key events.
 */
package com.dalnenex.aquamotoracing2.premium;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.Editable;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

public class InputConnectionAccomodatingLatinIMETypeNullIssues extends BaseInputConnection {
    /**
     * Created on the first getEditable call on API 14 and above, then reused so every edit goes to
     * one buffer; it stays null on older versions.
     */
    Editable myEditable = null;

    public InputConnectionAccomodatingLatinIMETypeNullIssues(View targetView, boolean fullEditor) {
        super(targetView, fullEditor);
    }

    @SuppressLint("NewApi")
	@Override
    public Editable getEditable() {
    	if (Build.VERSION.SDK_INT >= 14) {
    	    // Keep at least one unprocessed character in the editable
	        if (myEditable == null) {
	            myEditable = new EditableAccomodatingLatinIMETypeNullIssues(EditableAccomodatingLatinIMETypeNullIssues.ONE_UNPROCESSED_CHARACTER);
	            // The cursor goes after the placeholder at index 1, so a backspace has a character
	            // before it to remove.
	            Selection.setSelection(myEditable, 1);
	        } else {
	            if (myEditable.length() == 0) {
	                myEditable.append(EditableAccomodatingLatinIMETypeNullIssues.ONE_UNPROCESSED_CHARACTER);
	                Selection.setSelection(myEditable, 1);
	            }
	        }
	
	        return myEditable;
    	} else {
    	    // Otherwise just pass the call on
    	    return super.getEditable();
    	}
    }

    @SuppressLint("NewApi")
	@Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
    	// Only deleteSurroundingText(1, 0) on API 14 to 18 is rerouted; other lengths and versions
    	// use the base behavior. The result is true only if both the down and up events are
    	// accepted.
    	if (Build.VERSION.SDK_INT >= 14
    			&& Build.VERSION.SDK_INT < 19
    			&& beforeLength == 1
    			&& afterLength == 0) {
	        // Turn deleteSurroundingText(1, 0) into a backspace key press
	        if(super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
	           && super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL)))
	            return true;
	        else
	            return false;
    	} else {
	        return super.deleteSurroundingText(beforeLength, afterLength);
    	}
    }
}
