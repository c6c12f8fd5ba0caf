/*
 * Drives the in-game text keyboard through the renderer's requestKeyboardInput and checks the
 * field, the soft keyboard and the engine calls that come back. It does this for one session
 * closed with Done and one closed with Back.
 */
package com.nordanix.blammo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyboardDialogTest {
    private final EngineLog engine = new EngineLog();

    @Test
    public void theKeyboardOpensWithTheTextSendsEachChangeAndTellsTheDismissal() throws Exception {
        Game game = Game.start("5e1f00d", null);
        InputMethodManager keyboard = game.activity.getSystemService(InputMethodManager.class);
        EditText field = Blammo.blammoKeyboard.getEditText();
        // Marked after startup, so only the keyboard sessions' engine calls are compared at the
        // end.
        engine.mark();

        game.renderer.requestKeyboardInput("Kim", 2, 5, 77);
        assertEquals(View.VISIBLE, field.getVisibility());
        assertEquals("Kim", field.getText().toString());
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        field.append("my");
        // The three preset letters plus "my" already make five, so the change expected after this
        // append still carries the same five-letter text.
        field.append("!"); // past the limit of 5
        // Done closes the soft keyboard and is expected to report a dismissal whose last argument
        // is false.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        game.renderer.requestKeyboardInput("", 0, 10, 78); // letters, digits and . _ - only
        field.append("a!");
        field.append("b");
        // Back reaches the field before the input method, and its dismissal is expected with true
        // as the last argument.
        field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertEquals(Arrays.asList(
                "BlammoRenderer.KeyboardInputMgrChanged(\"Kimmy\", 77)",
                "BlammoRenderer.KeyboardInputMgrChanged(\"Kimmy\", 77)",
                "BlammoRenderer.KeyboardInputMgrDismiss(\"Kimmy\", 77, false)",
                "BlammoRenderer.KeyboardInputMgrChanged(\"b\", 78)",
                "BlammoRenderer.KeyboardInputMgrChanged(\"b\", 78)",
                "BlammoRenderer.KeyboardInputMgrDismiss(\"b\", 78, true)"), engine.calls());
        assertFalse(Blammo.blammoKeyboard.isShowing());
    }
}
