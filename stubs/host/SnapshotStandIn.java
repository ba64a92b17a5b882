package host;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.view.PixelCopy;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPixelCopy;

/**
 * STAND-IN for copying pixels out of the remote view's surface. The native renderer that draws the
 * receiver's screen there is not rebuilt, so there is nothing to copy: the bitmap is left as it is
 * and the copy reported done, as the compositor would report it.
 */
@Implements(PixelCopy.class)
public class SnapshotStandIn extends ShadowPixelCopy {
    @Implementation
    protected static void request(Surface source, Rect sourceRect, Bitmap dest,
                                  PixelCopy.OnPixelCopyFinishedListener listener, Handler handler) {
        handler.post(() -> listener.onPixelCopyFinished(PixelCopy.SUCCESS));
    }
}
