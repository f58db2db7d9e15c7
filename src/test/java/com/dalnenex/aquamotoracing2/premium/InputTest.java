/*
 * Drives key and touch events through MainActivity's dispatch methods and checks which ones reach
 * the engine as input events, and with what values, read back from the calls ShadowEngine records.
 * Each test launches the activity afresh and notes how many calls came before it, so only its own
 * events are compared. The first value of each event differs for down, up, move and character
 * events, so the expected lists fix both the order and the kind of each event. A last test checks
 * the editable that the game view hands to the input method.
 */
package com.dalnenex.aquamotoracing2.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Editable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.BaseInputConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InputTest {
	private MainActivity activity;
	/**
	 * Number of engine calls made during launch; inputs() skips them.
	 */
	private int from;

	@Before
	public void launch() {
		activity = Start.launch().get();
		from = ShadowEngine.calls().size();
	}

	// The engine's input events since launch, each as its first n values
	private List<String> inputs(int n) {
		// Arrays.copyOf pads with null when n exceeds an event's length, so n should not exceed
		// the shortest event being compared.
		List<String> inputs = new ArrayList<String>();
		for (String[] data : MainActivityTest.inputs(from))
			inputs.add("[" + String.join(", ", Arrays.copyOf(data, n)) + "]");
		return inputs;
	}

	private boolean key(int action, int code) {
		return activity.dispatchKeyEvent(new KeyEvent(action, code));
	}

	private MotionEvent touch(int action, float... xy) {
		// Coordinates come in x, y pairs; the integer division drops an odd trailing value.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Pointer ids are 0 and 7 rather than 0 and 1, so the events show whether the engine
			// gets the pointer id or its index.
			properties[i].id = i * 7;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1f;
		}
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
	}

	@Test
	public void touchReachesEngineRoundedWithFixedPointPressure() {
		// 10.6 and 20.2 arrive as 11 and 20, so coordinates are rounded. Pressure 1 arrives as
		// 65536, which is 1.0 in 16.16 fixed point.
		assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10.6f, 20.2f, 1f, 1f, 0, 1f, 1f, 0, 0)));
		assertEquals(Arrays.asList("[268435457, 0, 11, 20, 65536]"), inputs(5));
	}

	@Test
	public void pointerActionsAndMoveOfEveryPointer() {
		// Puts index 1, the pointer with id 7, into the action's index bits.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 1, 2, 3, 4));
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 5, 6, 7, 8));
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 5, 6, 9, 10));
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 11, 12));
		// POINTER_DOWN and POINTER_UP report only the indexed pointer, by its id 7. MOVE sends one
		// event for each pointer. CANCEL gives the same first value as an up and carries pointer
		// 0. POINTER_DOWN shares its first value with the ACTION_DOWN in the touch test above.
		assertEquals(Arrays.asList("[268435457, 7, 3, 4]", "[268435460, 0, 5, 6]", "[268435460, 7, 7, 8]",
				"[268435458, 7, 9, 10]", "[268435458, 0, 11, 12]"), inputs(4));
	}

	@Test
	public void hardwareKeyReachesEngineDownAndUp() {
		assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// BACK goes to the engine as code 1, once for each action; the down and the up differ only
		// in their first value.
		assertEquals(Arrays.asList("[1073741825, 1, 0]", "[1073741826, 1, 0]"), inputs(3));
	}

	@Test
	public void specialKeysMapToEngineCodesAndVolumeStaysUnhandled() {
		int[] codes = {KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
				KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_POWER};
		for (int code : codes)
			assertTrue(key(KeyEvent.ACTION_DOWN, code));
		assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		List<String> expected = new ArrayList<String>();
		// Engine codes in dispatch order: HOME 0, MENU 2, the four directions 3 to 6, POWER 9,
		// then the volume keys 7 and 8. The volume keys reach the engine even though dispatch
		// reports them as unhandled.
		for (int engine_code : new int[] {0, 2, 3, 4, 5, 6, 9, 7, 8})
			expected.add("[1073741825, " + engine_code + "]");
		assertEquals(expected, inputs(2));
	}

	@Test
	public void unhandledKeysWokenKeysAndPlaceholderNeverReachEngine() {
		// TAB is neither sent nor handled.
		assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB));
		assertFalse(activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, 0, 0, 0,
				KeyEvent.FLAG_WOKE_HERE)));
		// A character event for the placeholder '/' is consumed but sends nothing, so the
		// editable's own text never becomes input.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, "/", 0, 0)));
		assertEquals(0, inputs(3).size());
	}

	@Test
	public void charactersEnterDeleteAndMultipleSendUnicode() {
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
		activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0, KeyEvent.META_SHIFT_ON));
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
		activity.dispatchKeyEvent(new KeyEvent(0, "hi", 0, 0));
		// A repeated key without characters sends its own once, with the repeat count
		activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_A, 3));
		// Key down and up send the character they produce under the event's meta state: 'a' 97,
		// then shifted 'A' 65. ENTER and DEL go as 10 and 8. A character string sends each
		// character as its own event, with a different first value and a count of 0.
		assertEquals(Arrays.asList("[1073741825, 97, 0]", "[1073741826, 65, 0]", "[1073741825, 10, 0]", "[1073741825, 8, 0]",
				"[1073741828, 104, 0]", "[1073741828, 105, 0]", "[1073741828, 97, 3]"), inputs(3));
	}

	@Test
	public void gameViewEditableKeepsLatestInsertAndPlaceholder() {
		EditorInfo info = new EditorInfo();
		// Child 1 of the frame is the MainView, and its connection asks the IME for TYPE_NULL
		// input.
		BaseInputConnection connection = (BaseInputConnection) MainActivityTest.frame(activity).getChildAt(1).onCreateInputConnection(info);
		assertEquals(InputType.TYPE_NULL, info.inputType);
		Editable editable = connection.getEditable();
		assertEquals("/", editable.toString());
		editable.append("ab");
		editable.append("c");
		// Each insert replaces the text, so of the two appends only "c" remains.
		assertEquals("c", editable.toString());
		connection.deleteSurroundingText(1, 0);
		// Deleting the last character puts the placeholder back, so the editable never ends up
		// empty.
		assertEquals("/", editable.toString());
	}
}
