/*
 * Opens and closes the on-screen keyboard through Keyboard's static calls, then checks the edit
 * field, its focus and the soft input state that Robolectric's input method manager records.
 * SetText and SetMaxTextSize are called before Open, which fills and limits the field from them.
 * Every test closes what it opened.
 */
package com.dalnenex.aquamotoracing2.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInputMethodManager;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
	private EditText edit;
	private ShadowInputMethodManager ime;

	@Before
	public void launch() {
		MainActivity activity = Start.launch().get();
		// Child 0 of the frame is the field that Keyboard edits.
		edit = (EditText) MainActivityTest.frame(activity).getChildAt(0);
		ime = shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));
	}

	@Test
	public void openShowsTextLimitedAndCloseHidesIt() {
		Keyboard.SetText("abc");
		Keyboard.SetMaxTextSize(5);
		Keyboard.Open();
		assertTrue(edit.hasFocus());
		assertEquals("abc", edit.getText().toString());
		assertTrue(ime.isSoftInputVisible());
		edit.append("defg");
		// The filter set from the maximum of 5 cuts "abcdefg" down to "abcde".
		assertEquals("abcde", Keyboard.GetText());

		Keyboard.Close();
		assertFalse(Keyboard.IsActive());
		assertFalse(ime.isSoftInputVisible());
		// SetText and SetMaxTextSize held for that Open only: a maximum of 0 sets no limit, also
		// for the text that the next Open puts in
		Keyboard.SetText("abcdefgh");
		Keyboard.Open();
		assertEquals(0, edit.getFilters().length);
		assertEquals("abcdefgh", edit.getText().toString());
		Keyboard.Close();
		Keyboard.Open();
		// With no SetText since the last Open, the field opens empty.
		assertEquals("", Keyboard.GetText());
		Keyboard.Close();
	}

	@Test
	public void backUpAndEditorActionClose() {
		Keyboard.Open();
		assertTrue(edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// The BACK down is consumed but leaves the keyboard open; the up closes it.
		assertTrue(Keyboard.IsActive());
		assertTrue(edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertFalse(Keyboard.IsActive());
		// Once the keyboard is closed, a BACK up is no longer consumed and passes on.
		assertFalse(edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));

		Keyboard.Open();
		// Done also closes the keyboard and hides the soft input.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertFalse(Keyboard.IsActive());
		assertFalse(ime.isSoftInputVisible());
	}

	@Test
	public void deleteThroughInputConnectionRemovesOneCharacter() {
		Keyboard.SetText("abc");
		Keyboard.Open();
		// Deletes the character before the cursor, which Open leaves after the text, so "abc"
		// becomes "ab".
		edit.onCreateInputConnection(new EditorInfo()).deleteSurroundingText(1, 0);
		assertEquals("ab", Keyboard.GetText());
		Keyboard.Close();
	}
}
