/*
 * Connects the app's screens to AGService. Public command methods pack their arguments into
 * Messages for one Handler, and its handleMessage calls the matching static AGService method. A
 * BroadcastReceiver takes AG_ actions from the service, updates the cached device lists, the
 * current device and the PIN-code device, and rebroadcasts each one as an AGHELPER_ action. One
 * instance lives in a static field: building it registers the receiver and opens the service, and
 * release() unregisters the receiver and drops the context. It also runs the screen-capture
 * consent and permission requests, saves bookmarks as JSON, filters the standby list for search
 * and shows one reused error dialog.
 */
package com.quatalio.bop2;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quatalio.bop2.event.BaseEvent;
import com.quatalio.miraair.R;
import com.quatalio.miraair.bop2.ListActivity;
import com.quatalio.miraair.bop2.ListAdapter;
import com.quatalio.miraair.viewModel.StateViewModel;
import com.blankj.utilcode.util.BusUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Fields are public and are read by the Handler, the receiver and outside callers. Each Mutex
 * object guards the fields declared next to it, and the receiver takes that lock around every
 * write to the device lists and the current device.
 */
public class AGHelper {
    /**
     * In this class it is set only by CreateSharedInstance and cleared only by
     * ReleaseSharedInstance, both under sharedInstanceLock. Read it through SharedInstance(),
     * which returns null before creation and after release.
     */
    public static AGHelper sharedInstance;
    public static final Object sharedInstanceLock = new Object();

    public static String PARAM_RESULT_CODE = "RESULT_CODE";
    public static String PARAM_RESULT_DATA = "RESULT_DATA";
    public static final int RECORD_AUDIO_REQUEST_CODE = 42302;
    public static final int READ_WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 42308;
    /**
     * The screen-capture activity request uses the same value as RECORD_AUDIO_REQUEST_CODE. The
     * two replies are told apart because one arrives in onActivityResult and the other in
     * onRequestPermissionsResult.
     */
    public static int REQUEST_CODE = RECORD_AUDIO_REQUEST_CODE;
    /**
     * Reloaded from the private "appStatus" preferences file on each call to
     * isAudioPermissionGranted or saveAudioPermission.
     */
    public SharedPreferences appStatusPreferences;
    /**
     * Created by showErrorDialog on first use with the Context passed at that time, then reused
     * for every later error.
     */
    public Dialog errorDialog;

    /**
     * Used for the error-dialog drawables and titles and for progress-bar calls. release() sets it
     * to null.
     */
    public Activity activity = null;
    /**
     * Always the application context, so it outlives the activity. release() nulls it, and each
     * handler case checks it before calling AGService.
     */
    public Context context = null;

    /**
     * The MESSAGE_AG_ codes map one-to-one to AGService calls. Every case checks context first,
     * because release() sets it to null, so messages still queued after release are dropped. The
     * no-argument Handler binds to the Looper of the thread that constructs AGHelper, so that
     * thread must have one.
     */
    public Handler handler = new Handler() {
        // Runs later on the Handler's Looper, so every public command method returns before
        // AGService is called. Messages sent from one thread are handled in the order they were
        // sent.
        public void handleMessage(Message aMessage) {
            switch (aMessage.what) {
                case AGCommon.MESSAGE_AG_BOOKMARK: {
                    Log.d("AGHelper", "MESSAGE: BOOKMARK");
                    if (AGHelper.this.context != null) {
                        // For this and the other String cases, obj must be the UID String; any
                        // other object type would throw ClassCastException on the cast.
                        AGService.Bookmark(AGHelper.this.context, (String) aMessage.obj);
                    }
                    break;
                }
                case AGCommon.MESSAGE_AG_UNBOOKMARK: {
                    Log.d("AGHelper", "MESSAGE: UNBOOKMARK");
                    if (AGHelper.this.context != null) {
                        AGService.Unbookmark(AGHelper.this.context, (String) aMessage.obj);
                    }
                    break;
                }
                case AGCommon.MESSAGE_AG_CONNECT: {
                    Log.d("AGHelper", "MESSAGE: CONNECT " + aMessage.obj);
                    if (AGHelper.this.context != null) {
                        AGService.Connect(AGHelper.this.context, (String) aMessage.obj);
                    }
                    break;
                }
                case AGCommon.MESSAGE_AG_DISCONNECT: {
                    Log.d("AGHelper", "MESSAGE: DISCONNECT");
                    if (AGHelper.this.context != null) {
                        AGService.Disconnect(AGHelper.this.context, (String) aMessage.obj);
                        // Once a disconnect has been requested, the login-dialog cancel flag is
                        // cleared, so the next login starts with it false.
                        AGHelper.this.isLoginDialogCancel = false;
                    }
                    break;
                }
                case AGCommon.MESSAGE_AG_LOGIN: {
                    Log.d("AGHelper", "MESSAGE: LOG IN");
                    if (AGHelper.this.context != null) {
                        // logIn() fills the keys UID and PIN_CODE, and they must match the keys
                        // read here.
                        Bundle bundle = (Bundle) aMessage.obj;
                        String uid = bundle.getString("UID");
                        String pinCode = bundle.getString("PIN_CODE");

                        AGService.LogIn(AGHelper.this.context, uid, pinCode);
                    }
                    break;
                }
                case AGCommon.MESSAGE_AG_LOGOUT: {
                    Log.d("AGHelper", "MESSAGE: LOG OUT");
                    if (AGHelper.this.context != null) {
                        AGService.LogOut(AGHelper.this.context, (String) aMessage.obj);
                    }
                    break;
                }
                case AGCommon.MESSAGE_AG_PLAY: {
                    Log.d("AGHelper", "MESSAGE: PLAY");
                    if (AGHelper.this.context != null) {
                        // PLAY and RESUME carry a Bundle with UID and POSITION. getInt returns 0
                        // when POSITION is absent.
                        Bundle bundle = (Bundle) aMessage.obj;
                        String uid = bundle.getString("UID");
                        int position = bundle.getInt("POSITION");

                        AGService.Play(AGHelper.this.context, uid, position);
                    }
                    break;
                }
                case AGCommon.MESSAGE_AG_STOP: {
                    Log.d("AGHelper", "MESSAGE: STOP");
                    if (AGHelper.this.context != null) {
                        AGService.Stop(AGHelper.this.context, (String) aMessage.obj);
                    }
                    break;
                }
                case AGCommon.MESSAGE_AG_PAUSE: {
                    Log.d("AGHelper", "MESSAGE: PAUSE");
                    if (AGHelper.this.context != null) {
                        AGService.Pause(AGHelper.this.context, (String) aMessage.obj);
                    }
                    break;
                }
                case AGCommon.MESSAGE_AG_RESUME: {
                    Log.d("AGHelper", "MESSAGE: RESUME");
                    if (AGHelper.this.context != null) {
                        Bundle bundle = (Bundle) aMessage.obj;
                        String uid = bundle.getString("UID");
                        int position = bundle.getInt("POSITION");

                        AGService.Resume(AGHelper.this.context, uid, position);
                    }
                    break;
                }
                case AGCommon.MESSAGE_AG_MUTE: {
                    Log.d("AGHelper", "MESSAGE: MUTE");
                    if (AGHelper.this.context != null) {
                        AGService.Mute(AGHelper.this.context, (String) aMessage.obj);
                    }
                    break;
                }
                case AGCommon.MESSAGE_AG_UNMUTE: {
                    Log.d("AGHelper", "MESSAGE: UNMUTE");
                    if (AGHelper.this.context != null) {
                        AGService.Unmute(AGHelper.this.context, (String) aMessage.obj);
                    }
                    break;
                }
                case AGCommon.MESSAGE_AG_AUTOLAYOUT: {
                    Log.d("AGHelper", "MESSAGE: AUTO LAYOUT");
                    if (AGHelper.this.context != null) {
                        AGService.AutoLayout(AGHelper.this.context, (String) aMessage.obj);
                    }
                    break;
                }
                case AGCommon.MESSAGE_AG_FULLSCREEN: {
                    Log.d("AGHelper", "MESSAGE: FULL SCREEN");
                    if (AGHelper.this.context != null) {
                        AGService.FullScreen(AGHelper.this.context, (String) aMessage.obj);
                    }
                    break;
                }
                case AGCommon.MESSAGE_AG_LOAD_BOOKMARK_LIST: {
                    Log.d("AGHelper", "MESSAGE: LOAD BOOKMARK LIST");
                    if (AGHelper.this.context != null) {
                        AGService.LoadBookmarkList(AGHelper.this.context, (String) aMessage.obj);
                    }
                    break;
                }
                case AGCommon.MESSAGE_AG_ADD_MANUAL_DEVICE: {
                    Log.d("AGHelper", "MESSAGE: ADD MANUAL DEVICE");
                    if (AGHelper.this.context != null) {
                        AGService.AddManualDevice(AGHelper.this.context, (String) aMessage.obj);
                    }
                    break;
                }
                case AGCommon.MESSAGE_AG_SET_LOG_PATH: {
                    Log.d("AGHelper", "MESSAGE: SET LOG PATH");
                    if (AGHelper.this.context != null) {
                        AGService.SetLogPath(AGHelper.this.context, (String) aMessage.obj);
                    }

                    // This info line is written even when context is null and the AGService call
                    // was skipped.
                    Log.i("AGHelper", "MESSAGE_AG_SET_LOG_PATH, aMessage=" + aMessage);
                    break;
                }
                case AGCommon.MESSAGE_AG_SET_LOG_LEVEL: {
                    Log.d("AGHelper", "MESSAGE: SET LOG LEVEL");
                    if (AGHelper.this.context != null) {
                        // The level arrives in arg1, not in obj, as setLogLevel packs it.
                        AGService.SetLogLevel(AGHelper.this.context, aMessage.arg1);
                    }
                    break;
                }
                case AGCommon.MESSAGE_AG_LOG_OP: {
                    Log.d("AGHelper", "MESSAGE: LOG OP");
                    if (AGHelper.this.context != null) {
                        // Only the op number from arg1 is passed on, and the text argument is
                        // always empty in this case.
                        AGService.LogOp(AGHelper.this.context, aMessage.arg1, "");
                    }
                    break;
                }
                case AGCommon.MESSAGE_AG_LOG_API: {
                    Log.d("AGHelper", "MESSAGE: LOG API");
                    if (AGHelper.this.context != null) {
                        AGService.LogApi(AGHelper.this.context, (String) aMessage.obj);
                    }
                    break;
                }
                case AGCommon.MESSAGE_AG_LOG_CALLBACK: {
                    Log.d("AGHelper", "MESSAGE: LOG CALLBACK");
                    if (AGHelper.this.context != null) {
                        AGService.LogCallback(AGHelper.this.context, (String) aMessage.obj);
                    }
                    break;
                }
                case AGCommon.MESSAGE_AG_LOG: {
                    Log.d("AGHelper", "MESSAGE: LOG");
                    if (AGHelper.this.context != null) {
                        // arg1 carries the level and obj the text, as log() packs them.
                        AGService.Log(AGHelper.this.context, aMessage.arg1, (String) aMessage.obj);
                    }
                    break;
                }
                // Any unknown what code is ignored.
                default:
                    break;
            }
        }
    };

    public boolean isLoginDialogCancel = false;
    /**
     * The standby and connected lists are replaced whole from JSON extras on each
     * AG_UPDATE_DEVICE_LIST and are null until the first one arrives. mStandbyListMutex guards
     * both lists.
     */
    public ArrayList<GsonBean> mStandbyList = null;
    public ArrayList<GsonBean> mConnectedList = null;
    /**
     * searchFilter reads this token. Null or empty means every standby device is kept.
     */
    public String mSearchToken = null;
    /**
     * searchFilter clears this list and refills it in place, so existing references to it stay
     * valid across updates.
     */
    public ArrayList<GsonBean> mFilteredList = new ArrayList<>();
    public Object mStandbyListMutex = new Object();
    /**
     * Replaced from AG_SAVE_BOOKMARK_LIST and written to preferences by saveBookmarkList, in both
     * places under mBookmarkedListMutex.
     */
    public ArrayList<GsonBean> mBookmarkedList = null;
    public Object mBookmarkedListMutex = new Object();

    /**
     * The three current-device fields are set together on a CONNECTED state report when none is
     * current. They are cleared together on connection failure, disconnect, offline or standby for
     * the same UID, always under mCurrentDevMutex.
     */
    public GsonBean mCurrentDev = null;
    public String mCurrentDevUID = null;
    public String mCurrentDevName = null;
    public Object mCurrentDevMutex = new Object();

    /**
     * Set from AG_SET_PIN_CODE_CONFIG. The name falls back to the UID when the device is in
     * neither list.
     */
    public String mPinCodeDevUID = null;
    public String mPinCodeDevName = null;
    public Object mPinCodeDevUIDMutex = new Object();

    /**
     * Cleared when a device reaches CONNECTED, when a connection fails and when the client reports
     * it is connected.
     */
    public boolean mConnecting = false;

    public int mControlPanelBackgroundIndex = -1;

    /**
     * These three fields hold the latest screen-capture consent, and resultCode 0 with null data
     * means there is none. onActivityResult stores the reply, and AGService and SourceEngine are
     * given it from there.
     */
    public int projectionRequestCode = 0;
    public int resultCode = 0;
    public Intent resultData = null;

    public int mLoginErrorCode = ErrorCode.Success;

    public static final char[] hexDigits =
            "0123456789ABCDEF".toCharArray();

    /**
     * Writes two upper-case hex digits per byte, high nibble first. Masking with 0xFF turns a
     * negative byte into 0–255 before the shift. For example, byte -85 becomes 171; 171 >>> 4 = 10
     * gives 'A' and 171 & 0x0F = 11 gives 'B', so {-85, 1} gives "AB01". An empty array gives an
     * empty string.
     */
    public static String BytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            hexChars[i * 2] = hexDigits[v >>> 4];
            hexChars[i * 2 + 1] = hexDigits[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Returns Invalid for a null activity. A second call while an instance exists returns Success
     * and keeps the first instance with its original activity. The constructor runs inside the
     * lock, so receiver registration and AGService.Open finish before another thread can see the
     * instance.
     */
    public static int CreateSharedInstance(Activity aActivity) {
        if (aActivity == null)
            return ErrorCode.Invalid;

        synchronized (AGHelper.sharedInstanceLock) {
            if (AGHelper.sharedInstance != null)
                return ErrorCode.Success;

            AGHelper.sharedInstance = new AGHelper(aActivity);
        }

        return ErrorCode.Success;
    }

    /**
     * Calls release() before dropping the reference, so the receiver is unregistered and queued
     * handler messages turn into no-ops. A second call does nothing.
     */
    public static void ReleaseSharedInstance() {
        synchronized (AGHelper.sharedInstanceLock) {
            if (AGHelper.sharedInstance != null) {
                AGHelper.sharedInstance.release();
                AGHelper.sharedInstance = null;
            }
        }
    }

    public static AGHelper SharedInstance() {
        synchronized (AGHelper.sharedInstanceLock) {
            return AGHelper.sharedInstance;
        }
    }

    /**
     * The receiver is unregistered only while context is set, so calling release() twice has no
     * further effect. Messages already queued still arrive, but each case skips its AGService call
     * once context is null.
     */
    public void release() {
        if (context != null) {
            context.unregisterReceiver(this.receiver);
            context = null;
        }

        this.activity = null;
    }

    /**
     * Field initializers, including handler and receiver, run before this body, so receiver
     * already exists when it is registered below. The handler binds to the Looper of the thread
     * running this constructor.
     */
    public AGHelper(Activity aActivity) {
        super();

        this.activity = aActivity;
        // Registration, preferences and broadcasts all use the application context, so they do not
        // depend on the activity staying alive.
        context = aActivity.getApplicationContext();

        {
            // Each action added here has a branch in receiver.onReceive. An action left out of the
            // filter would never reach the receiver.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("BROADCAST_ACTION_AGSERVICE_OPENED");
            intentFilter.addAction("BROADCAST_ACTION_AGSERVICE_CLOSED");

            intentFilter.addAction("AG_SAVE_BOOKMARK_LIST");
            intentFilter.addAction("AG_UPDATE_DEVICE_LIST");
            intentFilter.addAction("AG_BOOKMARK");
            intentFilter.addAction("AG_UNBOOKMARK");
            intentFilter.addAction("AG_ENABLE_REMOTE_VIEW");
            intentFilter.addAction("AG_DISABLE_REMOTE_VIEW");
            intentFilter.addAction("AG_SET_STATE");
            intentFilter.addAction("AG_SET_STREAM_LAYOUT");
            intentFilter.addAction("AG_CLIENT_CONNECTION_FAILED");
            intentFilter.addAction("AG_CLIENT_CONNECTED");
            intentFilter.addAction("AG_CLIENT_DISCONNECTED");
            intentFilter.addAction("AG_CLIENT_SET_CAPABILITIES");
            intentFilter.addAction("AG_SET_PIN_CODE_CONFIG");
            intentFilter.addAction("AG_CLIENT_LOGIN_FAILED");
            intentFilter.addAction("AG_CLIENT_LOGGED_IN");
            intentFilter.addAction("AG_CLIENT_OPEN_STREAM_FAILED");
            intentFilter.addAction("AG_CLIENT_STREAM_OPENED");
            intentFilter.addAction("AG_CLIENT_REMOTE_VIEW_STREAM_OPENED");
            intentFilter.addAction("AG_CLIENT_STREAM_WILL_BE_CLOSED");
            intentFilter.addAction("AG_CLIENT_STREAM_CLOSED");
            intentFilter.addAction("AG_CLIENT_START_STREAM_FAILED");
            intentFilter.addAction("AG_CLIENT_STREAM_STARTED");
            intentFilter.addAction("AG_CLIENT_STREAM_STOPPED");
            intentFilter.addAction("AG_CLIENT_STREAM_PAUSED");
            intentFilter.addAction("AG_CLIENT_RESUME_STREAM_FAILED");
            intentFilter.addAction("AG_CLIENT_STREAM_RESUMED");
            intentFilter.addAction("AG_CLIENT_KICK_OUT");
            intentFilter.addAction("AG_CLIENT_ERROR");
            intentFilter.addAction("AG_CLIENT_REMOTE_VIEW_ENABLED");
            intentFilter.addAction("AG_ONE_TO_MANY_MAXIMUM_ERROR");
            intentFilter.addAction("AG_CLIENT_REMOTE_VIEW_VIDEO_SIZE");

            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent by this app. From Android 13
            // ContextCompat passes the flag on; older releases take no flag, so it guards the
            // receiver with the app's own signature permission there.
            ContextCompat.registerReceiver(context, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        // On devices that report this system feature, the helper only logs a warning and otherwise
        // behaves the same.
        PackageManager pm = aActivity.getPackageManager();
        if (pm.hasSystemFeature("org.chromium.arc.device_management")) {
            Log.w("AGHelper", "CHROMEBOOK");
        }

        {
            // The receiver is registered before this call, so a BROADCAST_ACTION_AGSERVICE_OPENED
            // reply finds it in place and triggers loadBookmarkList. The Intent passed has no
            // action or extras.
            Intent bindIntent = new Intent();
            AGService.Open(context, bindIntent);
        }
    }

    /**
     * All three conditions must hold: the stored request code equals REQUEST_CODE, the result code
     * is non-zero, and the data is non-null. After a granted capture, resultCode is RESULT_OK
     * (-1), so this returns true. After a cancel, onActivityResult resets it to 0 and this returns
     * false.
     */
    public boolean isPermissionGranted() {
        if ((projectionRequestCode != REQUEST_CODE)
                || (resultCode == 0)
                || (resultData == null))
            return false;
        else
            return true;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Intent getResultData() {
        return resultData;
    }

    /**
     * When a consent is already stored, no prompt is shown. The helper broadcasts
     * AGHELPER_PERMISSION_GRANTED again so listeners continue as they would after a fresh grant.
     * Otherwise it starts the capture prompt, and the answer comes later through onActivityResult.
     */
    public void requestMediaProjectionPermission(Activity aActivity) {
        if ((resultCode == 0) || (resultData == null)) {
            startActivityForResult(aActivity);
            Log.i("AGHelper", "requestProjection_01");
        } else {
            if (context != null) {
                Intent intent = new Intent();
                intent.setAction("AGHELPER_PERMISSION_GRANTED");

                context.sendBroadcast(intent);
            }
            Log.i("AGHelper", "requestProjection_02");
        }
    }

    public void startActivityForResult(Activity aActivity) {
        Log.i("AGHelper", "startActivityForResult: " + REQUEST_CODE);
        // The code is set before the launch so onActivityResult can recognise the reply. Clearing
        // the stored result first means a cancelled or failed prompt leaves no old consent behind.
        projectionRequestCode = REQUEST_CODE;

        resultCode = 0;
        resultData = null;

        // The audio permission prompt is requested before the capture prompt is launched.
        requestRecordAudioPermission(aActivity);

        MediaProjectionManager projectionManager = (MediaProjectionManager) aActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // From Android 14 on, the capture intent is built with a config for the default display;
        // older releases use the plain intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            aActivity.startActivityForResult(projectionManager.createScreenCaptureIntent(
                    MediaProjectionConfig.createConfigForDefaultDisplay()), projectionRequestCode);
        } else {
            aActivity.startActivityForResult(projectionManager.createScreenCaptureIntent(), projectionRequestCode);
        }
    }

    public void requestRecordAudioPermission(Activity aActivity) {

        // Returns early when RECORD_AUDIO is already held, so CAPTURE_AUDIO_OUTPUT and
        // POST_NOTIFICATIONS are not requested in that case either.
        if (hasRecordAudioPermission(aActivity)) {
            Log.i("AGHelper", "Manifest.permission.RECORD_AUDIO: PERMISSION GRANTED");
            return;
        }

        // The third slot is only filled on Android 13 and later
        String[] permissions = new String[3];
        permissions[0] = Manifest.permission.RECORD_AUDIO;
        permissions[1] = Manifest.permission.CAPTURE_AUDIO_OUTPUT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions[2] = Manifest.permission.POST_NOTIFICATIONS;
        }
        // The reply arrives in onRequestPermissionsResult with RECORD_AUDIO_REQUEST_CODE.
        aActivity.requestPermissions(permissions, RECORD_AUDIO_REQUEST_CODE);
    }

    /**
     * Returns the flag written by saveAudioPermission, or false if it was never written. It reads
     * context directly, so the helper must not have been released.
     */
    public boolean isAudioPermissionGranted() {

        appStatusPreferences = context.getSharedPreferences("appStatus", Context.MODE_PRIVATE);
        return appStatusPreferences.getBoolean("audio_permission_granted", false);
    }

    /**
     * apply() updates the in-memory value at once, so isAudioPermissionGranted sees it
     * immediately, and writes to disk in the background.
     */
    public void saveAudioPermission(boolean granted) {

        appStatusPreferences = context.getSharedPreferences("appStatus", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = appStatusPreferences.edit();
        editor.putBoolean("audio_permission_granted", granted);
        editor.apply();
    }

    /**
     * onRequestPermissionsResult only checks RECORD_AUDIO_REQUEST_CODE, so the reply to this
     * request code is only logged there.
     */
    public void requestReadWriteExternalStoragePermission(Activity aActivity) {
        aActivity.requestPermissions(
                new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, READ_WRITE_EXTERNAL_STORAGE_REQUEST_CODE
        );
    }

    public boolean hasRecordAudioPermission(Activity aActivity) {
        return aActivity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Below Android 13 notifications need no runtime permission, so the answer there is true.
     */
    public boolean hasNotificationPermission(Activity aActivity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            return true;

        return aActivity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true only when requestCode equals the stored projection request code, which tells
     * the caller the reply was consumed. Any other request returns false and changes nothing. A
     * matching reply is stored and then handled by one of three branches: OK, CANCELED, or any
     * other code.
     */
    public boolean onActivityResult(
            final Activity aActivity, int requestCode, int resultCode, Intent data)
    {
        Log.i("AGHelper", "onActivityResult: " + requestCode + " " + resultCode + " " + data);

        // This check only adds a log line on devices that report the feature.
        PackageManager pm = aActivity.getApplicationContext().getPackageManager();
        if (pm.hasSystemFeature("org.chromium.arc.device_management")) {
            Log.i("AGHelper", "Permission is required to share the screen =" + data);
        }

        if (requestCode == projectionRequestCode) {
            // The raw reply is stored before the branches run; both non-OK branches then reset it
            // to 0 and null.
            this.resultCode = resultCode;
            this.resultData = data;

            if (this.resultCode == Activity.RESULT_OK) {

                Log.i("AGHelper", "onActivityResult: OK");

                {
                    // The service receives the consent before the granted broadcast goes out.
                    AGService.SetPermissionData(
                            AGHelper.getContext(AGHelper.this),
                            this.resultCode,
                            this.resultData);
                }

                if (context != null) {
                    Intent intent = new Intent();
                    intent.setAction("AGHELPER_PERMISSION_GRANTED");

                    context.sendBroadcast(intent);
                }

                // Android takes one permission request at a time and drops a second one, so the
                // storage request waits while record-audio still has to be asked.
                if (hasRecordAudioPermission(aActivity)) {
                    requestReadWriteExternalStoragePermission(aActivity);
                }
                requestRecordAudioPermission(aActivity);

                // The foreground service starts before init hands over the consent. init reads the
                // values back through SharedInstance(), so this step relies on this helper being
                // the shared instance.
                SourceEngine.SharedInstance().startForegroundService();
                SourceEngine.SharedInstance().init(
                        SharedInstance().getResultCode(),
                        SharedInstance().getResultData());

                // Post UnlockEvent
                BaseEvent unlockEvent = new BaseEvent(mCurrentDevUID);
                unlockEvent.setClientRequest(true);
                BusUtils.post("UnlockEvent", unlockEvent);
            } else if (this.resultCode == Activity.RESULT_CANCELED) {
                Log.i("AGHelper", "onActivityResult: CANCEL");

                // Resetting before SetPermissionData means the service receives a cleared consent
                // (0, null) rather than the cancel code.
                this.resultCode = 0;
                this.resultData = null;

                // DISCONNECT
                synchronized (mCurrentDevMutex) {
                    // If a device is current when the prompt is cancelled, this starts the
                    // progress bar, marks the control panel as disconnecting and queues a
                    // disconnect. With no current device, only the cleared consent and the
                    // ungranted broadcast follow.
                    if (mCurrentDevUID != null) {

                        // Start progress bar
                        ListActivity.progressBar.startProgressBar(activity);

                        // Set ControlPanel status as disconnecting
                        ListActivity.mControlPanel.setState(AGCommon.BOP_DEVICE_STATE_DISCONNECTING);

                        disconnect(mCurrentDevUID);

                    }
                }

                {
                    AGService.SetPermissionData(
                            AGHelper.getContext(AGHelper.this),
                            this.resultCode,
                            this.resultData);
                }
                if (context != null) {
                    Intent intent = new Intent();
                    intent.setAction("AGHELPER_PERMISSION_UNGRANTED");

                    context.sendBroadcast(intent);
                }
            } else {
                // Any other result code is handled like a cancel, except that the progress bar and
                // control panel are not touched.
                Log.e("AGHelper", "onActivityResult: " + requestCode + " " + resultCode);

                this.resultCode = 0;
                this.resultData = null;

                synchronized (mCurrentDevMutex) {
                    if (mCurrentDevUID != null) {
                        disconnect(mCurrentDevUID);
                    }
                }

                {
                    AGService.SetPermissionData(
                            AGHelper.getContext(AGHelper.this),
                            this.resultCode,
                            this.resultData);
                }

                if (context != null) {
                    Intent intent = new Intent();
                    intent.setAction("AGHELPER_PERMISSION_UNGRANTED");

                    context.sendBroadcast(intent);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Walks permissions and grantResults by index, so both arrays must have the same length. Only
     * POST_NOTIFICATIONS and RECORD_AUDIO entries trigger any action; CAPTURE_AUDIO_OUTPUT and
     * replies to other request codes are only logged. It returns false for every input.
     */
    public boolean onRequestPermissionsResult(
            Activity aActivity, int requestCode, String[] permissions, int[] grantResults)
    {
        Log.i("AGHelper",
                "onRequestPermissionsResult: " + requestCode + " " +  Arrays.toString(permissions) + " " + Arrays.toString(grantResults));
        if (requestCode == RECORD_AUDIO_REQUEST_CODE) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                if (Manifest.permission.POST_NOTIFICATIONS.equals(permission)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.i("AGHelper", "POST_NOTIFICATIONS permission granted");
                        // When notifications are granted, SourceEngine is told to refresh its
                        // notification.
                        SourceEngine.SharedInstance().updateNotification();
                    } else {
                        Log.i("AGHelper", "POST_NOTIFICATIONS permission denied");
                    }
                }
                if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.i("AGHelper", "RECORD_AUDIO permission granted");
                        // The outcome is saved for isAudioPermissionGranted and announced on the
                        // BusUtils bus as AudioGrantedEvent or AudioDeniedEvent.
                        saveAudioPermission(true);
                        BusUtils.post("AudioGrantedEvent");
                    } else {
                        Log.i("AGHelper", "RECORD_AUDIO permission denied");
                        saveAudioPermission(false);
                        BusUtils.post("AudioDeniedEvent");
                    }
                }
            }
        }
        return false;
    }

    /**
     * Each branch reads the extras of one AG_ action and updates local state where needed. It then
     * rebroadcasts an AGHELPER_ action, mostly with the same extras, through the application
     * context. Actions outside the constructor's filter are not delivered here.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            Log.i("AGHelper", "BROADCAST RECEIVE: " + aIntent.getAction());

            if (aIntent.getAction().equals("BROADCAST_ACTION_AGSERVICE_OPENED")) {
                Log.i("AGHelper", "AG SERVICE OPENED.");
                onAgServiceOpened(AGHelper.this);
            } else if (aIntent.getAction().equals("BROADCAST_ACTION_AGSERVICE_CLOSED")) {
                Log.i("AGHelper", "AG SERVICE CLOSED.");
                onAgServiceClosed(AGHelper.this);
            } else if (aIntent.getAction().equals("AG_SAVE_BOOKMARK_LIST")) {
                Log.i("AGHelper", "SAVE BOOKMARK LIST");
                synchronized (mBookmarkedListMutex) {
                    // GsonParsing turns the BOOKMARKED_LIST JSON extra into the list.
                    // saveBookmarkList takes the same lock again, which is allowed because Java
                    // monitors are re-entrant.
                    mBookmarkedList = GsonBean.GsonParsing(aIntent.getStringExtra("BOOKMARKED_LIST"));
                    saveBookmarkList(AGHelper.this);
                }

                Intent intent = new Intent();
                intent.setAction("AGHELPER_SAVE_BOOKMARK_LIST");

                // The rebroadcast goes out after the bookmark lock is released.
                getContext(AGHelper.this).sendBroadcast(intent);
            } else if (aIntent.getAction().equals("AG_UPDATE_DEVICE_LIST")) {
                synchronized (mStandbyListMutex) {
                    // Both lists are replaced and the filtered list is rebuilt under one lock, so
                    // getDevByUID never sees a standby list from one update paired with a
                    // connected list from another.
                    mStandbyList = GsonBean.GsonParsing(aIntent.getStringExtra("STANDBY_LIST"));
                    mConnectedList = GsonBean.GsonParsing(aIntent.getStringExtra("CONNECTED_LIST"));
                    searchFilter();

                    Intent intent = new Intent();
                    intent.setAction("AGHELPER_UPDATE_DEVICE_LIST");

                    // Unlike the bookmark branch, this broadcast is sent while mStandbyListMutex
                    // is still held.
                    getContext(AGHelper.this).sendBroadcast(intent);
                }
            } else if (aIntent.getAction().equals("AG_BOOKMARK")) {
                String uid = aIntent.getStringExtra("UID");
                Log.i("AGHelper", "BOOKMARK: " + uid);

                synchronized (mCurrentDevMutex) {
                    // UIDs are compared ignoring case. The flag changes only when the UID belongs
                    // to the current device, and the broadcast goes out either way; the other flag
                    // branches below follow the same pattern.
                    if ((mCurrentDev != null) && (mCurrentDev.getUID().compareToIgnoreCase(uid) == 0)) {
                        mCurrentDev.setBookmarked(true);
                    }
                }

                Intent intent = new Intent();
                intent.setAction("AGHELPER_BOOKMARK");
                intent.putExtra("UID", uid);

                getContext(AGHelper.this).sendBroadcast(intent);
            } else if (aIntent.getAction().equals("AG_UNBOOKMARK")) {
                String uid = aIntent.getStringExtra("UID");
                Log.i("AGHelper", "UNBOOKMARK: " + uid);

                synchronized (mCurrentDevMutex) {
                    if ((mCurrentDev != null) && (mCurrentDev.getUID().compareToIgnoreCase(uid) == 0)) {
                        mCurrentDev.setBookmarked(false);
                    }
                }

                Intent intent = new Intent();
                intent.setAction("AGHELPER_UNBOOKMARK");
                intent.putExtra("UID", uid);

                getContext(AGHelper.this).sendBroadcast(intent);
            } else if (aIntent.getAction().equals("AG_ENABLE_REMOTE_VIEW")) {
                String uid = aIntent.getStringExtra("UID");
                Log.i("AGHelper", "ENABLE REMOTE VIEW: " + uid);

                synchronized (mCurrentDevMutex) {
                    if ((mCurrentDev != null) && (mCurrentDev.getUID().compareToIgnoreCase(uid) == 0)) {
                        mCurrentDev.setRemoteViewEnabled(true);
                    }
                }

                Intent intent = new Intent();
                intent.setAction("AGHELPER_ENABLE_REMOTE_VIEW");
                intent.putExtra("UID", uid);

                getContext(AGHelper.this).sendBroadcast(intent);
            } else if (aIntent.getAction().equals("AG_DISABLE_REMOTE_VIEW")) {
                String uid = aIntent.getStringExtra("UID");
                Log.i("AGHelper", "DISABLE REMOTE VIEW: " + uid);

                synchronized (mCurrentDevMutex) {
                    if ((mCurrentDev != null) && (mCurrentDev.getUID().compareToIgnoreCase(uid) == 0)) {
                        mCurrentDev.setRemoteViewEnabled(false);
                    }
                }

                Intent intent = new Intent();
                intent.setAction("AGHELPER_DISABLE_REMOTE_VIEW");
                intent.putExtra("UID", uid);

                getContext(AGHelper.this).sendBroadcast(intent);
            } else if (aIntent.getAction().equals("AG_SET_STATE")) {
                String uid = aIntent.getStringExtra("UID");
                // Missing states read as -1 and are forwarded as -1.
                int oldState = aIntent.getIntExtra("OLD_STATE", -1);
                int newState = aIntent.getIntExtra("NEW_STATE", -1);
                Log.i("AGHelper", "SET STATE: " + uid + " " + oldState + " => " + newState);

                synchronized (mCurrentDevMutex) {
                    if ((mCurrentDev != null) && (mCurrentDev.getUID().compareToIgnoreCase(uid) == 0)) {
                        mCurrentDev.setState(newState);
                    }
                }

                // A CONNECTED report dismisses the progress bar. getDevByUID takes
                // mStandbyListMutex before mCurrentDevMutex is taken, so the two locks are not
                // held together here.
                if (newState == AGCommon.BOP_DEVICE_STATE_CONNECTED) {
                    GsonBean dev = SharedInstance().getDevByUID(uid);

                    // Stop progress bar
                    ListActivity.progressBar.dismissProgressBar();

                    synchronized (mCurrentDevMutex) {
                        // Only adopts the device when none is current, so an existing current
                        // device is never replaced by a later connected report. A device in
                        // neither list is not adopted.
                        if ((mCurrentDev == null) && (dev != null)) {
                            mCurrentDev = dev;
                            mCurrentDevUID = dev.getUID();
                            mCurrentDevName = dev.getName();
                        }
                        // mConnecting is cleared even when the reported device was not adopted.
                        mConnecting = false;
                    }
                } else if ((newState == AGCommon.BOP_DEVICE_STATE_OFFLINE)
                        || (newState == AGCommon.BOP_DEVICE_STATE_STANDBY)) {

                    synchronized (mCurrentDevMutex) {
                        // OFFLINE or STANDBY for the current device clears all three
                        // current-device fields. A report for another UID leaves them as they are.
                        if ((mCurrentDev != null) && (mCurrentDev.getUID().compareToIgnoreCase(uid) == 0)) {
                            mCurrentDev = null;
                            mCurrentDevUID = null;
                            mCurrentDevName = null;
                        }
                    }
                }

                Intent intent = new Intent();
                intent.setAction("AGHELPER_SET_STATE");
                intent.putExtra("UID", uid);
                intent.putExtra("OLD_STATE", oldState);
                intent.putExtra("NEW_STATE", newState);

                getContext(AGHelper.this).sendBroadcast(intent);
            } else if (aIntent.getAction().equals("AG_SET_STREAM_LAYOUT")) {
                String uid = aIntent.getStringExtra("UID");
                // Missing extras become INVALID_STREAM_ID or -1. The layout is stored on the
                // current device only when its UID matches, and it is forwarded unchanged either
                // way.
                long streamId = aIntent.getLongExtra("STREAM_ID", AGCommon.INVALID_STREAM_ID);
                int position = aIntent.getIntExtra("POSITION", -1);
                int x = aIntent.getIntExtra("X", -1);
                int y = aIntent.getIntExtra("Y", -1);
                int width = aIntent.getIntExtra("WIDTH", -1);
                int height = aIntent.getIntExtra("HEIGHT", -1);
                int numOfProjectings = aIntent.getIntExtra("NUM_OF_PROJECTINGS", -1);
                Log.i("AGHelper", "SET STREAM LAYOUT: " + uid + " " + streamId + " " + position
                    + " (" + x + ", " + y + ") " + width + "x" + height + " " + numOfProjectings);

                synchronized (mCurrentDevMutex) {
                    if ((mCurrentDev != null) && (mCurrentDev.getUID().compareToIgnoreCase(uid) == 0)) {
                        mCurrentDev.setStreamLayout(
                                streamId,
                                position,
                                x,
                                y,
                                width,
                                height,
                                numOfProjectings);
                    }
                }

                Intent intent = new Intent();
                intent.setAction("AGHELPER_SET_STREAM_LAYOUT");
                intent.putExtra("UID", uid);
                intent.putExtra("STREAM_ID", streamId);
                intent.putExtra("POSITION", position);
                intent.putExtra("X", x);
                intent.putExtra("Y", y);
                intent.putExtra("WIDTH", width);
                intent.putExtra("HEIGHT", height);
                intent.putExtra("NUM_OF_PROJECTINGS", numOfProjectings);

                getContext(AGHelper.this).sendBroadcast(intent);
            } else if (aIntent.getAction().equals("AG_CLIENT_CONNECTION_FAILED")) {
                String uid = aIntent.getStringExtra("UID");
                // The error code defaults to ErrorCode.Unknown when the extra is missing.
                int errorCode = aIntent.getIntExtra("ERROR_CODE", ErrorCode.Unknown);
                Log.e("AGHelper", "CLIENT CONNECTION FAILED: " + uid + " " + errorCode);

                synchronized (mCurrentDevMutex) {
                    // A failure for the current device drops it, and mConnecting is cleared
                    // whatever the UID.
                    if ((mCurrentDev != null) && (mCurrentDev.getUID().compareToIgnoreCase(uid) == 0)) {
                        mCurrentDev = null;
                        mCurrentDevUID = null;
                        mCurrentDevName = null;
                    }
                    mConnecting = false;
                }

                Intent intent = new Intent();
                intent.putExtra("UID", uid);
                intent.putExtra("ERROR_CODE", errorCode);
                intent.setAction("AGHELPER_CLIENT_CONNECTION_FAILED");

                getContext(AGHelper.this).sendBroadcast(intent);
            } else if (aIntent.getAction().equals("AG_CLIENT_CONNECTED")) {
                String uid = aIntent.getStringExtra("UID");
                Log.i("AGHelper", "CLIENT CONNECTED: " + uid);

                synchronized (mCurrentDevMutex) {
                    // Only the connecting flag changes here; the current device is set by the
                    // CONNECTED state report instead.
                    mConnecting = false;
                }

                Intent intent = new Intent();
                intent.putExtra("UID", uid);
                intent.setAction("AGHELPER_CLIENT_CONNECTED");

                getContext(AGHelper.this).sendBroadcast(intent);
            } else if (aIntent.getAction().equals("AG_CLIENT_DISCONNECTED")) {
                String uid = aIntent.getStringExtra("UID");

                // Stop progress bar
                ListActivity.progressBar.dismissProgressBar();

                // The progress bar is dismissed for any UID, but the current device is cleared
                // only when the UID matches.
                Log.i("AGHelper", "CLIENT DISCONNECTED: " + uid);

                synchronized (mCurrentDevMutex) {
                    if ((mCurrentDev != null) && (mCurrentDev.getUID().compareToIgnoreCase(uid) == 0)) {
                        mCurrentDev = null;
                        mCurrentDevUID = null;
                        mCurrentDevName = null;
                    }
                }

                Intent intent = new Intent();
                intent.putExtra("UID", uid);
                intent.setAction("AGHELPER_CLIENT_DISCONNECTED");

                getContext(AGHelper.this).sendBroadcast(intent);
            } else if (aIntent.getAction().equals("AG_CLIENT_SET_CAPABILITIES")) {
                // This action carries its value under the key "0", and it is forwarded under the
                // same key.
                String uid = aIntent.getStringExtra("0");
                Log.i("AGHelper", "CLIENT_SET_CAPABILITIES: " + uid);

                Intent intent = new Intent();
                intent.putExtra("0", uid);
                intent.setAction("AGHELPER_CLIENT_SET_CAPABILITIES");

                getContext(AGHelper.this).sendBroadcast(intent);
            } else if (aIntent.getAction().equals("AG_SET_PIN_CODE_CONFIG")) {
                String uid = aIntent.getStringExtra("UID");
                int pinCodeType = aIntent.getIntExtra("PIN_CODE_TYPE", -1);
                int pinCodeLength = aIntent.getIntExtra("PIN_CODE_LENGTH", -1);
                Log.i("AGHelper", "SET PIN CODE CONFIG: " + uid + " " + pinCodeType + " " + pinCodeLength);

                // The lookup runs before mPinCodeDevUIDMutex is taken. A device in neither list
                // gets its UID as the display name.
                GsonBean dev = SharedInstance().getDevByUID(uid);
                synchronized (mPinCodeDevUIDMutex) {
                    mPinCodeDevUID = uid;
                    mPinCodeDevName = dev != null ? dev.getName() : uid;
                }

                Intent intent = new Intent();
                intent.setAction("AGHELPER_SET_PIN_CODE_CONFIG");
                intent.putExtra("UID", uid);
                intent.putExtra("PIN_CODE_TYPE", pinCodeType);
                intent.putExtra("PIN_CODE_LENGTH", pinCodeLength);

                getContext(AGHelper.this).sendBroadcast(intent);
            } else if (aIntent.getAction().equals("AG_CLIENT_LOGIN_FAILED")) {
                // Login failure and login success are relayed without changing any state here.
                String uid = aIntent.getStringExtra("UID");
                int errorCode = aIntent.getIntExtra("ERROR_CODE", ErrorCode.Unknown);
                Log.e("AGHelper", "LOGIN FAILED: " + uid + " " + errorCode);

                Intent intent = new Intent();
                intent.setAction("AGHELPER_CLIENT_LOGIN_FAILED");
                intent.putExtra("UID", uid);
                intent.putExtra("ERROR_CODE", errorCode);

                getContext(AGHelper.this).sendBroadcast(intent);
            } else if (aIntent.getAction().equals("AG_CLIENT_LOGGED_IN")) {
                String uid = aIntent.getStringExtra("UID");
                Log.i("AGHelper", "LOGGED IN: " + uid);

                Intent intent = new Intent();
                intent.setAction("AGHELPER_CLIENT_LOGGED_IN");
                intent.putExtra("UID", uid);

                getContext(AGHelper.this).sendBroadcast(intent);
            } else if (aIntent.getAction().equals("AG_CLIENT_OPEN_STREAM_FAILED")) {
                String uid = aIntent.getStringExtra("UID");
                long streamId = aIntent.getLongExtra("STREAM_ID", AGCommon.INVALID_STREAM_ID);
                int errorCode = aIntent.getIntExtra("ERROR_CODE", ErrorCode.Unknown);
                Log.e("AGHelper", "OPEN STREAM FAILED: " + uid + " " + streamId + " " + errorCode);

                Intent intent = new Intent();
                intent.setAction("AGHELPER_CLIENT_OPEN_STREAM_FAILED");
                intent.putExtra("UID", uid);
                intent.putExtra("STREAM_ID", streamId);
                intent.putExtra("ERROR_CODE", errorCode);

                getContext(AGHelper.this).sendBroadcast(intent);
            } else if (aIntent.getAction().equals("AG_CLIENT_STREAM_OPENED")) {
                String uid = aIntent.getStringExtra("UID");
                long streamId = aIntent.getLongExtra("STREAM_ID", AGCommon.INVALID_STREAM_ID);
                Log.i("AGHelper", "STREAM OPENED: " + uid + " " + streamId);

                Intent intent = new Intent();
                intent.putExtra("UID", uid);
                intent.putExtra("STREAM_ID", streamId);
                intent.setAction("AGHELPER_CLIENT_STREAM_OPENED");

                getContext(AGHelper.this).sendBroadcast(intent);
            } else if (aIntent.getAction().equals("AG_CLIENT_REMOTE_VIEW_STREAM_OPENED")) {
                String uid = aIntent.getStringExtra("UID");
                long streamId = aIntent.getLongExtra("STREAM_ID", AGCommon.INVALID_STREAM_ID);
                Log.i("AGHelper", "REMOTE VIEW OPENED, uid = " + uid + ", streamId = " + streamId);

                Intent intent = new Intent();
                intent.putExtra("UID", uid);
                intent.putExtra("STREAM_ID", streamId);
                intent.setAction("AGHELPER_CLIENT_REMOTE_VIEW_STREAM_OPENED");

                getContext(AGHelper.this).sendBroadcast(intent);
            } else if (aIntent.getAction().equals("AG_CLIENT_STREAM_WILL_BE_CLOSED")) {
                String uid = aIntent.getStringExtra("UID");
                long streamId = aIntent.getLongExtra("STREAM_ID", AGCommon.INVALID_STREAM_ID);
                Log.i("AGHelper", "STREAM WILL BE CLOSED: " + uid + " " + streamId);

                Intent intent = new Intent();
                intent.setAction("AGHELPER_CLIENT_STREAM_WILL_BE_CLOSED");
                intent.putExtra("UID", uid);
                intent.putExtra("STREAM_ID", streamId);

                getContext(AGHelper.this).sendBroadcast(intent);
            } else if (aIntent.getAction().equals("AG_CLIENT_STREAM_CLOSED")) {
                String uid = aIntent.getStringExtra("UID");
                long streamId = aIntent.getLongExtra("STREAM_ID", AGCommon.INVALID_STREAM_ID);
                Log.i("AGHelper", "STREAM CLOSED: " + uid + " " + streamId);

                Intent intent = new Intent();
                intent.putExtra("UID", uid);
                intent.putExtra("STREAM_ID", streamId);
                intent.setAction("AGHELPER_CLIENT_STREAM_CLOSED");

                getContext(AGHelper.this).sendBroadcast(intent);
            } else if (aIntent.getAction().equals("AG_CLIENT_START_STREAM_FAILED")) {
                String uid = aIntent.getStringExtra("UID");
                long streamId = aIntent.getLongExtra("STREAM_ID", AGCommon.INVALID_STREAM_ID);
                int errorCode = aIntent.getIntExtra("ERROR_CODE", ErrorCode.Unknown);
                Log.e("AGHelper", "START STREAM FAILED: " + uid + " " + streamId + " " + errorCode);

                // A NAME extra is added for listeners. It falls back to the UID when the device is
                // unknown; the kick-out and one-to-many branches do the same.
                GsonBean dev = AGHelper.this.getDevByUID(uid);
                String name = dev != null ? dev.getName() : uid;

                Intent intent = new Intent();
                intent.putExtra("UID", uid);
                intent.putExtra("NAME", name);
                intent.putExtra("STREAM_ID", streamId);
                intent.putExtra("ERROR_CODE", errorCode);
                intent.setAction("AGHELPER_CLIENT_START_STREAM_FAILED");

                getContext(AGHelper.this).sendBroadcast(intent);
            } else if (aIntent.getAction().equals("AG_CLIENT_STREAM_STARTED")) {
                String uid = aIntent.getStringExtra("UID");
                long streamId = aIntent.getLongExtra("STREAM_ID", AGCommon.INVALID_STREAM_ID);
                Log.i("AGHelper", "STREAM STARTED: " + uid + " " + streamId);

                Intent intent = new Intent();
                intent.setAction("AGHELPER_CLIENT_STREAM_STARTED");
                intent.putExtra("UID", uid);
                intent.putExtra("STREAM_ID", streamId);

                getContext(AGHelper.this).sendBroadcast(intent);
            } else if (aIntent.getAction().equals("AG_CLIENT_STREAM_STOPPED")) {
                String uid = aIntent.getStringExtra("UID");
                long streamId = aIntent.getLongExtra("STREAM_ID", AGCommon.INVALID_STREAM_ID);
                Log.i("AGHelper", "STREAM STOPPED: " + uid + " " + streamId);

                Intent intent = new Intent();
                intent.setAction("AGHELPER_CLIENT_STREAM_STOPPED");
                intent.putExtra("UID", uid);
                intent.putExtra("STREAM_ID", streamId);

                getContext(AGHelper.this).sendBroadcast(intent);
            } else if (aIntent.getAction().equals("AG_CLIENT_STREAM_PAUSED")) {
                String uid = aIntent.getStringExtra("UID");
                long streamId = aIntent.getLongExtra("STREAM_ID", AGCommon.INVALID_STREAM_ID);
                Log.i("AGHelper", "STREAM PAUSED: " + uid + " " + streamId);

                Intent intent = new Intent();
                intent.setAction("AGHELPER_CLIENT_STREAM_PAUSED");
                intent.putExtra("UID", uid);
                intent.putExtra("STREAM_ID", streamId);

                getContext(AGHelper.this).sendBroadcast(intent);
            } else if (aIntent.getAction().equals("AG_CLIENT_RESUME_STREAM_FAILED")) {
                String uid = aIntent.getStringExtra("UID");
                long streamId = aIntent.getLongExtra("STREAM_ID", AGCommon.INVALID_STREAM_ID);
                int errorCode = aIntent.getIntExtra("ERROR_CODE", ErrorCode.Unknown);
                Log.e("AGHelper", "RESUME STREAM FAILED: " + uid + " " + streamId + " " + errorCode);

                Intent intent = new Intent();
                intent.setAction("AGHELPER_CLIENT_RESUME_STREAM_FAILED");
                intent.putExtra("UID", uid);
                intent.putExtra("STREAM_ID", streamId);
                intent.putExtra("ERROR_CODE", errorCode);

                getContext(AGHelper.this).sendBroadcast(intent);
            } else if (aIntent.getAction().equals("AG_CLIENT_STREAM_RESUMED")) {
                String uid = aIntent.getStringExtra("UID");
                long streamId = aIntent.getLongExtra("STREAM_ID", AGCommon.INVALID_STREAM_ID);
                Log.i("AGHelper", "STREAM RESUMED: " + uid + " " + streamId);

                Intent intent = new Intent();
                intent.setAction("AGHELPER_CLIENT_STREAM_RESUMED");
                intent.putExtra("UID", uid);
                intent.putExtra("STREAM_ID", streamId);

                getContext(AGHelper.this).sendBroadcast(intent);
            } else if (aIntent.getAction().equals("AG_CLIENT_KICK_OUT")) {
                String uid = aIntent.getStringExtra("UID");
                int reason = aIntent.getIntExtra("REASON", ErrorCode.Unknown);
                Log.w("AGHelper", "KICK OUT: " + uid + " " + reason);

                GsonBean dev = AGHelper.this.getDevByUID(uid);
                String name = dev != null ? dev.getName() : uid;

                // A kick-out queues a disconnect for that UID before listeners are told.
                AGHelper.this.disconnect(uid);

                Intent intent = new Intent();
                intent.setAction("AGHELPER_CLIENT_KICK_OUT");
                intent.putExtra("UID", uid);
                intent.putExtra("NAME", name);
                intent.putExtra("REASON", reason);

                getContext(AGHelper.this).sendBroadcast(intent);
            } else if (aIntent.getAction().equals("AG_CLIENT_ERROR")) {
                String uid = aIntent.getStringExtra("UID");
                int errorCode = aIntent.getIntExtra("ERROR_CODE", ErrorCode.Unknown);
                Log.e("AGHelper", "CLIENT_ERROR: " + uid + " " + errorCode);

                Intent intent = new Intent();
                intent.setAction("AGHELPER_CLIENT_ERROR");
                intent.putExtra("UID", uid);
                intent.putExtra("ERROR_CODE", errorCode);

                getContext(AGHelper.this).sendBroadcast(intent);
            } else if (aIntent.getAction().equals("AG_CLIENT_REMOTE_VIEW_ENABLED")) {
                String uid = aIntent.getStringExtra("UID");
                String enabled = aIntent.getStringExtra("ENABLED");
                Log.i("AGHelper", "CLIENT_EREMOTE_VIEW_ENABLED: " + uid + " " + enabled);

                Intent intent = new Intent();
                intent.setAction("AGHELPER_CLIENT_REMOTE_VIEW_ENABLED");
                intent.putExtra("UID", uid);
                intent.putExtra("ENABLED", enabled);

                getContext(AGHelper.this).sendBroadcast(intent);
            } else if (aIntent.getAction().equals("AG_ONE_TO_MANY_MAXIMUM_ERROR")) {
                String uid = aIntent.getStringExtra("UID");
                Log.e("AGHelper", "ONE TO MANY MAXIMUM ERROR: " + uid);

                GsonBean dev = AGHelper.this.getDevByUID(uid);
                String name = dev != null ? dev.getName() : uid;

                Intent intent = new Intent();
                // The rebroadcast action drops the _ERROR suffix. searchEnter sends the same
                // AGHELPER_ONE_TO_MANY_MAXIMUM action.
                intent.setAction("AGHELPER_ONE_TO_MANY_MAXIMUM");
                intent.putExtra("UID", uid);
                intent.putExtra("NAME", name);

                getContext(AGHelper.this).sendBroadcast(intent);
            } else if (aIntent.getAction().equals("AG_CLIENT_REMOTE_VIEW_VIDEO_SIZE")) {
                // Width and height are read and forwarded as strings, not ints.
                String width = aIntent.getStringExtra("VIDEO_WIDTH");
                String height = aIntent.getStringExtra("VIDEO_HEIGHT");
                Log.i("AGHelper", "REMOTE_VIEW_VIDEO_SIZE_WIDTH/HEIGHT: " + width + " " + height);

                Intent intent = new Intent();
                intent.setAction("AGHELPER_CLIENT_REMOTE_VIEW_VIDEO_SIZE");
                intent.putExtra("VIDEO_WIDTH", width);
                intent.putExtra("VIDEO_HEIGHT", height);

                getContext(AGHelper.this).sendBroadcast(intent);
            }
        }
    };

    /**
     * Does nothing after release. Builds the JSON text by hand under mBookmarkedListMutex and
     * stores it in the default preferences under BOOKMARK_LIST, the key loadBookmarkList reads.
     */
    public static void saveBookmarkList(AGHelper aHelper) {
        if (aHelper.context != null) {
            synchronized (aHelper.mBookmarkedListMutex) {
                String json = "{\"FavoriteList\":[";
                
                // added counts the entries actually written, so the comma depends on output rather
                // than list index. A skipped first device therefore leaves no leading comma.
                int added = 0;
                if (aHelper.mBookmarkedList != null) {
                    for (GsonBean dev : aHelper.mBookmarkedList) {
                        String name = dev.getName();
                        String ip = dev.getIP();
                        String mac = dev.getMAC();

                        if ((name != null) && (name.length() > 0) &&
                                (ip != null) && (ip.length() > 0)) {
                            String buf = "{";
                            if (added > 0)
                                buf = ",{";

                            if ((mac != null) && (mac.length() > 0)) {
                                // JSONObject.quote wraps each value in quotes and escapes quotes
                                // and backslashes inside it, so names containing them still
                                // produce valid JSON.
                                buf += "\"Name\":" + JSONObject.quote(name) + ",\"IP\":"  + JSONObject.quote(ip) + ",\"MAC\":"  + JSONObject.quote(mac) + "}";
                            } else {
                                buf += "\"Name\":" + JSONObject.quote(name) + ",\"IP\":"  + JSONObject.quote(ip) + "}";
                            }
                            json += buf;

                            added++;
                        }
                    }
                }

                // A null or empty list gives {"FavoriteList":[]}, the same text loadBookmarkList
                // uses as its default.
                json += "]}";

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(aHelper.context).edit();
                editor.putString("BOOKMARK_LIST", json);
                // apply() writes to disk in the background.
                editor.apply();
            }
        }
    }

    /**
     * Returns null after release.
     */
    public static Context getContext(AGHelper aHelper) {
        return aHelper.context;
    }

    /**
     * Each time the service reports that it is open, the saved bookmarks are read from preferences
     * and queued for AGService.LoadBookmarkList.
     */
    public static void onAgServiceOpened(AGHelper aHelper) {
        aHelper.loadBookmarkList();
    }

    public static void onAgServiceClosed(AGHelper aHelper) {

    }

    /**
     * Queued as MESSAGE_AG_LOAD_BOOKMARK_LIST; the JSON reaches AGService.LoadBookmarkList unchanged.
     */
    public void loadBookmarkList(String aJson) {
        Message msg = Message.obtain(handler, AGCommon.MESSAGE_AG_LOAD_BOOKMARK_LIST, aJson);
        handler.sendMessage(msg);
    }

    /**
     * Does nothing after release.
     */
    public void loadBookmarkList() {
        if (context != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // With no saved list, the default empty FavoriteList is sent, so the service still
            // receives a JSON list.
            String json = preferences.getString("BOOKMARK_LIST", "{\"FavoriteList\":[]}");

            loadBookmarkList(json);
        }
    }

    /**
     * Queues the IP for AGService.AddManualDevice. searchEnter calls AGService.AddManualDevice
     * directly instead.
     */
    public void addManualDevice(String aIP) {
        Message msg = Message.obtain(handler, AGCommon.MESSAGE_AG_ADD_MANUAL_DEVICE, aIP);
        handler.sendMessage(msg);
    }

    /**
     * Like every command method here, this only queues a message. AGService.Connect runs later on
     * the handler's Looper and is skipped if the helper has been released by then.
     */
    public void connect(String aUid) {
        Log.d("AGHelper", "CONNECT " + aUid);

        Message msg = Message.obtain(handler, AGCommon.MESSAGE_AG_CONNECT, aUid);
        handler.sendMessage(msg);
    }

    /**
     * Also used by the kick-out branch and the consent-failure paths. When the message runs, the
     * handler also clears isLoginDialogCancel.
     */
    public void disconnect(String aUid) {
        Message msg = Message.obtain(handler, AGCommon.MESSAGE_AG_DISCONNECT, aUid);
        handler.sendMessage(msg);
    }

    public void bookmark(String aUid) {
        Message msg = Message.obtain(handler, AGCommon.MESSAGE_AG_BOOKMARK, aUid);
        handler.sendMessage(msg);
    }

    public void unbookmark(String aUid) {
        Message msg = Message.obtain(handler, AGCommon.MESSAGE_AG_UNBOOKMARK, aUid);
        handler.sendMessage(msg);
    }

    public void play(String aUid, int aPosition) {
        Bundle bundle = new Bundle();
        bundle.putString("UID", aUid);
        bundle.putInt("POSITION", aPosition);

        // The audio request goes through the activity held in ListActivity.mActivity before the
        // play message is queued. The request returns at once if RECORD_AUDIO is already held.
        requestRecordAudioPermission(ListActivity.mActivity);

        Message msg = Message.obtain(handler, AGCommon.MESSAGE_AG_PLAY, bundle);
        handler.sendMessage(msg);
    }

    public void stop(String aUid) {
        Bundle bundle = new Bundle();
        bundle.putString("UID", aUid);

        requestRecordAudioPermission(ListActivity.mActivity);

        // MESSAGE_AG_STOP reads obj as a String, so the UID itself is what gets queued.
        Message msg = Message.obtain(handler, AGCommon.MESSAGE_AG_STOP, aUid);
        handler.sendMessage(msg);
    }

    public void pause(String aUid) {
        Bundle bundle = new Bundle();
        bundle.putString("UID", aUid);

        requestRecordAudioPermission(ListActivity.mActivity);

        // As with stop, obj is the UID String that MESSAGE_AG_PAUSE reads.
        Message msg = Message.obtain(handler, AGCommon.MESSAGE_AG_PAUSE, aUid);
        handler.sendMessage(msg);
    }

    public void resume(String aUid, int aPosition) {
        Bundle bundle = new Bundle();
        bundle.putString("UID", aUid);
        bundle.putInt("POSITION", aPosition);

        // MESSAGE_AG_RESUME unpacks UID and POSITION from this Bundle. Unlike play, resume does
        // not request audio permission.
        Message msg = Message.obtain(handler, AGCommon.MESSAGE_AG_RESUME, bundle);
        handler.sendMessage(msg);
    }

    public void mute(String aUid) {
        Message msg = Message.obtain(handler, AGCommon.MESSAGE_AG_MUTE, aUid);
        handler.sendMessage(msg);
    }

    public void unmute(String aUid) {
        Message msg = Message.obtain(handler, AGCommon.MESSAGE_AG_UNMUTE, aUid);
        handler.sendMessage(msg);
    }

    public void autoLayout(String aUid) {
        Message msg = Message.obtain(handler, AGCommon.MESSAGE_AG_AUTOLAYOUT, aUid);
        handler.sendMessage(msg);
    }

    public void fullScreen(String aUid) {
        Message msg = Message.obtain(handler, AGCommon.MESSAGE_AG_FULLSCREEN, aUid);
        handler.sendMessage(msg);
    }

    /**
     * The Bundle keys must match the ones MESSAGE_AG_LOGIN reads.
     */
    public void logIn(String uid, String pinCode) {
        Bundle bundle = new Bundle();
        bundle.putString("UID", uid);
        bundle.putString("PIN_CODE", pinCode);

        Message msg = Message.obtain(handler, AGCommon.MESSAGE_AG_LOGIN, bundle);
        handler.sendMessage(msg);
    }
    public void logOut(String uid) {
        Message msg = Message.obtain(handler, AGCommon.MESSAGE_AG_LOGOUT, uid);
        handler.sendMessage(msg);
    }

    public void setLogPath(String aPath) {
        Message msg = Message.obtain(handler, AGCommon.MESSAGE_AG_SET_LOG_PATH, aPath);
        handler.sendMessage(msg);
    }

    public void setLogLevel(int aLevel) {
        // The level is packed into arg1 with a null obj, matching the MESSAGE_AG_SET_LOG_LEVEL
        // case.
        Message msg = Message.obtain(handler, AGCommon.MESSAGE_AG_SET_LOG_LEVEL, aLevel, 0, null);
        handler.sendMessage(msg);
    }

    public void logOp(int aOp) {
        // The op travels in arg1, and MESSAGE_AG_LOG_OP passes it on with empty text.
        Message msg = Message.obtain(handler, AGCommon.MESSAGE_AG_LOG_OP, aOp, 0, null);
        handler.sendMessage(msg);
    }

    public void logApi(String text) {
        Message msg = Message.obtain(handler, AGCommon.MESSAGE_AG_LOG_API, text);
        handler.sendMessage(msg);
    }

    public void logCallback(String text) {
        Message msg = Message.obtain(handler, AGCommon.MESSAGE_AG_LOG_CALLBACK, text);
        handler.sendMessage(msg);
    }

    public void log(int level, String text) {
        // The level goes in arg1 and the text in obj.
        Message msg = Message.obtain(handler, AGCommon.MESSAGE_AG_LOG, level, 0, text);
        handler.sendMessage(msg);
    }

    /**
     * Searches standby devices before connected ones and compares UIDs ignoring case. Returns null
     * when the UID is in neither list, or before an AG_UPDATE_DEVICE_LIST broadcast has set them.
     */
    public GsonBean getDevByUID(String aUid) {
        // Both loops run under mStandbyListMutex, so neither list can be replaced during the
        // search.
        synchronized (mStandbyListMutex) {
            if (mStandbyList != null) {
                for (GsonBean dev : mStandbyList) {
                    // aUid is the object compareToIgnoreCase is called on, so a null UID throws
                    // NullPointerException rather than returning null.
                    if (aUid.compareToIgnoreCase(dev.getUID()) == 0)
                        return dev;
                }
            }

            if (mConnectedList != null) {
                for (GsonBean dev : mConnectedList) {
                    if (aUid.compareToIgnoreCase(dev.getUID()) == 0)
                        return dev;
                }
            }
        }

        return null;
    }

    /**
     * Takes no lock itself; the receiver calls it while holding mStandbyListMutex. Only standby
     * devices are candidates, so connected devices never appear in mFilteredList. When
     * mStandbyList is null the list is left empty.
     */
    public void searchFilter() {
        mFilteredList.clear();

        if (mStandbyList != null) {
            if ((mSearchToken != null) && (mSearchToken.length() > 0)) {

                // The token, name and IP are all lowercased, so matching ignores case.
                String token = mSearchToken.toLowerCase();
                for (GsonBean dev : mStandbyList) {
                    String name = dev.getName().toLowerCase();
                    String ip = dev.getIP().toLowerCase();

                    Log.i("AGHelper", "Filter, name = " + name + ", ip = " + ip);

                    // ListAdapter.ViewHolder is handed the lowercased token here, and the empty
                    // string when there is no token.
                    ListAdapter.ViewHolder.attach(token);

                    // Add search result
                    if (name.startsWith(token)
                            || name.contains(token)
                            || name.endsWith(token)
                            || ip.startsWith(token)
                            || ip.endsWith(token)
                            || ip.contains(token)) {
                        // A device matches when the token appears anywhere in its name or IP. For
                        // example, "room" keeps "Meeting Room 2" and drops "Lobby", and "168.1"
                        // keeps IP 192.168.1.20.
                        mFilteredList.add(dev);
                    }
                }
            } else {
                ListAdapter.ViewHolder.attach("");

                // Fill with all devices
                mFilteredList.addAll(mStandbyList);
            }

            // Sort mFilteredList
            Collections.sort(mFilteredList, new Comparator<GsonBean>() {
                // Bookmarked devices sort ahead of the rest, and within each group names compare
                // ignoring case. For example, bookmarked "Zeta" comes before unbookmarked "alpha",
                // and "alpha" comes before unbookmarked "Beta".
                public int compare(GsonBean a, GsonBean b) {
                    if (a.getBookmarked() && !b.getBookmarked())
                        return -1;
                    else if (!a.getBookmarked() && b.getBookmarked())
                        return 1;

                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
        }
    }
    /**
     * Acts on a name or IP the user entered. Unlike searchFilter's substring match, it connects
     * only on an exact case-insensitive match, or treats a dotted IPv4 address as a manual device.
     * It calls AGService directly rather than queuing on the handler.
     */
    public void searchEnter(String aSearchToken) {
        synchronized (mCurrentDevMutex) {
            // With a device already current, no search happens. A token equal to its IP or name,
            // ignoring case, gives AGHELPER_ALREADY_CONNECTED, and any other token gives
            // AGHELPER_ONE_TO_MANY_MAXIMUM; both carry the token as UID and NAME.
            if (mCurrentDev != null) {
                Log.e("AGHelper", "ONE TO MANY MAXIMUM ERROR: " + aSearchToken);
                Log.e("AGHelper", "SearchEnter_01 = " + aSearchToken);

                String ip = mCurrentDev.getIP();
                String name = mCurrentDev.getName();

                Intent intent = new Intent();
                if ((ip.compareToIgnoreCase(aSearchToken) == 0)
                    || (name.compareToIgnoreCase(aSearchToken) == 0)) {
                    intent.setAction("AGHELPER_ALREADY_CONNECTED");
                } else {

                    intent.setAction("AGHELPER_ONE_TO_MANY_MAXIMUM");
                }
                intent.putExtra("UID", aSearchToken);
                intent.putExtra("NAME", aSearchToken);

                getContext(AGHelper.this).sendBroadcast(intent);
                return;
            }
        }

        // Before any device list has arrived, only an IPv4 address can connect; anything else
        // shows the not-exist dialog.
        if (mStandbyList == null) {
            Log.e("AGHelper", "SearchEnter_02 = " + aSearchToken);
            if(Pattern.compile(
                    "((2(5[0-5]|[0-4]\\d))|[0-1]?\\d{1,2})(\\.((2(5[0-5]|[0-4]\\d))|[0-1]?\\d{1,2})){3}")
                    .matcher(aSearchToken).matches()){
                // The address is first added as a manual device and then connected with the
                // address itself as the UID.
                AGService.AddManualDevice(context, aSearchToken);
                AGService.Connect(context, aSearchToken);
            }else{
                // show device not exist dialog
                showDeviceNotExistDialog(ListActivity.mActivity, aSearchToken);
            }

            return;
        }

        // A null or empty token does nothing when a device list is present.
        if ((aSearchToken != null) && (aSearchToken.length() > 0)) {
            Log.e("AGHelper", "SearchEnter_03 = " + aSearchToken);
            // Start progress bar
            ListActivity.progressBar.startProgressBar(activity);

            // The progress bar starts before matching. On the dialog path, the dialog's OK button
            // dismisses it again.
            String token = aSearchToken.toLowerCase();

            for (GsonBean dev : mStandbyList) {
                Log.e("AGHelper", "SearchEnter_03_01 = " + aSearchToken);
                String name = dev.getName().toLowerCase();
                String ip = dev.getIP().toLowerCase();

                // The first device in list order whose name, or failing that whose IP, equals the
                // token ignoring case is connected by its UID, and the method returns.
                if(token.equalsIgnoreCase(dev.getName())){
                    Log.e("AGHelper", "SearchEnter_03_02 = " + aSearchToken);
                    Log.i("AG", "SEARCH ENTER: BY NAME. TOKEN=" + aSearchToken + ", UID=" + dev.getUID());
                    AGService.Connect(context, dev.getUID());
                    return;
                }else if(token.equalsIgnoreCase(dev.getIP())){
                    Log.e("AGHelper", "SearchEnter_03_03 = " + aSearchToken);
                    Log.i("AG", "SEARCH ENTER: BY IP. TOKEN=" + aSearchToken + ", UID=" + dev.getUID());
                    AGService.Connect(context, dev.getUID());
                    return;
                }else {
                    Log.e("AGHelper", "SearchEnter_03_04 = " + aSearchToken);
                }
            }
            Log.e("AGHelper", "SearchEnter_03_05 = " + aSearchToken);
            // When nothing matches exactly, this falls back to the same IPv4 test used above.
            if(Pattern.compile(
                    "((2(5[0-5]|[0-4]\\d))|[0-1]?\\d{1,2})(\\.((2(5[0-5]|[0-4]\\d))|[0-1]?\\d{1,2})){3}")
                    .matcher(aSearchToken).matches()){
                AGService.AddManualDevice(context, aSearchToken);
                AGService.Connect(context, aSearchToken);
            }else{
                // show device not exist dialog
                showDeviceNotExistDialog(ListActivity.mActivity, aSearchToken);
            }
            Log.e("AGHelper", "SearchEnter_03_06 = " + aSearchToken);

        }
    }
    /**
     * Moderator mode overrides every state. Asking for the CONNECTED label also dismisses the
     * progress bar, so showing a connected row has that side effect. Unknown states give an empty
     * string.
     */
    public String getStateString(Context ctx, int aState) {
        if (StateViewModel.isModeratorMode) {
            return ctx.getString(R.string.state_moderator_mode);
        } else if (aState == AGCommon.BOP_DEVICE_STATE_PROJECTING) {
            return ctx.getResources().getString(R.string.state_playing);
        } else if (aState == AGCommon.BOP_DEVICE_STATE_PAUSED) {
            return ctx.getResources().getString(R.string.state_paused);
        } else if (aState == AGCommon.BOP_DEVICE_STATE_CONNECTED) {
            // Stop progress bar
            ListActivity.progressBar.dismissProgressBar();
            return ctx.getResources().getString(R.string.state_connected);
        } else if (aState == AGCommon.BOP_DEVICE_STATE_CONNECTING) {
            return ctx.getResources().getString(R.string.state_connecting);
        } else if (aState == AGCommon.BOP_DEVICE_STATE_DISCONNECTING) {
            return ctx.getResources().getString(R.string.state_disconnecting);
        } else if (aState == AGCommon.BOP_DEVICE_STATE_STANDBY) {
            return ctx.getResources().getString(R.string.state_standby);
        } else if (aState == AGCommon.BOP_DEVICE_STATE_OFFLINE) {
            return ctx.getResources().getString(R.string.state_offline);
        }

        return "";
    }

    /**
     * The show…Dialog methods differ only in message text and id. The text always comes from the
     * helper's application context, and ctx is used only when the dialog does not exist yet.
     */
    public void showClientError(Context ctx, String uid) {
        showErrorDialog(ctx,
                uid,
                context.getResources().getString(R.string.disconnect_unexpectedly),
                R.string.disconnect_unexpectedly);
    }

    public void showConnectFailedErrorDialog(Context ctx, String uid, int errorCode) {
        showErrorDialog(ctx,
                uid,
                context.getResources().getString(R.string.connect_to_device_failed),
                R.string.connect_to_device_failed);
    }

    /**
     * The kick_out string is formatted with the UID.
     */
    public void showKickOutErrorDialog(Context ctx, String uid) {
        showErrorDialog(ctx,
                uid,
                String.format(context.getResources().getString(R.string.kick_out), uid),
                R.string.kick_out);
    }

    public void showOne2ManyMaximumErrorDialog(Context ctx, String uid) {
        showErrorDialog(ctx,
                uid,
                context.getResources().getString(R.string.one2many_maximum_error),
                R.string.one2many_maximum_error);
    }

    public void showLoginTimeoutErrorDialog(Context ctx, String uid, int errorCode) {
        showErrorDialog(ctx,
                uid,
                context.getResources().getString(R.string.login_timeout),
                R.string.login_timeout);
    }

    public void showAlreadyConnectedErrorDialog(Context ctx, String uid) {
        showErrorDialog(ctx,
                uid,
                context.getResources().getString(R.string.already_connected_error),
                R.string.already_connected_error);
    }

    /**
     * device_not_exist takes the UID, or the entered token, as its format argument.
     */
    public void showDeviceNotExistDialog(Context ctx, String uid) {
        showErrorDialog(ctx,
                uid,
                context.getResources().getString(R.string.device_not_exist, uid),
                R.string.device_not_exist);

    }

    public void showMaximumProjectionReachedErrorDialog(Context ctx, String uid, int errorCode) {
        showErrorDialog(ctx,
                uid,
                context.getResources().getString(R.string.maximum_projection_reached),
                R.string.maximum_projection_reached);
    }

    public void showMediaProjectionPermission(Context ctx, String uid) {
        showErrorDialog(ctx,
                uid,
                context.getResources().getString(R.string.media_projection_permission),
                R.string.media_projection_permission);
    }

    public void showMaximumConnectionReachedErrorDialog(Context ctx, String uid, int errorCode) {
        showErrorDialog(ctx,
                uid,
                context.getResources().getString(R.string.maximum_connection_reached),
                R.string.maximum_connection_reached);
    }

    /**
     * Keeps a single Dialog: the first call creates it with its ctx, and later calls refill it and
     * show it again. Setting the icon and title reads activity, so the helper must not be
     * released.
     */
    public void showErrorDialog(Context ctx, final String uid, String text, int messageId) {
        if (errorDialog == null) {
            Log.w("AGHelper", "mShowErrorDialog is null");
            errorDialog = new Dialog(ctx, R.style.Dialog);
            errorDialog.setContentView(R.layout.dialog_error_code);
            errorDialog.setCanceledOnTouchOutside(false);
        }

        TextView titleTextView = errorDialog.findViewById(R.id.warning);
        ImageButton iconImageButton = errorDialog.findViewById(R.id.icon_warning);
        // The icon button is disabled, so it only displays an image.
        iconImageButton.setEnabled(false);

        // Warning
        if (messageId == R.string.already_connected_error
                || messageId == R.string.device_not_exist
                || messageId == R.string.kick_out
                || messageId == R.string.login_timeout
                || messageId == R.string.maximum_projection_reached
                || messageId == R.string.maximum_connection_reached
                || messageId == R.string.one2many_maximum_error) {
            // Message ids in neither list, such as media_projection_permission, set no icon or
            // title, so they keep whatever the layout or the previous dialog left there.
            iconImageButton.setBackground(activity.getDrawable(R.drawable.icon_warning));
            titleTextView.setText(activity.getString(R.string.warning));
        } else if (messageId == R.string.connect_to_device_failed || messageId == R.string.disconnect_unexpectedly) {
            // Error
            iconImageButton.setBackground(activity.getDrawable(R.drawable.icon_error));
            titleTextView.setText(activity.getString(R.string.error));
        }

        ((TextView) errorDialog.findViewById(R.id.errorText)).setText(text);
        TextView okTextView = errorDialog.findViewById(R.id.button_ok_back);

        // Each call replaces the click listener. OK closes the dialog and dismisses the progress
        // bar.
        okTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorDialog.dismiss();
                // Stop progress bar
                ListActivity.progressBar.dismissProgressBar();
            }
        });

        errorDialog.show();
    }
}
