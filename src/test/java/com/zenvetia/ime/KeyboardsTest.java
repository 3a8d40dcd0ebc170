/*
 * Presses soft keys the way a finger does, with a touch at the key's centre, a hold and a release,
 * and checks the keyboard switching, shift, full width, enter actions and long-press popups of
 * ImeSwitcher. The handwriting panel's key row (skb4_view) and the soft keyboard view (skb5_view)
 * are looked up in the service window each time, because keyboards change under the same view.
 * Tests that loop call stop after each round so the next start gets a fresh editor and service.
 */
package com.zenvetia.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The soft keyboards' jobs, pressing keys as a user does. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardsTest extends ImeHarness {

    private ZenvetiaSkbView keyboardView() {
        // This is the view inflated from keyboardview5 in onCreateInputView; showKeyboard swaps it
        // in.
        return (ZenvetiaSkbView) ime.getWindow().findViewById(R.id.skb5_view);
    }

    private ZenvetiaSkbView panelKeys() {
        return (ZenvetiaSkbView) ime.getWindow().findViewById(R.id.skb4_view);
    }

    private static Keyboard.Key key(ZenvetiaSkbView view, int code) {
        for (Keyboard.Key key : view.getKeyboard().getKeys()) {
            // Keys are matched by their first code only, so a key is found by its primary code.
            if (key.codes[0] == code) {
                return key;
            }
        }
        throw new AssertionError("no key " + code);
    }

    /** Touches a key's centre, holds it that long and lifts the finger. */
    private static void hold(ZenvetiaSkbView view, int code, long millis) {
        Keyboard.Key key = key(view, code);
        // Key coordinates do not include the view's padding, so the padding is added to hit the
        // key's centre.
        float x = key.x + key.width / 2 + view.getPaddingLeft();
        float y = key.y + key.height / 2 + view.getPaddingTop();
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for 50 ms makes a short press; 1000 ms is long enough for the view's long press.
        idleFor(millis);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Lets the release and any posted key handling finish before the next key.
        idleFor(100);
    }

    private static void press(ZenvetiaSkbView view, int... codes) {
        for (int code : codes) {
            hold(view, code, 50);
        }
    }

    private static void longPress(ZenvetiaSkbView view, int code) {
        hold(view, code, 1000);
    }

    private String text() {
        return editor.getText().toString();
    }

    @Test
    public void keyboardsCommitCharactersShiftDeleteAndSwitch() {
        start(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_UNSPECIFIED);
        press(panelKeys(), ImeSwitcher.KEYCODE_ABC);
        assertTrue(keyboardView().isShown());
        assertFalse(ime.mHWView.isShown());
        // Shift then 'a' gives "A"; the second shift turns it off, so 'b' stays lowercase, and
        // delete then removes that 'b'.
        press(keyboardView(), 'h', 'i', Keyboard.KEYCODE_SHIFT, 'a', Keyboard.KEYCODE_SHIFT, 'b', Keyboard.KEYCODE_DELETE);
        assertEquals("hiA", text());
        // Shift on the symbols page flips to the shifted page and back, so '~' and '#' come from
        // different pages.
        press(keyboardView(), Keyboard.KEYCODE_MODE_CHANGE, '1', Keyboard.KEYCODE_SHIFT, '~', Keyboard.KEYCODE_SHIFT, '#');
        assertEquals("hiA1~#", text());
        press(keyboardView(), ImeSwitcher.KEYCODE_WRITE);
        assertTrue(ime.mHWView.isShown());
        // The panel's mode key opens the symbols keyboard in the soft keyboard view.
        press(panelKeys(), Keyboard.KEYCODE_MODE_CHANGE);
        press(keyboardView(), '5', ImeSwitcher.KEYCODE_ABC, 'q');
        assertEquals("hiA1~#5q", text());
    }

    @Test
    public void editorsTypePicksTheKeyboard() {
        // The editor's type, a key only its keyboard has, and a key to type.
        int[][] types = {{InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, '@', 'e'},
                {InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, '/', 'w'},
                {InputType.TYPE_CLASS_PHONE, 'p', '5'}, {InputType.TYPE_CLASS_NUMBER, 'p', '7'}};
        for (int[] type : types) {
            start(type[0], EditorInfo.IME_ACTION_UNSPECIFIED);
            assertTrue(keyboardView().isShown());
            // key throws if the key is missing, which proves the right keyboard is shown.
            key(keyboardView(), type[1]);
            press(keyboardView(), type[2]);
            assertEquals(String.valueOf((char) type[2]), text());
            stop();
        }
    }

    @Test
    public void enterKeyShowsTheEditorsActionAndPerformsIt() {
        Object[][] actions = {{EditorInfo.IME_ACTION_GO, "Go"}, {EditorInfo.IME_ACTION_NEXT, "Next"},
                {EditorInfo.IME_ACTION_DONE, "Done"}, {EditorInfo.IME_ACTION_SEARCH, null},
                {EditorInfo.IME_ACTION_SEND, "Send"}};
        for (Object[] action : actions) {
            start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, (Integer) action[0]);
            Keyboard.Key enter = key(keyboardView(), '\n');
            assertEquals(action[1], enter.label == null ? null : enter.label.toString());
            // Search shows an icon instead of a label; every other action shows only a label.
            assertEquals(action[1] == null, enter.icon != null);
            int[] performed = {0};
            editor.setOnEditorActionListener((view, id, event) -> { performed[0] = id; return true; });
            press(keyboardView(), '\n');
            assertEquals(action[0], performed[0]);
            stop();
        }
    }

    @Test
    public void enterKeyWithoutAnActionTypesANewline() {
        start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        Keyboard.Key enter = key(keyboardView(), '\n');
        assertNull(enter.label);
        assertNotNull(enter.icon);
        // The URI keyboard is used because a plain text field starts on the handwriting panel.
        press(keyboardView(), 'a', '\n');
        assertEquals("a\n", text());
    }

    @Test
    public void widthKeySwitchesTheSymbolKeysToFullWidthAndBack() {
        start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, EditorInfo.IME_ACTION_UNSPECIFIED);
        press(keyboardView(), ImeSwitcher.KEYCODE_WORD_WIDTH);
        assertEquals("\u3002", key(keyboardView(), '.').label.toString());
        assertEquals("\ufe4d", key(keyboardView(), '_').label.toString());
        press(keyboardView(), '.', 'a', ImeSwitcher.KEYCODE_WORD_WIDTH, '.');
        assertEquals(".", key(keyboardView(), '.').label.toString());
        // Full width moves '.' 0x2e to 0xff0e and 'a' 0x61 to 0xff41; after the second width press
        // the last '.' is plain.
        assertEquals("\uff0e\uff41.", text());
    }

    @Test
    public void numberKeyboardLongPressesOfferPwAndZeroPlus() {
        start(InputType.TYPE_CLASS_PHONE, EditorInfo.IME_ACTION_UNSPECIFIED);
        longPress(keyboardView(), 'p');
        assertEquals("pw", key(keyboardView(), 'p').popupCharacters.toString());
        // handleBack returns true only when a popup was open, which proves that the long press
        // opened one.
        assertTrue(keyboardView().handleBack()); // the popup was shown; back closes it
        longPress(keyboardView(), '0');
        assertEquals("0+", key(keyboardView(), '0').popupCharacters.toString());
    }

    @Test
    public void cancelKeyClosesAndItsLongPressOpensTheSettings() {
        start(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_UNSPECIFIED);
        write(ime.mHWView, ImeSwitcherTest.SHI_1, ImeSwitcherTest.SHI_2);
        idleFor(1000);
        press(panelKeys(), Keyboard.KEYCODE_CANCEL);
        assertEquals("十", text());
        // After close no composing span is left, so the text is committed, not just shown.
        assertEquals(-1, BaseInputConnection.getComposingSpanStart(editor.getText()));
        assertFalse(ime.mCandidateBar.isShowing());
        // A long press of the cancel key sends KEYCODE_SETTINGS, which starts PPSettingsActivity.
        longPress(panelKeys(), Keyboard.KEYCODE_CANCEL);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() == null
                ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() : null;
        assertEquals(PPSettingsActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void keyPressesClickAndVibrate() {
        // The preference must be stored before start so the service reads it when created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("Vibrate", true).commit();
        start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, EditorInfo.IME_ACTION_UNSPECIFIED);
        int clicks = ShadowClickAudioManager.clicks;
        press(keyboardView(), 'k');
        assertEquals(clicks + 1, ShadowClickAudioManager.clicks);
        assertEquals(50, shadowOf((Vibrator) ime.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }
}
