/*
 * Replaces one method of a platform class outside the public SDK with an empty body, so tests can
 * set up the input method service.
 */
package com.zenvetia.ime;

import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

/** Robolectric has no window manager for the input method's window: attaching its token does nothing. */
@Implements(className = "android.window.WindowProviderService", isInAndroidSdk = false)
public class ShadowWindowProviderService extends ShadowService {
    /**
     * The token is ignored and nothing is stored.
     */
    @Implementation
    protected void attachToWindowToken(IBinder token) {
    }
}
