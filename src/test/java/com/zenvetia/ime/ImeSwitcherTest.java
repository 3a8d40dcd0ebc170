/*
 * Drives the handwriting panel of ImeSwitcher end to end: it writes strokes on mHWView, waits out
 * the write delay, taps candidate bar slots through ImeHarness, and checks the editor's text, the
 * bar's height and the stored settings. Preferences are written with store before start, because
 * the service reads them when it is created. The coordinates assume the 320 x 320 portrait panel
 * that the first test checks, and 470 px width in landscape.
 */
package com.zenvetia.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The handwriting jobs, through ImeSwitcher as Android starts it and the engine's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ImeSwitcherTest extends ImeHarness {
    // 十 over the whole panel, as its two strokes.
    static final float[] SHI_1 = line(32, 160, 288, 160);
    /**
     * A horizontal line at y 160 from x 32 to 288, then a vertical line at x 160 from y 32 to 288.
     */
    static final float[] SHI_2 = line(160, 32, 160, 288);
    // A "2" scaled into a box whose left top corner is (x, y) and whose side is 160.
    static float[] two(float x, float y) {
        // Five segments through six corners, so line returns 5 * 16 + 2 = 82 floats.
        return line(x + 48, y + 40, x + 80, y + 24, x + 112, y + 40, x + 112, y + 64, x + 48, y + 136, x + 120, y + 136);
    }

    private ImeSwitcher startText() {
        return start(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_UNSPECIFIED);
    }

    /**
     * Only Boolean and Integer values are supported; anything else fails the Integer cast.
     */
    private static void store(String key, Object value) {
        android.content.SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putInt(key, (Integer) value);
        }
        editor.commit();
    }

    /** Writes and waits out the write delay (1 s by default). */
    private void writeAndWait(float[]... strokes) {
        write(ime.mHWView, strokes);
        // Moves the looper clock past the 1 s default delay, so the recognition result is
        // committed before the test asserts.
        idleFor(1000);
    }

    @Test
    public void startShowsTheHandwritingPanelWithItsKeyboard() {
        startText();
        assertTrue(ime.mHWView.isShown());
        assertEquals(320, ime.mHWView.getWidth());
        assertEquals(320, ime.mHWView.getHeight());
        ZenvetiaSkbView keys = (ZenvetiaSkbView) ime.getWindow().findViewById(R.id.skb4_view);
        assertTrue(keys.isShown());
        assertFalse(keys.getKeyboard().getKeys().isEmpty());
    }

    @Test
    public void writingACharacterShowsItsCandidates() {
        startText();
        writeAndWait(SHI_1, SHI_2);
        assertTrue(ime.mCandidateBar.isShowing());
        // While the bar is still showing, the best candidate already stands in the editor.
        assertEquals("十", editor.getText().toString());
    }

    @Test
    public void pickingACandidateCommitsItAndShowsItsRelatedCharacters() {
        startText();
        writeAndWait(SHI_1, SHI_2);
        tapBar(0, 0);
        assertEquals("十", editor.getText().toString());
        assertTrue(ime.mCandidateBar.isShowing());
        tapBar(6, 0); // next: the relation panel expands
        // Expanded, the bar is 120 px: three rows of 40 px.
        assertEquals(120, ime.mCandidateBar.getContentView().getMeasuredHeight());
        tapBar(7, 2); // close: one row again
        assertEquals(40, ime.mCandidateBar.getContentView().getMeasuredHeight());
        tapBar(0, 0);
        assertEquals("十三", editor.getText().toString());
    }

    @Test
    public void writingAgainCommitsTheCandidateStillShown() {
        startText();
        writeAndWait(SHI_1, SHI_2);
        writeAndWait(SHI_1, SHI_2);
        // A new character commits the one before it, and the bar shows the new one's candidates.
        assertEquals("十十", editor.getText().toString());
        assertTrue(ime.mCandidateBar.isShowing());
    }

    @Test
    public void symbolButtonCommitsPunctuationAfterThePendingCandidate() {
        startText();
        writeAndWait(SHI_1, SHI_2);
        tapBar(7, 0);
        tapBar(1, 0);
        assertEquals("十.", editor.getText().toString());
        // Committing a symbol also closes the bar.
        assertFalse(ime.mCandidateBar.isShowing());
    }

    @Test
    public void gesturesDeleteAddASpaceAndPerformTheEditorsAction() {
        start(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_SEND);
        int[] action = {0};
        editor.setOnEditorActionListener((view, id, event) -> { action[0] = id; return true; });
        editor.setText("ab");
        editor.setSelection(2);
        // Right to left deletes, an up-open U adds a space, and down then left is enter, which
        // here performs SEND.
        writeAndWait(line(272, 160, 48, 160));
        assertEquals("a", editor.getText().toString());
        writeAndWait(line(64, 128, 64, 224, 256, 224, 256, 128));
        assertEquals("a ", editor.getText().toString());
        writeAndWait(line(256, 64, 256, 224, 64, 224));
        assertEquals(EditorInfo.IME_ACTION_SEND, action[0]);
        assertFalse(ime.mCandidateBar.isShowing());
    }

    @Test
    public void enterGestureWithNoEnterActionCommitsANewline() {
        start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        writeAndWait(line(256, 64, 256, 224, 64, 224));
        // Because of IME_FLAG_NO_ENTER_ACTION, handleEnter falls through to a newline.
        assertEquals("\n", editor.getText().toString());
    }

    @Test
    public void enterGestureInAFieldWithOptionFlagsPerformsItsAction() {
        start(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        int[] action = {0};
        editor.setOnEditorActionListener((view, id, event) -> { action[0] = id; return true; });
        writeAndWait(line(256, 64, 256, 224, 64, 224));
        // IME_FLAG_NO_EXTRACT_UI is masked out, so the SEARCH action is still found.
        assertEquals(EditorInfo.IME_ACTION_SEARCH, action[0]);
    }

    @Test
    public void abcBoxGivesLettersAndNumberBoxDigits() {
        startText();
        // The "2" sits in the lower left quarter, x 0–160 and y 160–320.
        writeAndWait(two(0, 160));
        assertTrue(Character.isLetter(editor.getText().charAt(0)));
        tapBar(0, 0);
        editor.setText("");
        // A 7 in the 12# box: a bar across the top, then down to the left.
        writeAndWait(line(200, 184, 280, 184, 224, 296));
        assertEquals("7", editor.getText().toString());
    }

    @Test
    public void zoomIconTogglesFullScreenWriting() {
        startText();
        HandwritingView windowed = ime.mHWView;
        // (300, 20) lies near the top right corner of the 320 px panel.
        tap(windowed, 300, 20);
        assertTrue(Settings.getUseFullScreen());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(ime).getBoolean("UseFullScreen", false));
        // Switching rebuilds the input view, so a new HandwritingView replaces the old one.
        assertNotEquals(windowed, ime.mHWView);
        idle();
        assertEquals(400, ime.mHWView.getHeight());
        tap(ime.mHWView, 300, 20);
        idle();
        assertEquals(320, ime.mHWView.getHeight());
    }

    @Test
    public void landscapeWritingInTheOtherFrameCommitsTheFirstFramesCandidate() {
        RuntimeEnvironment.setQualifiers("+land");
        startText();
        // In landscape the panel is 470 px wide, and each character goes into its own half.
        assertEquals(470, ime.mHWView.getWidth());
        write(ime.mHWView, line(24, 100, 210, 100), line(117, 10, 117, 190));
        writeAndWait(line(260, 100, 445, 100), line(352, 10, 352, 190));
        assertEquals("十十", editor.getText().toString());
    }

    @Test
    public void waitWritingAddsStrokesUpAndATouchHidesTheCandidates() {
        // With InfiniteDelay, candidates appear after each stroke without any wait, and later
        // strokes add to the same character.
        store("InfiniteDelay", true);
        startText();
        write(ime.mHWView, SHI_1);
        idle();
        assertTrue(ime.mCandidateBar.isShowing());
        touchDown(ime.mHWView, 160, 32);
        // A new touch down hides the bar without committing anything, so the next stroke continues
        // the character.
        assertFalse(ime.mCandidateBar.isShowing());
        write(ime.mHWView, SHI_2);
        idle();
        assertEquals("十", editor.getText().toString());
    }

    @Test
    public void waitWritingPicksACandidateOfAFullStrokeBuffer() {
        store("InfiniteDelay", true);
        startText();
        // A stroke of 508 points and a dot fill all 1024 slots of the buffer.
        float[] bar = new float[1016];
        for (int i = 0; i < bar.length; i += 2) {
            // The x value rises by half a pixel per point: point k is at 32 + k / 2, ending at
            // 285.5 for k = 507.
            bar[i] = 32 + i / 4f;
            bar[i + 1] = 160;
        }
        write(ime.mHWView, bar, new float[] {160, 240});
        assertTrue(ime.mCandidateBar.isShowing());
        tapBar(0, 0);
        assertEquals(1, editor.length());
    }

    @Test
    public void penColourAndWidthDrawTheStrokes() {
        store("Pencolor", 1);
        store("Penwidth", 4);
        startText();
        write(ime.mHWView, line(40, 100, 240, 100));
        Bitmap picture = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        ime.mHWView.draw(new Canvas(picture));
        int red = 0;
        for (int y = 90; y < 110; y++) {
            int pixel = picture.getPixel(140, y);
            if (Color.red(pixel) > 200 && Color.green(pixel) < 60) {
                red++;
            }
        }
        // Pencolor 1 is red and Penwidth 4 is 6 px, as PPSettingsActivityTest shows, so 5 to 7
        // rows allows for antialiasing at the line's edges.
        assertTrue("red rows " + red, red >= 5 && red <= 7);
    }

    @Test
    public void recognitionResultPicksTheScriptAndTheRelatedCharacters() {
        store("Recogresult", 1);
        startText();
        writeAndWait(SHI_1, SHI_2);
        tapBar(0, 0);
        tapBar(0, 0);
        // Recogresult 1 is the simplified-only result; the second tap picks the first related
        // character.
        assertEquals("十分", editor.getText().toString());
    }

    @Test
    public void fullWidthConvertsCandidatesAndSymbols() {
        store("Wordwidth", true);
        startText();
        writeAndWait(two(160, 160));
        assertEquals("２", editor.getText().toString());
        tapBar(7, 0);
        tapBar(0, 0);
        // With Wordwidth set, both the candidate and the symbol from the bar come out full width.
        assertEquals("２，", editor.getText().toString());
    }

    @Test
    public void barPressesClickAndVibrate() {
        store("Vibrate", true);
        startText();
        writeAndWait(SHI_1, SHI_2);
        int clicks = ShadowClickAudioManager.clicks;
        tapBar(7, 0);
        assertEquals(clicks + 1, ShadowClickAudioManager.clicks);
        // A bar press vibrates for 70 ms; a soft key press vibrates for 50 ms, as KeyboardsTest
        // shows.
        assertEquals(70, shadowOf((Vibrator) ime.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }
}
