/*
 * Shows a remote video feed on a TextureView sized to the largest 16:9 area that fits the screen,
 * and lets the user pan, zoom, capture, share or save frames, and switch to a remote control
 * panel. When the surface texture becomes available, the remote view for ControlPanel.mUID is
 * opened and a Surface wrapping the texture is passed to setSurface. Broadcasts then report the
 * view being disabled, the video size or an error. A single tap toggles an overlay of buttons that
 * a Timer hides after five seconds. While that overlay is visible, panning and zooming are
 * blocked, and while remote control is active, taps are ignored. Captured frames are copied with
 * PixelCopy and written as JPEGs under the public Pictures directory, which the media scanner is
 * then asked to index.
 */
package com.quatalio.miraair.bop2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.quatalio.bop2.AG;
import com.quatalio.miraair.R;
import com.quatalio.miraair.component.CheckDoubleClick;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import unnamed.RemoteControlCloseListener;
import unnamed.RemoteControlTouchListener;

/**
 * The activity is its own SurfaceTextureListener, so opening the remote view waits until the
 * TextureView's surface exists.
 */
public class RemoteViewActivity extends AppCompatActivity implements
        TextureView.SurfaceTextureListener {
    /**
     * Requested all at once with request code 1 in onCreate when WRITE_EXTERNAL_STORAGE is not
     * granted; on API 33 and up, onCreate checks the three READ_MEDIA entries to decide on the
     * snackbar.
     */
    public static String[] permissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.MANAGE_EXTERNAL_STORAGE,
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_IMAGES,
    };

    /**
     * The ctrl_screen overlay. Its visibility, not controlsVisible, is what onTouchEvent and
     * ScaleListener test to block panning and zooming.
     */
    public RelativeLayout controlLayout;
    /**
     * Assigned only when the control button is clicked, so it stays null until then; the broadcast
     * handler touches it only when remoteControlActive is true, which that same click sets.
     */
    public RelativeLayout controlPanelLayout;
    public TextureView textureView;
    /**
     * Wraps the TextureView's SurfaceTexture; set in onSurfaceTextureAvailable, cleared in
     * onSurfaceTextureDestroyed, and read by captureFrame.
     */
    public Surface surface;
    public GestureDetector gestureDetector;
    public ScaleGestureDetector scaleDetector;

    /**
     * Kept within 1.0 to 5.0 by ScaleListener; clampTranslation uses it to bound panning.
     */
    public float zoomScale = 1.0f;
    /**
     * Position of the previous down or move event; each move adds the difference from it to the
     * view's translation.
     */
    public float lastTouchX;
    public float lastTouchY;
    /**
     * Mirrors the overlay's visibility for the tap handler and for HideControlsTask, which reads
     * it on the Timer thread.
     */
    public boolean controlsVisible = false;
    public ImageView backButton;
    public TextView nameText;
    public ImageView controlButton;
    public ImageView shareButton;
    public ImageView saveButton;
    public ImageView controlCloseButton;
    public Toast toast;
    /**
     * Content URI of the last shared picture; onActivityResult compares it with the one stored in
     * preferences.
     */
    public Uri pictureUri;

    /**
     * Restores the viewing state after remote control ends: clears remoteControlActive, shows the
     * overlay with the same five-second auto-hide as a tap, and turns long press and quick scale
     * back on after the control click turned them off. Hiding controlPanelLayout is left to the
     * caller, as the broadcast handler does before calling this.
     */
    public static void closeRemoteControl(RemoteViewActivity activity) {
        activity.remoteControlActive = false;
        // A TimerTask can be scheduled only once, so each showing needs a new task.
        activity.hideTask = activity.new HideControlsTask();
        // The previous timer's thread ends here, so threads do not pile up.
        if (activity.hideTimer != null) {
            activity.hideTimer.cancel();
        }
        // A cancelled Timer accepts no new tasks, so a fresh one is created.
        activity.hideTimer = new Timer();
        activity.controlLayout.setVisibility(View.VISIBLE);
        activity.controlsVisible = true;
        activity.hideTimer.schedule(activity.hideTask, 5000);
        activity.gestureDetector.setIsLongpressEnabled(true);
        activity.scaleDetector.setQuickScaleEnabled(true);
    }

    /**
     * Reused buffer that getMetrics fills with the current window size in pixels.
     */
    public DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * Both stay null until the overlay is first shown; the hide branch of onSingleTapConfirmed
     * runs only after the show branch has assigned them.
     */
    public HideControlsTask hideTask = null;
    public Timer hideTimer = null;

    /**
     * The frame is copied into a fixed 1920x1080 ARGB bitmap. The copy finishes on a thread of its
     * own, and the bitmap is returned only once the copy has finished.
     */
    public final Bitmap captureFrame(Surface surface) {
        // The bitmap size is fixed whatever the surface size is; PixelCopy scales the source to
        // fill the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        final CountDownLatch copied = new CountDownLatch(1);
        // The callback runs on its own thread because the caller blocks on the latch below; if the
        // callback were posted to the caller's looper, await would never return.
        HandlerThread copyThread = new HandlerThread("PixelCopy");
        copyThread.start();
        PixelCopy.request(surface, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
            @Override
            public void onPixelCopyFinished(int copyResult) {
                // The result code is only logged, and the latch is released whatever the outcome.
                Log.i("RemoteViewActivity", "onPixelCopyFinished, copyResult:" + copyResult);
                copied.countDown();
            }
        }, new Handler(copyThread.getLooper()));

        try {
            copied.await();
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the bitmap is still returned.
            Thread.currentThread().interrupt();
        }
        // Lets any pending callback message finish, then ends the copy thread.
        copyThread.quitSafely();
        return bitmap;
    }

    /**
     * The video size arguments are only logged; the result depends on the screen metrics alone.
     */
    public final void adjustVideoLayout(int intVideoWidth, int intVideoHeight) {
        int intScreenWidth = 0;
        int intScreenHeight = 0;
        int intAdjustedWidth = 0;
        int intAdjustedHeight = 0;

        Log.i("RemoteViewActivity", "intScreenSize= " + intVideoWidth + "x" + intVideoHeight);

        // Reads the screen size in pixels.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        intScreenWidth = displayMetrics.widthPixels;
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        intScreenHeight = displayMetrics.heightPixels;

        // Fit the largest 16:9 area into the screen
        if ((intScreenWidth / 16) > (intScreenHeight / 9)) {
            // Height-limited case, with integer division rounding down to whole 16:9 steps. For a
            // 2400x1080 screen, 2400/16=150 > 1080/9=120, so the area is 120*16 by 120*9 =
            // 1920x1080. For a 1080x2400 screen, 67 < 266, so the else branch gives 67*16 by 67*9
            // = 1072x603.
            intAdjustedWidth = (intScreenHeight / 9) * 16;
            intAdjustedHeight = (intScreenHeight / 9) * 9;
        } else {
            intAdjustedWidth = (intScreenWidth / 16) * 16;
            intAdjustedHeight = (intScreenWidth / 16) * 9;
        }

        Log.i("RemoteViewActivity", "videoAdjusted= " + intAdjustedWidth + "x" + intAdjustedHeight);

        //動態更改 RelativeLayout Layout
        RelativeLayout.LayoutParams videoViewLayout =
                new RelativeLayout.LayoutParams(intAdjustedWidth, intAdjustedHeight);

        // The same LayoutParams object sizes both rv_center and ctrl_screen, so the overlay
        // matches the video area exactly.
        RelativeLayout remoteViewLayout = findViewById(R.id.rv_center);
        remoteViewLayout.setLayoutParams(videoViewLayout);

        TextureView textureView = findViewById(R.id.textureview);
        ViewGroup.LayoutParams textureViewLayout = textureView.getLayoutParams();
        textureViewLayout.width = intAdjustedWidth;
        textureViewLayout.height = intAdjustedHeight;

        textureView.setLayoutParams(textureViewLayout);

        RelativeLayout controlScreenLayout = findViewById(R.id.ctrl_screen);
        controlScreenLayout.setLayoutParams(videoViewLayout);

    }

    // 沒有權限時顯示snackbar提示
    public final void showPermissionSnackbar() {
        // The snackbar's action opens this app's page in the system settings, where storage access
        // can be granted.
        RelativeLayout layout = findViewById(R.id.rv_center);
        Snackbar.make(layout, getResources().getString(R.string.permission_snackbar),
                        Snackbar.LENGTH_LONG)
                .setAction(getResources().getString(R.string.permission_snackbar_bt), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                })
                .show();
    }

    //接收 AGHelper 的廣播
    public void initAGHelperBroadcastReceiver() {
        // These three actions are the ones handled in mAGHelperBroadcast; the receiver is
        // unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("AGHELPER_CLIENT_REMOTE_VIEW_ENABLED");
        intentFilter.addAction("AGHELPER_CLIENT_REMOTE_VIEW_VIDEO_SIZE");
        intentFilter.addAction("AGHELPER_CLIENT_ERROR");

        // With RECEIVER_NOT_EXPORTED, broadcasts from other apps do not reach this receiver.
        ContextCompat.registerReceiver(this, mAGHelperBroadcast, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("RemoteViewActivity", "onCreate");

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_remote_view);
        // Hide the system bars
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // Sizes the video area at creation, before any VIDEO_SIZE broadcast arrives.
        adjustVideoLayout(1920, 1080);

        //接收AGHelper Broadcast
        initAGHelperBroadcastReceiver();

        controlLayout = findViewById(R.id.ctrl_screen);
        textureView = findViewById(R.id.textureview);
        // Opening the remote view waits until this listener reports that the surface is available.
        textureView.setSurfaceTextureListener(this);
        gestureDetector = new GestureDetector(this, new GestureListener());
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());

        backButton = findViewById(R.id.rv_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the remote view for the current UID before finishing; onDestroy passes
                // the same UID to remoteViewClose again.
                AG.SharedInstance().remoteViewClose(ControlPanel.mUID);
                finish();
            }
        });

        nameText = findViewById(R.id.rv_name);
        nameText.setText(ControlPanel.mName);

        controlButton = findViewById(R.id.rv_control);
        controlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While remoteControlActive is true, onSingleTapConfirmed ignores taps and the
                // overlay stays hidden.
                remoteControlActive = true;
                // The size is read when the click happens, after layout, and handed to the touch
                // listener below.
                int width = textureView.getWidth();
                int height = textureView.getHeight();

                controlPanelLayout = findViewById(R.id.rv_control_screen);
                controlPanelLayout.setVisibility(View.VISIBLE);

                controlLayout.setVisibility(View.GONE);
                // Long press and quick scale are turned off while the panel is open;
                // closeRemoteControl turns them back on.
                gestureDetector.setIsLongpressEnabled(false);
                scaleDetector.setQuickScaleEnabled(false);

                //關閉遙控器按鈕
                controlCloseButton = findViewById(R.id.rv_control_close);
                controlCloseButton.setOnClickListener(new RemoteControlCloseListener(RemoteViewActivity.this));

                //Control Panel 觸控事件
                textureView.setOnTouchListener(new RemoteControlTouchListener(RemoteViewActivity.this, width, height));
            }
        });

        shareButton = findViewById(R.id.rv_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns early when CheckDoubleClick reports a fast repeat click, so one tap
                // doesn't write two files.
                if (CheckDoubleClick.isFastDoubleClick()) {
                    return;
                }
                Log.i("RemoteViewActivity", "share");

                // Clearing controlsVisible makes any pending HideControlsTask do nothing.
                controlLayout.setVisibility(View.GONE);
                controlsVisible = false;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");

                // The name is the device name plus month, day, hour, minute and second, so two
                // captures within the same second get the same file name.
                String uniqueName = ControlPanel.mName + "_" +
                        new SimpleDateFormat("MMddHHmmss").format(new Date()) + ".jpg";
                Log.i("RemoteViewActivity", "share.pictureName=" + uniqueName);

                // Blocks this click handler until the pixel copy finishes.
                Bitmap bitmap = captureFrame(surface);

                try {
                    File root = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES);

                    File file = new File(root.getAbsolutePath() + "/" + uniqueName);
                    // The authority must match the FileProvider declared for this package. A file
                    // outside its paths throws, and the catch below then logs the error and shows
                    // the storage snackbar.
                    pictureUri = FileProvider.getUriForFile(RemoteViewActivity.this,
                            getPackageName() + ".provider", file);

                    // The finally block closes the stream even if compress or flush throws; the
                    // JPEG quality is 60.
                    OutputStream fileOutputStream = new FileOutputStream(file);
                    try {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fileOutputStream);
                        fileOutputStream.flush();
                    } finally {
                        fileOutputStream.close();
                    }

                    // This file URI is used only for the media scanner broadcast; the share intent
                    // carries the FileProvider content URI, because the platform refuses to pass
                    // file URIs to other apps.
                    Uri uri = Uri.fromFile(file);
                    Intent scanFileIntent =
                            new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                    sendBroadcast(scanFileIntent);

                    shareIntent.putExtra(Intent.EXTRA_STREAM, pictureUri);
                    // Lets the app chosen from the chooser read the content URI.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // Request code 1; onActivityResult handles the result, whatever the code.
                    startActivityForResult(Intent.createChooser(shareIntent, "picture"), 1);
                } catch (Exception e) {
                    e.printStackTrace();
                    showPermissionSnackbar();
                }
            }
        });

        saveButton = findViewById(R.id.rv_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bitmap = captureFrame(surface);

                if (bitmap != null) {
                    try {
                        // saveBitmap throws IOException when the file cannot be written, for
                        // example without storage access, and the snackbar then points the user to
                        // settings.
                        saveBitmap(bitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showPermissionSnackbar();
                    }
                }
            }
        });

        // Check for write permission
        Log.i("RemoteViewActivity", "verify Storage Permissions");
        // Only WRITE_EXTERNAL_STORAGE decides whether the whole permissions array is requested.
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            try {
                Log.i("RemoteViewActivity", "request Permissions");
                // The request runs asynchronously, so the checks below see the grant state from
                // before the user answers.
                ActivityCompat.requestPermissions(this, permissions, 1);

                int readImages = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_MEDIA_IMAGES);
                int readAudio = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_MEDIA_AUDIO);
                int readVideo = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_MEDIA_VIDEO);

                // On API 30 through 32 the snackbar is always shown here; below API 30 nothing is
                // shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    showPermissionSnackbar();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // On API 33 and up, the snackbar is shown if any one of the three media read
                    // permissions is missing.
                    boolean permGranted = true;
                    permGranted &= (readImages == PackageManager.PERMISSION_GRANTED);
                    permGranted &= (readAudio == PackageManager.PERMISSION_GRANTED);
                    permGranted &= (readVideo == PackageManager.PERMISSION_GRANTED);

                    if (!permGranted) {
                        showPermissionSnackbar();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the remote view, then super handles the key, which by default finishes the
        // activity. Menu and Home are only logged, and every key reaches super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.i("RemoteViewActivity", "onKeyDown.KEYCODE_BACK");
            AG.SharedInstance().remoteViewClose(ControlPanel.mUID);
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            Log.i("RemoteViewActivity", "onKeyDown.KEYCODE_MENU");
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            Log.i("RemoteViewActivity", "onKeyDown.KEYCODE_HOME");
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("RemoteViewActivity", "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("RemoteViewActivity", "onResume");

        // Reapplies the immersive flags on every resume, such as after returning from the share
        // chooser or the settings page.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("RemoteViewActivity", "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("RemoteViewActivity", "onStop");
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Log.i("RemoteViewActivity", "onRestart");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver that initAGHelperBroadcastReceiver registered in onCreate.
        unregisterReceiver(mAGHelperBroadcast);
        Log.i("RemoteViewActivity", "onDestroy=" + ControlPanel.mUID);
        AG.SharedInstance().remoteViewClose(ControlPanel.mUID);
        finish();
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
        Log.i("RemoteViewActivity", "onSurfaceTextureAvailable");

        // With an empty UID the remote view is not opened, but the Surface is still created and
        // passed on.
        if (ControlPanel.mUID.length() > 0) {
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int widthPixels = displayMetrics.widthPixels;
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int heightPixels = displayMetrics.heightPixels;
            // Passes the screen size in pixels, not the texture size given to this callback.
            AG.SharedInstance().remoteViewOpen(ControlPanel.mUID, "AndroidClientRemoteView", widthPixels, heightPixels);
        }

        // This Surface is kept in a field for setSurface and captureFrame.
        this.surface = new Surface(surface);
        AG.SharedInstance().setSurface(this.surface, 0xffffff00);
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
        Log.i("RemoteViewActivity", "onSurfaceTextureSizeChanged");
        // Passes the same Surface again after the texture size changes.
        AG.SharedInstance().setSurface(this.surface, 0xffffff00);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
        Log.i("RemoteViewActivity", "onSurfaceTextureDestroyed");
        // Releases both the texture and the Surface wrapping it, then clears the field.
        surface.release();
        this.surface.release();
        this.surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
    }

    @Override
    public boolean onTouchEvent(android.view.MotionEvent event) {
        // Both detectors see every event before the action is handled here.
        gestureDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
            Log.i("RemoteViewActivity", "onTouchEvent.MotionEvent.ACTION_DOWN");
            lastTouchX = event.getX();
            lastTouchY = event.getY();
        } else if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
            Log.i("RemoteViewActivity", "onTouchEvent.MotionEvent.ACTION_UP");
        } else if (event.getAction() == android.view.MotionEvent.ACTION_MOVE) {
            Log.i("RemoteViewActivity", "onTouchEvent.MotionEvent.ACTION_MOVE");
            // No panning while the controls are shown
            if (controlLayout.getVisibility() == View.VISIBLE)
                return false;

            // The deltas are measured from the last event. For example, with the last event at
            // (100,200) and this one at (130,190), the view shifts by 30 and -10, then
            // clampTranslation pulls it back within bounds.
            float deltaX = event.getX() - lastTouchX;
            float deltaY = event.getY() - lastTouchY;
            textureView.setTranslationX(this.textureView.getTranslationX() + deltaX);
            textureView.setTranslationY(this.textureView.getTranslationY() + deltaY);
            lastTouchX = event.getX();
            lastTouchY = event.getY();
            clampTranslation();
        }
        // Returning true keeps the rest of the gesture coming to this method.
        return true;
    }

    /**
     * Single-tap confirmed means the tap was not the first half of a double tap.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (remoteControlActive) {
                return true;
            }

            // The show path starts a new five-second hide timer, the same way closeRemoteControl
            // does.
            if (!controlsVisible) {
                hideTask = new HideControlsTask();
                // The previous timer's thread ends here, so threads do not pile up.
                if (hideTimer != null) {
                    hideTimer.cancel();
                }
                hideTimer = new Timer();
                controlLayout.setVisibility(View.VISIBLE);
                controlsVisible = true;
                hideTimer.schedule(hideTask, 5000);
            } else {
                // The hide path cancels the pending task and its timer, so the auto-hide does not
                // fire later.
                controlLayout.setVisibility(View.GONE);
                controlsVisible = false;
                hideTask.cancel();
                hideTimer.cancel();
            }
            return true;
        }
    }

    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // No zooming while the controls are shown
            if (controlLayout.getVisibility() == View.VISIBLE) {
                return false;
            }

            // The scale accumulates across events, then is clamped. For example, 4.0 * 1.5 = 6.0
            // becomes 5.0, and 1.5 * 0.5 = 0.75 becomes 1.0.
            zoomScale *= detector.getScaleFactor();
            zoomScale = Math.max(1.0f, Math.min(zoomScale, 5.0f));
            textureView.setScaleX(zoomScale);
            textureView.setScaleY(zoomScale);
            // Zooming out shrinks the allowed translation, so the current offset is clamped again.
            clampTranslation();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning false here makes the detector ignore the rest of this scale gesture.
            if (controlLayout.getVisibility() == View.VISIBLE) {
                return false;
            }
            return super.onScaleBegin(detector);
        }
    }

    /**
     * The view scales about its centre, so at zoom z it extends width*(z-1)/2 beyond each side,
     * and translation is limited to that. For a width of 1920 at zoom 2, the limit is 960, so a
     * translation of 1200 becomes 960; at zoom 1 the limit is 0, which recentres the view.
     */
    public final void clampTranslation() {
        float width = textureView.getWidth();
        float height = textureView.getHeight();
        float xTranslation = textureView.getTranslationX();
        float yTranslation = textureView.getTranslationY();

        float maxXTranslation = width * (zoomScale - 1) / 2;
        float maxYTranslation = height * (zoomScale - 1) / 2;

        float clampedXTranslation = Math.max(-maxXTranslation, Math.min(maxXTranslation,
                xTranslation));
        float clampedYTranslation = Math.max(-maxYTranslation, Math.min(maxYTranslation,
                yTranslation));

        textureView.setTranslationX(clampedXTranslation);
        textureView.setTranslationY(clampedYTranslation);
    }

    /**
     * Runs on the Timer's thread, so the view change is posted to the UI thread; controlsVisible
     * is checked again there when it is set.
     */
    public class HideControlsTask extends TimerTask {
        @Override
        public void run() {

            if (controlsVisible) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        controlLayout.setVisibility(View.GONE);
                        controlsVisible = false;
                    }
                });
            }
        }
    }

    /**
     * Handles the three actions registered in initAGHelperBroadcastReceiver; any other action
     * falls to default and does nothing.
     */
    public BroadcastReceiver mAGHelperBroadcast = new BroadcastReceiver() {
        @SuppressLint("ResourceType")
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("RemoteViewActivity", "mAGHelperBroadcast.onReceive.Action = " +
                    intent.getAction());

            //AGHelper 廣播指令
            switch (intent.getAction()) {
                //Remote View 開啟或關閉廣播 "0"關閉, "1"開啟
                case "AGHELPER_CLIENT_REMOTE_VIEW_ENABLED":
                    // Get extra data included in the Intent
                    String uid = intent.getStringExtra("UID");
                    // The UID extra is only logged and is not compared with ControlPanel.mUID.
                    String enabled = intent.getStringExtra("ENABLED");
                    Log.i("RemoteViewActivity", "AGHELPER_BROADCAST_ACTION_AG_CLIENT_REMOTE_VIEW_ENABLED, uid = "
                            + uid + ", " + enabled);

                    // Any value other than "1" counts as disabled; an enabled report needs no
                    // action here.
                    boolean isEnabled = enabled.equals("1");
                    if (!isEnabled) {
                        AG.SharedInstance().remoteViewClose(ControlPanel.mUID);

                        //設備離線黑畫面
                        textureView.setAlpha(0);

                        // With the texture's alpha at 0, the rv_center background and the disabled
                        // text show in place of the video.
                        RelativeLayout rvCenter = findViewById(R.id.rv_center);
                        TextView disabledText = findViewById(R.id.rv_disabled);
                        rvCenter.setBackground(context.getDrawable(R.drawable.remoteview_disabled));
                        disabledText.setVisibility(View.VISIBLE);

                        controlButton.setImageResource(R.drawable.btn_remote_view_inactive);
                        // Disabling the control button stops remote control from being opened
                        // while the view is off.
                        controlButton.setEnabled(false);

                        // If the control panel is open, it is hidden, and closeRemoteControl
                        // restores the overlay and gestures.
                        if (remoteControlActive) {
                            Log.d("RemoteViewActivity", "Remote View is closed, so Remote Control also needs to be closed");
                            controlPanelLayout.setVisibility(View.GONE);
                            closeRemoteControl(RemoteViewActivity.this);
                        }
                    }
                    break;
                //取得設備 Video 影像大小後更改 RemoteViewActivity 大小
                case "AGHELPER_CLIENT_REMOTE_VIEW_VIDEO_SIZE":
                    Log.i("RemoteViewActivity", "AGHELPER_BROADCAST_ACTION_AG_CLIENT_REMOTE_VIEW_VIDEO_SIZE");
                    // The width and height arrive as string extras and are parsed;
                    // adjustVideoLayout only logs them and refits the video area to the screen.
                    int intWidth = Integer.parseInt(intent.getStringExtra("VIDEO_WIDTH"));
                    int intHeight = Integer.parseInt(intent.getStringExtra("VIDEO_HEIGHT"));

                    adjustVideoLayout(intWidth, intHeight);
                    break;
                //設備端斷線，關閉RemoteViewActivity
                case "AGHELPER_CLIENT_ERROR":
                    Log.i("RemoteViewActivity", "AGHELPER_BROADCAST_ACTION_AG_CLIENT_ERROR");
                    // Finishing leads to onDestroy, which unregisters this receiver and closes the
                    // remote view.
                    finish();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Set by the control button, cleared by closeRemoteControl; gates tap handling and the
     * broadcast handler's panel cleanup.
     */
    public boolean remoteControlActive = false;

    /**
     * Reads the URI stored by the previous result ("uri" when none), stores pictureUri, and
     * deletes the shared picture if its URI differs from the stored one. For example, on the first
     * result the stored value is "uri", so the new URI is saved and its file deleted; a later
     * result with the same pictureUri finds it equal and deletes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SharedPreferences sp = getSharedPreferences("sp_stringUri", MODE_PRIVATE);
        String savedUri = sp.getString("stringUri", "uri");

        if (pictureUri != null) {
            String strUri = pictureUri.toString();
            // commit writes the new value synchronously, before the delete below runs.
            sp.edit().putString("stringUri", strUri).commit(); //Save

            if (!strUri.equals(savedUri)) {
                getContentResolver().delete(pictureUri, null, null);
            }
        }
    }

    /**
     * Uses the same naming pattern and JPEG quality as sharing, then asks the media scanner to
     * index the file.
     */
    public final void saveBitmap(@NonNull Bitmap bitmap) throws IOException {

        File root = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);

        File file = new File(root.getAbsolutePath() + "/" + ControlPanel.mName + "_" +
                new SimpleDateFormat("MMddHHmmss").format(new Date()) + ".jpg");

        OutputStream fileOutputStream = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fileOutputStream);
            fileOutputStream.flush();
        } finally {
            fileOutputStream.close();
        }

        Uri uri = Uri.fromFile(file);
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        sendBroadcast(scanFileIntent);

        String text = getResources().getString(R.string.save_toast);
        // A single Toast is reused, so repeated saves update its text instead of queueing new
        // toasts.
        if (toast == null) {
            toast = Toast.makeText(RemoteViewActivity.this, text, Toast.LENGTH_SHORT);
        } else {
            toast.setText(text);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.show();
    }
}
