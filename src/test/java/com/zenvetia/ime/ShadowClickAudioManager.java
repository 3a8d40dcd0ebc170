/*
 * Records each sound effect played through AudioManager in a static counter that tests can read.
 */
package com.zenvetia.ime;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/** Counts the key clicks that are played, which Robolectric's AudioManager drops. */
@Implements(AudioManager.class)
public class ShadowClickAudioManager extends ShadowAudioManager {
    /**
     * Static, so the count lasts across tests in one JVM; nothing here resets it.
     */
    static int clicks;

    @Implementation
    protected void playSoundEffect(int effectType) {
        clicks++;
    }
}
