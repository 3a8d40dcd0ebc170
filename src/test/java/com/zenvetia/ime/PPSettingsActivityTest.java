/*
 * Opens PPSettingsActivity under Robolectric and checks that each preference shows its stored or
 * locale default, stores a change through checkboxes, a choice list, image button dialogs and a
 * seek bar, and keeps it after the screen is closed and opened again. reopen pauses, stops and
 * destroys the activity before a new one reads the stored values back, which is how the tests see
 * what was stored when the screen was left.
 */
package com.zenvetia.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.CheckBoxPreference;

import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PPSettingsActivityTest {
    private ActivityController<PPSettingsActivity> controller;

    private PPSettingsActivity open() {
        controller = Robolectric.buildActivity(PPSettingsActivity.class).setup();
        return controller.get();
    }

    private PPSettingsActivity reopen() {
        close();
        return open();
    }

    @After
    public void close() {
        if (controller != null) {
            // Runs the activity through pause, stop and destroy, as leaving the screen would.
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private static SharedPreferences stored() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static Preference pref(PPSettingsActivity activity, int key) {
        return activity.findPreference(activity.getString(key));
    }

    private static String summary(PPSettingsActivity activity, int key) {
        return String.valueOf(pref(activity, key).getSummary());
    }

    /** Clicks a preference in the screen's list, as a tap on its row does. */
    private static void click(PPSettingsActivity activity, int key) {
        Preference target = pref(activity, key);
        ListAdapter adapter = activity.getPreferenceScreen().getRootAdapter();
        // Rows are found by comparing adapter items with the preference, so the click goes to the
        // row the preference really occupies.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == target) {
                activity.getListView().performItemClick(null, i, i);
            }
        }
        ImeHarness.idle();
    }

    private static AlertDialog dialog() {
        // The dialog opened by the most recent click.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static ImageButton button(AlertDialog dialog, int id) {
        return (ImageButton) dialog.findViewById(id);
    }

    @Test
    public void openShowsTheStoredValuesAndTheLocalesResult() {
        PPSettingsActivity activity = open();
        assertTrue(((CheckBoxPreference) pref(activity, R.string.setting_sound_key)).isChecked());
        assertFalse(((CheckBoxPreference) pref(activity, R.string.setting_vibrate_key)).isChecked());
        assertTrue(pref(activity, R.string.setting_sound_key).isEnabled());
        assertEquals("Traditional and simplified", summary(activity, R.string.setting_handwriting_result_key));
        assertEquals("Blue", summary(activity, R.string.setting_handwriting_colorimg_key));
        assertEquals("1.0 second", summary(activity, R.string.setting_handwriting_timedelay_key));
        assertEquals("4 px", summary(activity, R.string.setting_handwriting_widthimg_key));
        // Opening the screen stores the default result, here 2 under the default locale.
        assertEquals(2, stored().getInt("Recogresult", -1));

        String[][] locales = {{"zh-rTW", "Traditional Chinese only"}, {"zh-rCN", "Simplified Chinese only"}};
        for (String[] locale : locales) {
            close();
            // Prefs are cleared so that the new locale's default is used again and not the stored
            // value.
            stored().edit().clear().commit();
            RuntimeEnvironment.setQualifiers(locale[0]);
            assertEquals(locale[1], summary(open(), R.string.setting_handwriting_result_key));
        }
    }

    @Test
    public void checkBoxesAreStoredWhenTheScreenIsLeft() {
        PPSettingsActivity activity = open();
        int[] keys = {R.string.setting_sound_key, R.string.setting_vibrate_key, R.string.setting_symbol_key,
                R.string.setting_handwriting_infinite_key, R.string.setting_handwriting_fullscreen_key};
        for (int key : keys) {
            click(activity, key);
        }
        activity = reopen();
        // Each click flips the box: Sound starts checked and ends false, and the others end true.
        assertFalse(stored().getBoolean("Sound", true));
        assertTrue(stored().getBoolean("Vibrate", false));
        assertTrue(stored().getBoolean("Wordwidth", false));
        assertTrue(stored().getBoolean("InfiniteDelay", false));
        assertTrue(stored().getBoolean("UseFullScreen", false));
        for (int key : keys) {
            assertEquals(key != R.string.setting_sound_key, ((CheckBoxPreference) pref(activity, key)).isChecked());
        }
    }

    @Test
    public void recognitionResultChoiceIsStoredAndSummarised() {
        PPSettingsActivity activity = open();
        click(activity, R.string.setting_handwriting_result_key);
        shadowOf(dialog()).clickOnItem(1);
        ImeHarness.idle();
        assertEquals("Simplified Chinese only", summary(activity, R.string.setting_handwriting_result_key));
        activity = reopen();
        assertEquals(1, stored().getInt("Recogresult", -1));
        assertEquals("Simplified Chinese only", summary(activity, R.string.setting_handwriting_result_key));
    }

    @Test
    public void penColourDialogPressesTheStoredColourAndStoresATap() {
        PPSettingsActivity activity = open();
        click(activity, R.string.setting_handwriting_colorimg_key);
        AlertDialog dialog = dialog();
        // Button ids 1 to 4 are used as the tests find them; the stored default colour, summarised
        // as "Blue", has button 3 pressed.
        assertTrue(button(dialog, 3).isPressed());
        assertFalse(button(dialog, 1).isPressed());
        tapButton(button(dialog, 1));
        assertEquals("Red", summary(activity, R.string.setting_handwriting_colorimg_key));
        reopen();
        assertEquals(1, stored().getInt("Pencolor", -1));
    }

    @Test
    public void penWidthDialogPressesTheStoredWidthAndStoresATap() {
        PPSettingsActivity activity = open();
        click(activity, R.string.setting_handwriting_widthimg_key);
        AlertDialog dialog = dialog();
        assertTrue(button(dialog, 2).isPressed());
        tapButton(button(dialog, 4));
        // Button 4 reads "6 px" and stores 4; the default 4 px has button 2 pressed.
        assertEquals("6 px", summary(activity, R.string.setting_handwriting_widthimg_key));
        reopen();
        assertEquals(4, stored().getInt("Penwidth", -1));
    }

    private static void tapButton(ImageButton button) {
        // A touch down makes the button look pressed before the click, as a real tap would.
        android.view.MotionEvent down = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0);
        button.dispatchTouchEvent(down);
        assertTrue(button.isPressed());
        button.performClick();
        ImeHarness.idle();
    }

    @Test
    public void writeDelayBarSnapsToStepsAndOkStoresCancelRestores() {
        PPSettingsActivity activity = open();
        click(activity, R.string.setting_handwriting_timedelay_key);
        SeekBar bar = find(dialog().getWindow().getDecorView(), SeekBar.class);
        TextView text = (TextView) ((ViewGroup) bar.getParent()).getChildAt(0);
        assertEquals(40, bar.getProgress());
        // The bar snaps to the nearest multiple of 10: 86 becomes 90 and 12 becomes 10.
        bar.setProgress(86);
        assertEquals(90, bar.getProgress());
        assertEquals("2.0 seconds", text.getText().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ImeHarness.idle();
        assertEquals("2.0 seconds", summary(activity, R.string.setting_handwriting_timedelay_key));

        click(activity, R.string.setting_handwriting_timedelay_key);
        bar = find(dialog().getWindow().getDecorView(), SeekBar.class);
        bar.setProgress(12);
        assertEquals(10, bar.getProgress());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ImeHarness.idle();
        // Cancel puts the bar back at the stored 90, and 90 is stored as 9.
        assertEquals(90, bar.getProgress());
        reopen();
        assertEquals(9, stored().getInt("Writingdelay", -1));
    }

    @Test
    public void aboutDialogShowsAndCloses() {
        PPSettingsActivity activity = open();
        click(activity, R.string.setting_handwriting_about_key);
        AlertDialog dialog = dialog();
        assertTrue(dialog.isShowing());
        assertEquals("About", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ImeHarness.idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void keySoundIsGreyedOutWhileTheRingerIsSilent() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // With the ringer silent the sound checkbox is disabled, unlike the enabled default in the
        // first test.
        assertFalse(pref(open(), R.string.setting_sound_key).isEnabled());
    }

    /**
     * Depth-first search that returns the first view of the type, the root included, or null if
     * there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
