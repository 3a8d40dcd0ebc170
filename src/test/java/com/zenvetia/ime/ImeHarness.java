/*
 * Starts ImeSwitcher against a real EditText under Robolectric and supplies touch helpers that the
 * handwriting, keyboard and candidate bar tests share. start must be called before any helper that
 * uses ime or editor, and stop tears both down after each test. All input goes through
 * dispatchTouchEvent followed by a main-looper idle, so posted work such as recognition timers
 * runs before assertions.
 */
package com.zenvetia.ime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.InputMethodService;
import android.os.Binder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import java.time.Duration;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Does Android's part for ImeSwitcher: an editor, the service bound to it, the input view shown. */
public abstract class ImeHarness {
    ActivityController<Activity> editorActivity;
    ServiceController<ImeSwitcher> service;
    ImeSwitcher ime;
    EditText editor;

    /**
     * Order matters here: the editor must be focused in a live activity before its
     * onCreateInputConnection fills the EditorInfo that startInput passes to the service.
     */
    ImeSwitcher start(int inputType, int imeOptions) {
        editorActivity = Robolectric.buildActivity(Activity.class).setup();
        editor = new EditText(editorActivity.get());
        editor.setInputType(inputType);
        editor.setImeOptions(imeOptions);
        editorActivity.get().setContentView(editor);
        editor.requestFocus();
        editorActivity.windowFocusChanged(true);
        service = Robolectric.buildService(ImeSwitcher.class).create();
        ime = service.get();
        // Attaching a token before startInput lets showWindow create and show the input view.
        InputMethod im = ime.onCreateInputMethodInterface();
        im.attachToken(new Binder());
        EditorInfo info = new EditorInfo();
        im.startInput(editor.onCreateInputConnection(info), info);
        ime.showWindow(true);
        // Runs the posted layout work, so views have sizes and isShown is accurate.
        idle();
        return ime;
    }

    @After
    public void stop() {
        // Clears service so that a test which calls stop itself, for example between loop rounds,
        // does not destroy twice when @After runs.
        if (service != null) {
            service.destroy();
            editorActivity.destroy();
            service = null;
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Touches a view along each stroke, given as x, y pairs, lifting the pen between strokes. */
    static void write(View view, float[]... strokes) {
        for (float[] stroke : strokes) {
            long down = SystemClock.uptimeMillis();
            // A finger moves to each point, the last one too, before it lifts there.
            for (int i = 0; i <= stroke.length; i += 2) {
                int action = i == 0 ? MotionEvent.ACTION_DOWN
                        : i == stroke.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                // At the extra step i equals the length, and the index is clamped back to the last
                // pair. For {x, y, x, y} this sends DOWN at (x, y), MOVE at (x, y) and UP at (x,
                // y).
                int at = Math.min(i, stroke.length - 2);
                MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, stroke[at], stroke[at + 1], 0);
                view.dispatchTouchEvent(event);
                event.recycle();
            }
        }
        idle();
    }

    /** A straight line from (x0, y0) to (x1, y1) in steps, as one stroke's points. */
    static float[] line(float... corners) {
        // Each segment between corners gets eight points (16 floats), plus the final corner. For
        // example, two corners make 1 * 16 + 2 = 18 floats, which is nine points.
        float[] points = new float[(corners.length / 2 - 1) * 16 + 2];
        int n = 0;
        // The condition c + 3 < length stops at the last full pair of corners, so an end corner
        // never starts a segment.
        for (int c = 0; c + 3 < corners.length; c += 2) {
            for (int s = 0; s < 8; s++) {
                points[n++] = corners[c] + (corners[c + 2] - corners[c]) * s / 8;
                points[n++] = corners[c + 1] + (corners[c + 3] - corners[c + 1]) * s / 8;
            }
        }
        // The last corner is added exactly, because the interpolation above reaches only 7/8 of
        // each segment.
        points[n++] = corners[corners.length - 2];
        points[n] = corners[corners.length - 1];
        return points;
    }

    /** Taps the candidate bar's slot in a column (eight a row, 40 px wide) and row. */
    void tapBar(int column, int row) {
        View bar = ime.mCandidateBar.getContentView();
        // The bar is drawn into a bitmap of its measured size before it is tapped.
        bar.draw(new Canvas(Bitmap.createBitmap(bar.getMeasuredWidth(), bar.getMeasuredHeight(), Bitmap.Config.ARGB_8888)));
        // A slot's centre is 20 px into its 40 px cell: column 7, row 2 is touched at (300, 100).
        tap(bar, column * 40 + 20, row * 40 + 20);
    }

    static void touchDown(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void tap(View view, float x, float y) {
        write(view, new float[] {x, y, x, y});
    }
}
