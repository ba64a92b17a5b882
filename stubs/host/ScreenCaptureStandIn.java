package host;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the system's screen-capture service: Robolectric's MediaProjectionManager hands out
 * no projection, so this shadow grants one for an accepted capture request (RESULT_OK with its
 * data), as the system does after the user allows sharing, and none otherwise.
 */
@Implements(MediaProjectionManager.class)
public class ScreenCaptureStandIn {
    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        if (resultCode != Activity.RESULT_OK || resultData == null) {
            return null;
        }
        // Every call yields a projection whose binder reports it valid and able to capture audio
        // and video, even after it is stopped, unlike a real system grant.
        return new MediaProjection(RuntimeEnvironment.getApplication(), new IMediaProjection.Default() {
            @Override
            public boolean canProjectAudio() {
                return true;
            }

            @Override
            public boolean canProjectVideo() {
                return true;
            }

            @Override
            public boolean isValid() {
                return true;
            }
        });
    }
}
