// Stand-in for VTM's native library under Robolectric: MapView.init() without System.loadLibrary("vtm-jni").
package org.welvirel.tnd.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * Skips MapView.init(), i.e. System.loadLibrary("vtm-jni"). Extends ShadowGLSurfaceView so that
 * Robolectric still stops the GLSurfaceView's GL thread after each test.
 */
@Implements(className = "org.oscim.android.MapView", isInAndroidSdk = false)
public class ShadowVtmMapView extends ShadowGLSurfaceView {
    @Implementation
    protected static void init() {
        // no native library on the JVM; GLMatrix natives come from ShadowGLMatrix
    }
}
