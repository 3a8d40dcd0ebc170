/*
 * Brings up the input view and the settings activity under Robolectric, then draws each into a
 * bitmap and writes it as a PNG.
 */
package com.zenvetia.ime;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does Android's part under Robolectric (creates ImeSwitcher, binds an editor and shows
 * the input view; opens PPSettingsActivity) and saves a picture of each screen in target/screens.
 * Run it with: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample extends ImeHarness {

    @Test
    public void start() throws Exception {
        start(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_UNSPECIFIED);
        // The parent of mHWView is drawn, so the picture holds the whole panel and not only that
        // view.
        save((View) ime.mHWView.getParent(), "handwriting-panel.png");

        // setup() takes the activity through create, start and resume, so its views exist before
        // drawing.
        PPSettingsActivity settings = Robolectric.buildActivity(PPSettingsActivity.class).setup().get();
        idle();
        save(settings.getWindow().getDecorView(), "settings.png");
    }

    private static void save(View view, String name) throws Exception {
        // The size comes from the view's last layout, and a zero width or height makes
        // createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        File folder = new File("target/screens");
        // The result is ignored, since false also comes back when the folder already exists.
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            // PNG is lossless, so the quality of 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + new File(folder, name).getAbsolutePath());
    }
}
