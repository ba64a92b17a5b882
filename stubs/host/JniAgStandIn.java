package host;

import android.view.Surface;

import com.quatalio.bop2.AG;
import com.quatalio.bop2.AGCommon;
import com.quatalio.bop2.BOPCommon.TouchEventData;
import com.quatalio.bop2.ErrorCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN for libJniAG, the vendor's native engine that finds presentation receivers on the
 * network and drives them; it cannot be had, so this Robolectric shadow of AG answers AG's native
 * methods instead, and AG itself runs unchanged. The receivers come from a setting file,
 * stubs/receivers.json (or the file the system property "standin.receivers" names). Like the
 * engine, it talks back to the app only through AG.handleJsonMessage, from its own engine thread.
 * Nothing is rendered: remote view keeps the surface it is given. Robolectric takes every method
 * here whose signature matches one of AG's as its implementation, so the engine's own steps are
 * named answer*.
 */
@Implements(AG.class)
public class JniAgStandIn {
    public static final int SCREEN_WIDTH = 1920;
    public static final int SCREEN_HEIGHT = 1080;
    public static final long RETRY_PAUSE_MS = 1000;
    public static final String[] LEVELS = {"OFF", "EMERGENCY", "ALERT", "CRITICAL", "ERROR", "WARNING", "NOTICE", "INFO", "DEBUG"};

    /** One receiver on the network, as the setting file describes it and as the engine tracks it. */
    public static class Receiver {
        public String uid, name, ip, mac, pin = "";
        public boolean remoteView, bookmarked, muted;
        public int others, state = AGCommon.BOP_DEVICE_STATE_STANDBY;
        public int screenWidth = SCREEN_WIDTH, screenHeight = SCREEN_HEIGHT;
        public long loginTimeoutMs = 30000;
        public long streamId = -1, remoteViewStreamId = -1;
        public int position, x, y, width, height;
        public ScheduledFuture<?> loginTimer;

        public boolean streaming() {
            return state == AGCommon.BOP_DEVICE_STATE_PROJECTING || state == AGCommon.BOP_DEVICE_STATE_PAUSED;
        }
    }

    /** What the app sent on one stream. */
    public static class Counts {
        public volatile long videoFrames, videoBytes, keyFrames, audioFrames, audioBytes, images, imageBytes;
    }

    @RealObject
    public AG ag;

    public final Map<String, Receiver> receivers = new LinkedHashMap<>();
    public final Map<Long, Counts> counts = new HashMap<>();
    public final Map<Long, Integer> sourceResults = new HashMap<>();
    /** Every native call the app made, in order: "thread: method args". */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    public final List<TouchEventData> touches = Collections.synchronizedList(new ArrayList<>());
    public final AtomicInteger pending = new AtomicInteger();
    public ScheduledExecutorService thread;
    public boolean networkAvailable;
    public String loginUser, logPath;
    public int logLevel = AGCommon.BOP_LOGGER_LEVEL_INFO;
    public Object surface;
    public long nextStreamId = 1, nextTicketId = 1;

    /** The stand-in behind the app's AG. */
    public static JniAgStandIn get() {
        return Shadow.extract(AG.SharedInstance());
    }

    /** True when no message is waiting or being handled on the engine thread. */
    public boolean isQuiet() {
        return pending.get() == 0;
    }

    public Receiver receiver(String uid) {
        synchronized (receivers) {
            return uid == null ? null : receivers.get(uid);
        }
    }

    /** A receiver-side event: the engine hands it to the app as it would a receiver's message. */
    public void receiverSends(String method, Object... params) {
        post(() -> toApp(method, params));
    }

    // >>> engine thread >>>

    public void post(Runnable task) {
        pending.incrementAndGet();
        thread.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                pending.decrementAndGet();
            }
        });
    }

    public void record(String call) {
        calls.add(Thread.currentThread().getName() + ": " + call);
    }

    public void toApp(String method, Object... params) {
        try {
            JSONObject json = new JSONObject();
            for (int i = 0; i < params.length; i += 2) {
                json.put((String) params[i], params[i + 1]);
            }
            ag.handleJsonMessage(new JSONObject().put("METHOD", method).put("PARAMS", json).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public JSONObject device(Receiver r) throws JSONException {
        return new JSONObject()
                .put("UID", r.uid).put("NAME", r.name).put("IP", r.ip).put("MAC", r.mac)
                .put("BOOKMARKED", r.bookmarked).put("LOCKED", false).put("MUTED", r.muted)
                .put("REMOTE_VIEW_ENABLED", r.remoteView).put("STATE", r.state).put("STREAM_ID", r.streamId)
                .put("STREAM_LAYOUT_POSITION", r.position)
                .put("STREAM_LAYOUT_RECT_X", r.x).put("STREAM_LAYOUT_RECT_Y", r.y)
                .put("STREAM_LAYOUT_RECT_WIDTH", r.width).put("STREAM_LAYOUT_RECT_HEIGHT", r.height)
                .put("NUM_OF_PROJECTINGS", r.others + (r.streaming() ? 1 : 0));
    }

    /** Standby holds every receiver not yet logged in to, connected those from state 4 on. */
    public void updateDeviceList() {
        JSONArray standby = new JSONArray();
        JSONArray connected = new JSONArray();
        try {
            if (networkAvailable) {
                for (Receiver r : receivers.values()) {
                    (r.state >= AGCommon.BOP_DEVICE_STATE_CONNECTED ? connected : standby).put(device(r));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        toApp("UpdateDeviceList", "connectedList", connected, "standbyList", standby);
    }

    public void setState(Receiver r, int state) {
        int old = r.state;
        r.state = state;
        toApp("SetState", "uid", r.uid, "oldState", old, "newState", state);
    }

    /** Asks the app's source for one step and returns what it answers through jniNotifySourcResult. */
    public int askSource(String method, long streamId) {
        long ticketId = nextTicketId++;
        toApp(method, "streamId", streamId, "ticketId", ticketId);
        synchronized (sourceResults) {
            Integer result = sourceResults.remove(ticketId);
            return result == null ? ErrorCode.Timeout : result;
        }
    }

    /** Automatic layout shares the screen in quarters once others project too; this sender takes the next one. */
    public void layout(Receiver r, int position) {
        int count = r.others + 1;
        r.position = position;
        r.x = r.y = 0;
        r.width = r.screenWidth;
        r.height = r.screenHeight;
        if (position == AGCommon.BOP_STREAM_LAYOUT_POSITION_HIDE) {
            r.width = r.height = 0;
        } else if (position == AGCommon.BOP_STREAM_LAYOUT_POSITION_AUTO && count > 1) {
            r.width /= 2;
            r.height /= 2;
            r.x = (r.others % 2) * r.width;
            r.y = (r.others / 2) * r.height;
        }
        toApp("SetStreamLayout", "uid", r.uid, "streamId", r.streamId, "position", position, "x", r.x, "y", r.y,
                "width", r.width, "height", r.height, "numOfProjectings", count);
    }

    public void endStream(Receiver r) {
        askSource("StopSource", r.streamId);
        askSource("CloseSource", r.streamId);
        toApp("NotifyClientStreamStopped", "uid", r.uid, "streamId", r.streamId);
        setState(r, AGCommon.BOP_DEVICE_STATE_CONNECTED);
        layout(r, AGCommon.BOP_STREAM_LAYOUT_POSITION_HIDE);
    }

    public void answerBookmark(String uid, boolean bookmarked) {
        Receiver r = receiver(uid);
        if (r == null) {
            return;
        }
        r.bookmarked = bookmarked;
        toApp(bookmarked ? "Bookmark" : "Unbookmark", "uid", uid);
        JSONArray list = new JSONArray();
        try {
            for (Receiver each : receivers.values()) {
                if (each.bookmarked) {
                    list.put(device(each));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        toApp("SaveBookmarkList", "bookmarkedList", list);
        updateDeviceList();
    }

    public void answerConnect(String uid) {
        Receiver r = receiver(uid);
        if (r == null || r.state != AGCommon.BOP_DEVICE_STATE_STANDBY) {
            toApp("NotifyClientConnectionFailed", "uid", uid, "errorCode", r == null ? ErrorCode.NotExist : ErrorCode.Busy);
            return;
        }
        setState(r, AGCommon.BOP_DEVICE_STATE_CONNECTING);
        if (r.pin.isEmpty()) {
            toApp("NotifyClientSetPinCodeConfig", "uid", uid, "pinCodeType", AGCommon.BOP_PIN_CODE_TYPE_NONE, "pinCodeLen", 0);
        } else {
            toApp("NotifyClientSetPinCodeConfig", "uid", uid, "pinCodeType", AGCommon.BOP_PIN_CODE_TYPE_NUMBERIC, "pinCodeLen", r.pin.length());
            r.loginTimer = thread.schedule(() -> post(() -> {
                // The connection attempt fails for the timeout, which the login failure then names.
                if (r.state == AGCommon.BOP_DEVICE_STATE_CONNECTING) {
                    toApp("NotifyClientConnectionFailed", "uid", uid, "errorCode", ErrorCode.Timeout);
                    toApp("NotifyClientLoginFailed", "uid", uid, "errorCode", ErrorCode.Timeout);
                    endSession(r);
                }
            }), r.loginTimeoutMs, TimeUnit.MILLISECONDS);
        }
        updateDeviceList();
    }

    public void answerLogIn(String uid, String user, String password) {
        loginUser = user;
        Receiver r = receiver(uid);
        if (r == null || r.state != AGCommon.BOP_DEVICE_STATE_CONNECTING) {
            toApp("NotifyClientLoginFailed", "uid", uid, "errorCode", ErrorCode.Invalid);
            return;
        }
        if (!r.pin.isEmpty() && !r.pin.equals(password)) {
            toApp("NotifyClientLoginFailed", "uid", uid, "errorCode", ErrorCode.Access);
            // The receiver takes a pause before it asks for the code again.
            pending.incrementAndGet();
            thread.schedule(() -> {
                post(() -> toApp("NotifyClientSetPinCodeConfig", "uid", uid, "pinCodeType",
                        AGCommon.BOP_PIN_CODE_TYPE_NUMBERIC, "pinCodeLen", r.pin.length()));
                pending.decrementAndGet();
            }, RETRY_PAUSE_MS, TimeUnit.MILLISECONDS);
            return;
        }
        if (r.loginTimer != null) {
            r.loginTimer.cancel(false);
        }
        String remoteView = r.remoteView ? "1" : "0";
        toApp("NotifyClientLoggedIn", "uid", uid);
        toApp("NotifyClientConnected", "uid", uid);
        toApp("NotifyClientSetCapabilities", "supportRemoteView", remoteView);
        setState(r, AGCommon.BOP_DEVICE_STATE_CONNECTED);
        toApp("NotifyClientRemoteViewEnabled", "uid", uid, "enabled", remoteView);
        updateDeviceList();
    }

    /** A connection given up before login is a failed connection attempt. */
    public void answerDisconnect(String uid) {
        Receiver r = receiver(uid);
        if (r == null || r.state == AGCommon.BOP_DEVICE_STATE_STANDBY) {
            return;
        }
        if (r.loginTimer != null) {
            r.loginTimer.cancel(false);
        }
        if (r.state == AGCommon.BOP_DEVICE_STATE_CONNECTING) {
            toApp("NotifyClientConnectionFailed", "uid", uid, "errorCode", ErrorCode.Cancel);
        }
        if (r.streaming()) {
            askSource("StopSource", r.streamId);
            askSource("CloseSource", r.streamId);
        }
        endSession(r);
    }

    public void endSession(Receiver r) {
        String uid = r.uid;
        r.streamId = r.remoteViewStreamId = -1;
        r.position = r.x = r.y = r.width = r.height = 0;
        setState(r, AGCommon.BOP_DEVICE_STATE_DISCONNECTING);
        toApp("NotifyClientDisconnected", "uid", uid);
        setState(r, AGCommon.BOP_DEVICE_STATE_STANDBY);
        updateDeviceList();
    }

    public void answerPlay(String uid) {
        Receiver r = receiver(uid);
        if (r == null || r.state != AGCommon.BOP_DEVICE_STATE_CONNECTED) {
            return;
        }
        long streamId = nextStreamId++;
        if (r.others >= 4) {
            toApp("NotifyClientStartStreamFailed", "uid", uid, "streamId", streamId, "errorCode", ErrorCode.IsFull);
            return;
        }
        int result = askSource("OpenSource", streamId);
        if (result == ErrorCode.Success) {
            result = askSource("StartSource", streamId);
        }
        if (result != ErrorCode.Success) {
            askSource("CloseSource", streamId);
            toApp("NotifyClientStartStreamFailed", "uid", uid, "streamId", streamId, "errorCode", result);
            return;
        }
        r.streamId = streamId;
        if (r.muted) {
            askSource("SilentlyMuteSource", streamId);
        }
        toApp("NotifyClientStreamStarted", "uid", uid, "streamId", streamId);
        setState(r, AGCommon.BOP_DEVICE_STATE_PROJECTING);
        layout(r, AGCommon.BOP_STREAM_LAYOUT_POSITION_AUTO);
        updateDeviceList();
    }

    public void answerPauseOrResume(String uid, boolean pause) {
        Receiver r = receiver(uid);
        int from = pause ? AGCommon.BOP_DEVICE_STATE_PROJECTING : AGCommon.BOP_DEVICE_STATE_PAUSED;
        if (r == null || r.state != from) {
            return;
        }
        if (askSource(pause ? "PauseSource" : "ResumeSource", r.streamId) == ErrorCode.Success) {
            toApp(pause ? "NotifyClientStreamPaused" : "NotifyClientStreamResumed", "uid", uid, "streamId", r.streamId);
            setState(r, pause ? AGCommon.BOP_DEVICE_STATE_PAUSED : AGCommon.BOP_DEVICE_STATE_PROJECTING);
        }
    }

    public void answerStop(String uid) {
        Receiver r = receiver(uid);
        if (r != null && r.streaming()) {
            endStream(r);
            updateDeviceList();
        }
    }

    public void answerLayout(String uid, int position) {
        Receiver r = receiver(uid);
        if (r != null && r.streaming()) {
            layout(r, position);
        }
    }

    public void answerMute(String uid, boolean muted) {
        Receiver r = receiver(uid);
        if (r == null) {
            return;
        }
        r.muted = muted;
        if (r.streaming()) {
            askSource(muted ? "SilentlyMuteSource" : "SilentlyUnmuteSource", r.streamId);
        }
        updateDeviceList();
    }

    public void answerRemoteViewOpen(String uid) {
        Receiver r = receiver(uid);
        if (r == null) {
            return;
        }
        if (!r.remoteView) {
            toApp("NotifyClientRemoteViewEnabled", "uid", uid, "enabled", "0");
            return;
        }
        r.remoteViewStreamId = nextStreamId++;
        toApp("NotifyClientRemoteViewStreamOpened", "uid", uid, "streamId", r.remoteViewStreamId);
        toApp("NotifyClientRemoteViewVideoSize", "videoWidth", r.screenWidth, "videoHeight", r.screenHeight);
    }

    public void answerRemoteViewClose(String uid) {
        Receiver r = receiver(uid);
        if (r != null && r.remoteViewStreamId != -1) {
            toApp("NotifyClientStreamClosed", "uid", uid, "streamId", r.remoteViewStreamId);
            r.remoteViewStreamId = -1;
        }
    }

    public Receiver streamingReceiver() {
        synchronized (receivers) {
            for (Receiver r : receivers.values()) {
                if (r.streaming()) {
                    return r;
                }
            }
        }
        return null;
    }

    public Counts countsOfCurrentStream() {
        Receiver r = streamingReceiver();
        long streamId = r == null ? -1 : r.streamId;
        synchronized (counts) {
            return counts.computeIfAbsent(streamId, id -> new Counts());
        }
    }

    public void loadReceivers() {
        String path = System.getProperty("standin.receivers", "stubs/receivers.json");
        try {
            JSONArray list = new JSONArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                Receiver r = new Receiver();
                r.name = item.getString("name");
                r.ip = item.getString("ip");
                r.mac = item.getString("mac");
                r.uid = item.optString("uid", r.mac);
                r.pin = item.optString("pin", "");
                r.remoteView = item.optBoolean("remoteView");
                r.others = item.optInt("otherSenders");
                r.loginTimeoutMs = item.optLong("loginTimeoutMs", r.loginTimeoutMs);
                receivers.put(r.uid, r);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("receivers setting " + path, e);
        }
    }

    public void writeLog(int level, String message) {
        if (logPath == null || level <= 0 || level > logLevel) {
            return;
        }
        try (FileWriter out = new FileWriter(Paths.get(logPath, "JniAG.log").toFile(), true)) {
            out.write(LEVELS[Math.min(level, LEVELS.length - 1)] + " " + message + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // >>> the native methods >>>

    @Implementation
    protected int jniOpen(String productName, String productVersion, String productVendor, String productModel,
                          int videoWidth, int videoHeight) {
        record("jniOpen " + productName + " " + videoWidth + "x" + videoHeight);
        synchronized (receivers) {
            receivers.clear();
            loadReceivers();
        }
        thread = new ScheduledThreadPoolExecutor(1, task -> new Thread(task, "JniAG"));
        return ErrorCode.Success;
    }

    @Implementation
    protected void jniClose() {
        record("jniClose");
        if (thread != null) {
            thread.shutdownNow();
        }
    }

    @Implementation
    protected void jniNotifyNetworkIsAvailable() {
        record("jniNotifyNetworkIsAvailable");
        post(() -> {
            networkAvailable = true;
            updateDeviceList();
        });
    }

    @Implementation
    protected void jniNotifyNetworkIsNotAvailable() {
        record("jniNotifyNetworkIsNotAvailable");
        post(() -> {
            networkAvailable = false;
            updateDeviceList();
        });
    }

    @Implementation
    protected void jniSetLogPath(String path) {
        record("jniSetLogPath " + path);
        logPath = path;
    }

    @Implementation
    protected void jniSetLogLevel(int level) {
        record("jniSetLogLevel " + level);
        logLevel = level;
    }

    @Implementation
    protected void jniLog(int logLevel, String logMessage) {
        record("jniLog " + logLevel + " " + logMessage);
        writeLog(logLevel, logMessage);
    }

    @Implementation
    protected void jniLogOp(int logOp, String arg) {
        record("jniLogOp " + logOp + " " + arg);
        writeLog(AGCommon.BOP_LOGGER_LEVEL_INFO, "OP " + logOp + (arg == null || arg.isEmpty() ? "" : " " + arg));
    }

    @Implementation
    protected void jniLogApi(String apiMessage) {
        record("jniLogApi " + apiMessage);
        writeLog(AGCommon.BOP_LOGGER_LEVEL_INFO, "API " + apiMessage);
    }

    @Implementation
    protected void jniLogCallback(String message) {
        record("jniLogCallback " + message);
        writeLog(AGCommon.BOP_LOGGER_LEVEL_INFO, "CALLBACK " + message);
    }

    /** A manual device joins under its IP, which is also its UID. */
    @Implementation
    protected void jniAddManualDevice(String ip) {
        record("jniAddManualDevice " + ip);
        post(() -> {
            synchronized (receivers) {
                for (Receiver r : receivers.values()) {
                    if (r.ip.equals(ip)) {
                        return;
                    }
                }
                Receiver r = new Receiver();
                r.uid = r.name = r.ip = ip;
                r.mac = "";
                receivers.put(ip, r);
            }
            updateDeviceList();
        });
    }

    @Implementation
    protected void jniLoadBookmarkList(String json) {
        record("jniLoadBookmarkList " + json);
        post(() -> {
            try {
                JSONArray list = new JSONObject(json).getJSONArray("FavoriteList");
                for (int i = 0; i < list.length(); i++) {
                    String ip = list.getJSONObject(i).getString("IP");
                    for (Receiver r : receivers.values()) {
                        r.bookmarked |= r.ip.equals(ip);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            updateDeviceList();
        });
    }

    @Implementation
    protected void jniBookmark(String uid) {
        record("jniBookmark " + uid);
        post(() -> answerBookmark(uid, true));
    }

    @Implementation
    protected void jniUnbookmark(String uid) {
        record("jniUnbookmark " + uid);
        post(() -> answerBookmark(uid, false));
    }

    @Implementation
    protected void jniConnect(String uid, boolean isBR) {
        record("jniConnect " + uid);
        post(() -> answerConnect(uid));
    }

    @Implementation
    protected void jniLogIn(String uid, String user, String password) {
        record("jniLogIn " + uid + " " + user);
        post(() -> answerLogIn(uid, user, password));
    }

    @Implementation
    protected void jniLogOut(String uid) {
        record("jniLogOut " + uid);
        post(() -> answerDisconnect(uid));
    }

    @Implementation
    protected void jniDisconnect(String uid) {
        record("jniDisconnect " + uid);
        post(() -> answerDisconnect(uid));
    }

    @Implementation
    protected void jniPlay(String uid, int destination) {
        record("jniPlay " + uid + " " + destination);
        post(() -> answerPlay(uid));
    }

    @Implementation
    protected void jniPause(String uid) {
        record("jniPause " + uid);
        post(() -> answerPauseOrResume(uid, true));
    }

    @Implementation
    protected void jniResume(String uid, int source) {
        record("jniResume " + uid + " " + source);
        post(() -> answerPauseOrResume(uid, false));
    }

    @Implementation
    protected void jniStop(String uid) {
        record("jniStop " + uid);
        post(() -> answerStop(uid));
    }

    @Implementation
    protected int jniDetachCurrentStream() {
        record("jniDetachCurrentStream");
        post(() -> {
            Receiver r = streamingReceiver();
            if (r != null) {
                answerStop(r.uid);
            }
        });
        return ErrorCode.Success;
    }

    @Implementation
    protected void jniFullScreen(String uid) {
        record("jniFullScreen " + uid);
        post(() -> answerLayout(uid, AGCommon.BOP_STREAM_LAYOUT_POSITION_FULLSCREEN));
    }

    @Implementation
    protected void jniAutoLayout(String uid) {
        record("jniAutoLayout " + uid);
        post(() -> answerLayout(uid, AGCommon.BOP_STREAM_LAYOUT_POSITION_AUTO));
    }

    @Implementation
    protected void jniMute(String uid) {
        record("jniMute " + uid);
        post(() -> answerMute(uid, true));
    }

    @Implementation
    protected void jniUnmute(String uid) {
        record("jniUnmute " + uid);
        post(() -> answerMute(uid, false));
    }

    @Implementation
    protected void jniNotifySourcResult(long ticketId, int result) {
        record("jniNotifySourcResult " + ticketId + " " + result);
        synchronized (sourceResults) {
            sourceResults.put(ticketId, result);
        }
    }

    @Implementation
    protected int jniSendVideo(int videoType, long timestamp, boolean isKeyFrame, int width, int height, byte[] buf, int size) {
        Counts c = countsOfCurrentStream();
        synchronized (counts) {
            c.videoFrames++;
            c.videoBytes += size;
            c.keyFrames += isKeyFrame ? 1 : 0;
        }
        return ErrorCode.Success;
    }

    @Implementation
    protected int jniSendAudio(int audioType, long timestamp, byte[] buf, int size) {
        Counts c = countsOfCurrentStream();
        synchronized (counts) {
            c.audioFrames++;
            c.audioBytes += size;
        }
        return ErrorCode.Success;
    }

    @Implementation
    protected int jniSendImage(String uid, int imageType, int width, int height, byte[] buf, int size) {
        Counts c = countsOfCurrentStream();
        synchronized (counts) {
            c.images++;
            c.imageBytes += size;
        }
        return ErrorCode.Success;
    }

    @Implementation
    protected int jniPostJsonMessage(String jsonMessage) {
        record("jniPostJsonMessage " + jsonMessage);
        try {
            new JSONObject(jsonMessage);
            return ErrorCode.Success;
        } catch (JSONException e) {
            return ErrorCode.Invalid;
        }
    }

    @Implementation
    protected void jniRemoteViewOpen(String uid, String user, int width, int height) {
        record("jniRemoteViewOpen " + uid + " " + user + " " + width + "x" + height);
        post(() -> answerRemoteViewOpen(uid));
    }

    @Implementation
    protected void jniRemoteViewClose(String uid) {
        record("jniRemoteViewClose " + uid);
        post(() -> answerRemoteViewClose(uid));
    }

    @Implementation
    protected void jniRemoteViewStart(String uid, Object surface) {
        record("jniRemoteViewStart " + uid);
        // AG starts the view without a surface; the one setSurface gave stays in use.
        if (surface != null) {
            this.surface = surface;
        }
    }

    @Implementation
    protected void jniNativeSetSurface(String uid, Surface surface, int width) {
        record("jniNativeSetSurface " + uid);
        this.surface = surface;
    }

    @Implementation
    protected void jniSendRemoteTouchEvent(String uid, TouchEventData event) {
        record("jniSendRemoteTouchEvent " + uid);
        touches.add(event);
    }
}
