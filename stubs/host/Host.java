/*
 * A JUnit rule that sets up the device before each test, plays the Android host's part while the
 * test runs, and ends the app's work afterwards. Each step that makes the app act ends in
 * settle(), so tests see the app's state after posted work, the service's worker and JniAgStandIn
 * have all gone quiet.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quatalio.bop2.AG;
import com.quatalio.bop2.AGService;
import com.quatalio.bop2.SourceEngine;
import com.quatalio.miraair.bop2.ListActivity;
import com.quatalio.miraair.bop2.ListAdapter;
import com.quatalio.miraair.component.CheckDoubleClick;
import com.quatalio.miraair.viewModel.StateViewModel;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * STAND-IN for the Android host's part (Robolectric records service and activity starts but runs
 * none of them): launches the app as the launcher icon does, creates AGService for the app's
 * startService calls and hands it every started and stopped intent, builds the app's own activities
 * when the app starts them, tells the app about Wi-Fi, answers the system's screen-capture and
 * permission requests as the user would, and lets the main thread, the service's worker thread and
 * the engine stand-in run until all are quiet. It also puts the device's parts in place: an H.264
 * encoder that passes frames through, since this host has no hardware encoder, and a sound source
 * playing a 440 Hz tone at real-time pace for the screen's sound capture.
 */
public class Host extends ExternalResource {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** Activities of the system the app started, such as the screen-capture request. */
    public final List<Intent> systemRequests = new ArrayList<>();
    public ServiceController<AGService> service;
    public int startId = 0;

    @Override
    protected void before() {
        // On a device the public folders lie in external storage; Robolectric keeps them apart.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("host.avc.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(avc)
                        .setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long frames = 0;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // The source ignores the recorder's format and its blocking flag: it always writes
                // 16-bit little-endian stereo at 48 kHz and sleeps for as long as the samples
                // last.
                int samples = sizeInBytes / 4;
                for (int i = 0; i < samples; i++, frames++) {
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * frames / 48000.0));
                    for (int channel = 0; channel < 2; channel++) {
                        audioData[offsetInBytes + 4 * i + 2 * channel] = (byte) value;
                        audioData[offsetInBytes + 4 * i + 2 * channel + 1] = (byte) (value >> 8);
                    }
                }
                try {
                    Thread.sleep(samples * 1000L / 48000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return samples * 4;
            }
        });
    }

    /** Ends what the app left running, as Android would when its process ends. */
    @Override
    protected void after() {
        settle();
        for (int i = activities.size() - 1; i >= 0; i--) {
            finish(activities.get(i));
            settle();
        }
        stopService();
        settle();
        AG.SharedInstance().close();
        AG.instance = new AG();
        StateViewModel.isModeratorMode = false;
        CheckDoubleClick.lastClickTimes.clear();
        ListAdapter.ViewHolder.lastClickTime = 0;
    }

    public ListActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<ListActivity> controller = Robolectric.buildActivity(ListActivity.class, launcher).setup();
        activities.add(controller);
        settle();
        return controller.get();
    }

    /** The app with its receivers listed: launched, on a connected Wi-Fi network. */
    public ListActivity launchOnWifi() {
        ListActivity activity = launch();
        wifi(true);
        return activity;
    }

    public void wifi(boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        app.sendBroadcast(new Intent("android.net.wifi.STATE_CHANGE").putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        settle();
    }

    /** The newest of the app's activities still running. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T top() {
        return (T) activities.get(activities.size() - 1).get();
    }

    /**
     * Runs the main thread, AGService's worker and the engine until none has anything left to do.
     * The main thread's clock keeps pace with the time this takes, as on a device.
     */
    public void settle() {
        long last = System.nanoTime();
        for (int quiet = 0; quiet < 3; ) {
            boolean busy = deliver();
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            if (service != null && service.get().workerThread != null) {
                shadowOf(service.get().workerThread.getLooper()).idle();
            }
            busy |= !JniAgStandIn.get().isQuiet();
            if (busy) {
                quiet = 0;
                sleep(2);
            } else {
                quiet++;
            }
        }
    }

    /** Lets time pass on the main thread, for what the app posts with a delay, then settles. */
    public void elapse(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    public boolean deliver() {
        boolean delivered = false;
        ShadowApplication shadowApp = shadowOf(app);
        // Every started service intent goes to AGService, whatever component it names, and any
        // stopped intent destroys the service.
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; delivered = true) {
            if (service == null) {
                service = Robolectric.buildService(AGService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = shadowApp.getNextStoppedService()) != null; delivered = true) {
            stopService();
        }
        for (Intent intent; (intent = shadowApp.getNextStartedActivity()) != null; delivered = true) {
            ComponentName component = intent.getComponent();
            if (component != null && component.getPackageName().equals(app.getPackageName())) {
                try {
                    activities.add(Robolectric.buildActivity(
                            Class.forName(component.getClassName()).asSubclass(Activity.class), intent).setup());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            } else {
                systemRequests.add(intent);
            }
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing()) {
                finish(controller);
                delivered = true;
            }
        }
        return delivered;
    }

    public void finish(ActivityController<? extends Activity> controller) {
        activities.remove(controller);
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    public void stopService() {
        if (service != null) {
            service.destroy();
            service = null;
        }
    }

    /** The user allows or refuses the screen-capture request the list screen made. */
    public void answerScreenCapture(boolean allow) {
        Intent request = null;
        for (Intent intent : systemRequests) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().contains("MediaProjection")) {
                request = intent;
            }
        }
        systemRequests.remove(request);
        // The result always goes to the first activity launched, with a plain intent as its data
        // rather than what the system would return.
        shadowOf((Activity) activities.get(0).get()).receiveResult(request,
                allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, allow ? new Intent("capture") : null);
        settle();
    }

    /** The user answers the newest permission request of the activity. */
    public void answerPermissions(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        String[] permissions = request.requestedPermissions;
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            if (grant && permissions[i] != null) {
                shadowOf(app).grantPermissions(permissions[i]);
            } else {
                // -1 is PackageManager.PERMISSION_DENIED; null entries are denied even when
                // granting.
                results[i] = -1;
            }
        }
        activity.onRequestPermissionsResult(request.requestCode, permissions, results);
        settle();
    }

    /** The screen compositor hands one frame to the encoder that SourceEngine set up. */
    public void screenFrame(boolean keyFrame) {
        MediaCodec encoder = SourceEngine.SharedInstance().mEncoder;
        int index = encoder.dequeueInputBuffer(1000000);
        ByteBuffer buffer = encoder.getInputBuffer(index);
        // The frame is 4096 zero bytes, not screen content.
        byte[] frame = new byte[4096];
        buffer.put(frame);
        encoder.queueInputBuffer(index, 0, frame.length, System.nanoTime() / 1000,
                keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
    }

    /** The texts a user sees in a window, top to bottom; an empty field shows its hint in brackets. */
    public static List<String> texts(View view) {
        if (!view.isShown()) {
            return Collections.emptyList();
        }
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.length() > 0) {
                texts.add(text.getText().toString());
            } else if (view instanceof EditText && text.getHint() != null) {
                texts.add("[" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Draws a window as the screen shows it into a PNG file. */
    public static void render(View root, String path) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
