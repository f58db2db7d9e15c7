/*
 * Shows the soft keyboard over a full-screen surface by placing an edit field beneath that surface
 * in one FrameLayout, and copies what is typed into a locked string that GetText returns.
 * Initialize builds the layout and SetContentView installs it. SetText and SetMaxTextSize stage
 * values that the next Open applies and then clears. Open and Close flip an active flag on the
 * calling thread and post the view work to the UI thread of the activity held by App. The custom
 * edit field handles backspace itself and lets the back key close the keyboard.
 */
package com.dalnenex.aquamotoracing2.premium;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

@SuppressLint("NewApi")
public class Keyboard {
    /**
     * Guarded by m_text_lock, as the UI thread writes it and the game thread reads it.
     */
    private static String m_text = "";
    /**
     * Every read and write of m_text goes through this monitor; the other static fields are used
     * without it.
     */
    private static final Object m_text_lock = new Object();
    /**
     * Staged by SetMaxTextSize, applied by the next Open that gets focus, then reset to 0.
     */
    private static int m_max_length = 0;
    /**
     * Staged by SetText; the next Open that gets focus copies it into the field and into m_text,
     * then resets it to "".
     */
    private static String m_current_text = "";

   /**
    * Posts to the activity held by App; if no activity is stored there, calling runOnUiThread on
    * null throws NullPointerException.
    */
   private static void runOnUiThread(Runnable runnable)
    {
        ((App) App.context().getApplicationContext()).activity().runOnUiThread(runnable);
    }

    /**
     * Set at once by Open and Close before their posted work runs, so a repeated call is ignored
     * even while the posted runnable is still pending.
     */
    private static boolean m_active = false;
    private static FrameLayout m_frame;
    private static EditText m_text_view;

    private static class FakeEditText extends EditText
    {
        public FakeEditText(Context context)
        {
            super(context);
        }

        public FakeEditText(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        public FakeEditText(Context context, AttributeSet attrs, int defStyle)
        {
            super(context, attrs, defStyle);
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs)
        {
            // Wraps the framework connection so the backspace handling below sits in front of it.
            return new FakeInputConnection(super.onCreateInputConnection(outAttrs), true);
        }

        private class FakeInputConnection extends InputConnectionWrapper
        {
            public FakeInputConnection(InputConnection target, boolean mutable)
            {
                super(target, mutable);
            }

            @Override
            public boolean sendKeyEvent(KeyEvent event)
            {
                // A DEL down removes the one character before the selection start directly from
                // the text. At position 0 nothing is removed, yet the event is still reported as
                // handled; DEL up and all other keys pass through.
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    event.getKeyCode() == KeyEvent.KEYCODE_DEL)
                {
                    int cursor = getSelectionStart();
                    if (cursor > 0)
                        getText().delete(cursor - 1, cursor);
                    return true;
                }

                return super.sendKeyEvent(event);
            }

            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength)
            {
                // Goes through this wrapper's own sendKeyEvent, so the down event reaches the
                // branch above and the up event reaches the wrapped connection.
                if (beforeLength == 1 && afterLength == 0)
                {
                    return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                            && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
                }

                return super.deleteSurroundingText(beforeLength, afterLength);
            }
        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event)
        {
            // While the keyboard is open, back down and back up are both consumed, and only the up
            // closes it. When closed, returning false lets back reach the activity.
            if (IsActive() && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
            {
                if (event.getAction() == KeyEvent.ACTION_UP)
                    Close();
                return true;
            }
            return false;
        }
    }

    /**
     * Attached in Open and removed in Close, so m_text follows the field only while the keyboard
     * is open; each change copies the whole text.
     */
    private static TextWatcher watcher = new TextWatcher()
    {
        public void afterTextChanged(final Editable s)
        {
        }

        public void beforeTextChanged(final CharSequence s, int start, int count, int after)
        {
        }

        public void onTextChanged(final CharSequence s, int start, int before, int count)
        {
            synchronized (m_text_lock)
            {
                m_text = s.toString();
            }
        }
    };

    /**
     * Must run before SetContentView and Open, which use m_frame and m_text_view. The field is
     * added before the surface, so the FrameLayout draws the surface on top of it.
     */
    public static void Initialize(final View surface)
    {
        m_frame = new FrameLayout(App.context().getApplicationContext());
        m_frame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

        m_text_view = new FakeEditText(App.context().getApplicationContext());
        m_text_view.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI |
                                  EditorInfo.IME_FLAG_NO_FULLSCREEN |
                                  EditorInfo.IME_ACTION_DONE);
        m_text_view.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE |
                                 InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                                 InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        m_text_view.setMaxLines(1);
        m_text_view.setSingleLine();
        m_text_view.setFocusable(true);
        m_text_view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                     FrameLayout.LayoutParams.WRAP_CONTENT));
        m_text_view.setOnEditorActionListener(
                new TextView.OnEditorActionListener()
                {
                    // Masking with IME_MASK_ACTION keeps only the action bits, so the Done action
                    // set above closes the keyboard; returning true consumes it.
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                    {
                        // Close the keyboard on any specified editor action
                        if ((actionId & EditorInfo.IME_MASK_ACTION) != EditorInfo.IME_ACTION_UNSPECIFIED)
                        {
                            Close();
                            return true;
                        }
                        return false;
                    }
                }
        );

        m_frame.addView(m_text_view);
        m_frame.addView(surface);
    }

    public static void SetContentView(Activity activity)
    {
        activity.setContentView(m_frame);
    }

    public static void Open()
    {
        // If focus is refused on the UI thread, the staged text and length are left for a later
        // Open.
        if (!IsActive())
        {
            m_active = true;
            Keyboard.runOnUiThread(new Runnable() {
                public void run()
                {
                    if (m_text_view.requestFocus())
                    {
                        // The last Open's length filter would cut the new text.
                        m_text_view.setFilters(new InputFilter[] {});
                        m_text_view.getText().clear();
                        m_text_view.getText().append(m_current_text);
                        // Example: after SetText("abc") and SetMaxTextSize(5), the field shows
                        // "abc" with the cursor at 3, and the filter then accepts two more
                        // characters.
                        m_text_view.setSelection(m_current_text.length());
                        // m_text is set directly because the watcher is attached only after the
                        // field is filled, so the clear and append above do not reach it.
                        synchronized (m_text_lock)
                        {
                            m_text = m_current_text;
                        }
                        // A maximum of 0 or below leaves no filter, which means no length
                        // limit.
                        if (m_max_length > 0)
                            m_text_view.setFilters(new InputFilter[] {
                                    new InputFilter.LengthFilter(m_max_length)
                            });

                        m_current_text = "";
                        m_max_length = 0;

                        m_text_view.addTextChangedListener(watcher);
                        // SHOW_FORCED is passed because the show request comes from code rather
                        // than from a tap on the field.
                        GetManager().showSoftInput(m_text_view, InputMethodManager.SHOW_FORCED);
                    }
                }
            });
        }
    }

    public static void Close()
    {
        if (IsActive())
        {
            m_active = false;
            Keyboard.runOnUiThread(new Runnable() {
                public void run()
                {
                    // Removing the watcher first freezes m_text at the last typed text, which
                    // GetText keeps returning after Close until the next Open replaces it.
                    m_text_view.removeTextChangedListener(watcher);
                    GetManager().hideSoftInputFromWindow(m_frame.getWindowToken(), 0);
                }
            });
        }
    }

    public static boolean IsActive()
    {
        return m_active;
    }

    public static String GetText()
    {
        synchronized (m_text_lock)
        {
            return m_text;
        }
    }

    /**
     * Takes effect only at the next Open.
     */
    public static void SetMaxTextSize(int size)
    {
        m_max_length = size;
    }

    /**
     * Takes effect only at the next Open; the keyboard's current text is not changed.
     */
    public static void SetText(String text)
    {
        m_current_text = text;
    }

    private static InputMethodManager GetManager()
    {
        // Looked up again on each call, through App's stored context.
        return (InputMethodManager)App.context().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
