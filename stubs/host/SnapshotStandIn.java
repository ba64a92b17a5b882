package host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.view.PixelCopy;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPixelCopy;

/**
 * STAND-IN for copying pixels out of the remote view's surface. The native renderer that draws the
 * receiver's screen there is not rebuilt: its picture stands as one solid colour, SCREEN. As on a
 * device, the copy finishes after the request returns: the bitmap is filled and the copy reported
 * done on the handler's thread.
 */
@Implements(PixelCopy.class)
public class SnapshotStandIn extends ShadowPixelCopy {
    public static final int SCREEN = Color.rgb(0, 96, 160);

    @Implementation
    protected static void request(Surface source, Rect sourceRect, Bitmap dest,
                                  PixelCopy.OnPixelCopyFinishedListener listener, Handler handler) {
        handler.post(() -> {
            // Fills the whole bitmap with SCREEN whatever the source surface and sourceRect, and
            // always reports SUCCESS, unlike PixelCopy, which copies real pixels and can fail.
            dest.eraseColor(SCREEN);
            listener.onPixelCopyFinished(PixelCopy.SUCCESS);
        });
    }
}
