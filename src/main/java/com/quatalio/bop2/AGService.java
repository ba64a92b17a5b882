/*
 * Runs an Android service that turns start-service intents into commands run one at a time on its
 * own background thread. Static helpers such as Connect or Play build an explicit intent with an
 * action string and extras, then call startService. onStartCommand matches the action, reads the
 * extras, and posts a Message carrying them in what, arg1 and obj to ServiceHandler, which calls
 * the matching method on AG.SharedInstance(). The handler field is shared between the main thread
 * and posting code and is guarded by lock; it is set in onCreate and cleared in onDestroy, after
 * which posts are dropped. onCreate also creates the SourceEngine instance, opens AG and registers
 * for bus events that start and stop that engine. onDestroy stops the engine, waits up to three
 * seconds, disconnects the current device and releases the engine.
 */
package com.quatalio.bop2;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import com.quatalio.bop2.event.StartSourceEvent;
import com.quatalio.bop2.event.WaitReturnEvent;
import com.blankj.utilcode.util.BusUtils;

/**
 * Started service that receives its commands only as intents. onBind returns null, so clients
 * cannot bind to it.
 */
public class AGService extends Service {
    public static final String TAG = AGService.class.getSimpleName();

    // ACTIONs
    public static final int ACTION_WHAT_OPEN                          = 1000;
    /**
     * Message.what codes, one per command. handleMessage switches on them, and a code with no case
     * falls to default and is ignored.
     */
    public static final int ACTION_WHAT_CLOSE                         = 1001;
    public static final int ACTION_WHAT_SET_PERMISSION_DATA           = 1002;
    public static final int ACTION_WHAT_BOOKMARK                      = 1003;
    public static final int ACTION_WHAT_UNBOOKMARK                    = 1004;
    public static final int ACTION_WHAT_ADD_MANUAL_DEVICE             = 1005;
    public static final int ACTION_WHAT_CONNECT                       = 1006;
    public static final int ACTION_WHAT_DISCONNECT                    = 1007;
    public static final int ACTION_WHAT_LOG_IN                        = 1008;
    public static final int ACTION_WHAT_LOG_OUT                       = 1009;
    public static final int ACTION_WHAT_PLAY                          = 1010;
    public static final int ACTION_WHAT_STOP                          = 1011;
    public static final int ACTION_WHAT_PAUSE                         = 1012;
    public static final int ACTION_WHAT_RESUME                        = 1013;
    public static final int ACTION_WHAT_MUTE                          = 1014;
    public static final int ACTION_WHAT_UNMUTE                        = 1015;
    public static final int ACTION_WHAT_AUTO_LAYOUT                   = 1016;
    public static final int ACTION_WHAT_FULL_SCREEN                   = 1017;
    public static final int ACTION_WHAT_LOAD_BOOKMARK_LIST            = 1018;
    public static final int ACTION_WHAT_SET_LOG_PATH                  = 1019;
    public static final int ACTION_WHAT_SET_LOG_LEVEL                 = 1020;
    public static final int ACTION_WHAT_LOG_OP                        = 1021;
    public static final int ACTION_WHAT_LOG_API                       = 1022;
    public static final int ACTION_WHAT_LOG_CALLBACK                  = 1023;
    public static final int ACTION_WHAT_LOG                           = 1024;
    public static final int ACTION_WHAT_REMOTEVIEW                    = 1025;

    /**
     * Extra keys shared by the static builders and onStartCommand. Their meaning depends on the
     * action: PARAM_VALUE holds a result code, layout position, log level, op or priority, and
     * PARAM_STRING holds an IP, pin code, path or log text.
     */
    public static final String ACTION_PARAM_INTENT = "PARAM_INTENT";
    public static final String ACTION_PARAM_STRING = "PARAM_STRING";
    public static final String ACTION_PARAM_VALUE  = "PARAM_VALUE";
    public static final String ACTION_PARAM_UID    = "PARAM_UID";

    /**
     * onStartCommand compares these with equalsIgnoreCase, so "connect" matches CONNECT. Matching
     * is by whole string, so LOG_OP, LOG_LOG and LOG_LOG_CALLBACK never match one another.
     */
    public static final String ACTION_OPEN                     = "OPEN";
    public static final String ACTION_CLOSE                    = "CLOSE";
    public static final String ACTION_SET_PERMISSION_DATA      = "SET_PERMISSION_DATA";
    public static final String ACTION_BOOKMARK                 = "BOOKMARK";
    public static final String ACTION_UNBOOKMARK               = "UNBOOKMARK";
    public static final String ACTION_ADD_MANUAL_DEVICE        = "ADD_MANUAL_DEVICE";
    public static final String ACTION_CONNECT                  = "CONNECT";
    public static final String ACTION_DISCONNECT               = "DISCONNECT";
    public static final String ACTION_LOG_IN                   = "LOG_IN";
    public static final String ACTION_LOG_OUT                  = "LOG_OUT";
    public static final String ACTION_PLAY                     = "PLAY";

    public static final String ACTION_STOP                     = "STOP";
    public static final String ACTION_PAUSE                    = "PAUSE";
    public static final String ACTION_RESUME                   = "RESUME";
    public static final String ACTION_MUTE                     = "MUTE";
    public static final String ACTION_UNMUTE                   = "UNMUTE";
    public static final String ACTION_AUTO_LAYOUT              = "AUTO_LAYOUT"; // AutoLayout
    public static final String ACTION_FULL_SCREEN              = "FULL_SCREEN"; // Full Screen Mode
    public static final String ACTION_LOAD_BOOKMARK_LIST       = "LOAD_BOOKMARK_LIST";
    public static final String ACTION_SET_LOG_PATH             = "SET_LOG_PATH";
    public static final String ACTION_SET_LOG_LEVEL            = "SET_LOG_LEVEL";
    public static final String ACTION_LOG_OP                   = "LOG_OP";
    public static final String ACTION_LOG_API                  = "LOG_API";
    public static final String ACTION_LOG_CALLBACK             = "LOG_LOG_CALLBACK";
    public static final String ACTION_LOG                      = "LOG_LOG";

    /**
     * Broadcast from the worker thread by the OPEN and CLOSE cases, with no extras.
     */
    public static final String BROADCAST_ACTION_AGSERVICE_OPENED = "BROADCAST_ACTION_AGSERVICE_OPENED";
    public static final String BROADCAST_ACTION_AGSERVICE_CLOSED = "BROADCAST_ACTION_AGSERVICE_CLOSED";

    /**
     * Inner, non-static class, so sendBroadcast resolves to the enclosing service. It runs on the
     * worker looper, so commands execute in the order they were posted, and a slow AG call delays
     * every later one.
     */
    public class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // Each case casts obj to the type its post method put there. A message posted with
            // another type throws ClassCastException on the worker thread.
            switch(msg.what) {
                case ACTION_WHAT_OPEN:
                    Log.d(TAG, "ACTION_WHAT_OPEN");
                    // Only the broadcast is sent here. Permission data reaches AG through the
                    // SET_PERMISSION_DATA case.
                    sendBroadcast(new Intent(BROADCAST_ACTION_AGSERVICE_OPENED));
                    break;
                case ACTION_WHAT_CLOSE:
                    Log.d(TAG, "ACTION_WHAT_CLOSE");
                    sendBroadcast(new Intent(BROADCAST_ACTION_AGSERVICE_CLOSED));
                    break;
                case ACTION_WHAT_SET_PERMISSION_DATA:
                    Log.d(TAG, "ACTION_WHAT_SET_PERMISSION_DATA: " + msg.arg1);

                    // Writes AG's fields directly. obj is null when SetPermissionData was given
                    // result code 0 or a null intent, because the extra is then left out and
                    // getParcelableExtra returns null. Example: SetPermissionData(ctx, 0, data)
                    // stores mResultCode 0 and mResultData null.
                    AG.SharedInstance().mResultCode = msg.arg1;
                    AG.SharedInstance().mResultData = (Intent)msg.obj;
                    break;
                // For the UID cases below, obj is the PARAM_UID extra. It is null if the sender
                // left that extra out, and the null is passed on to AG unchanged.
                case ACTION_WHAT_BOOKMARK:
                    Log.d(TAG, "ACTION_WHAT_BOOKMARK: " + msg.obj);

                    AG.SharedInstance().bookmark((String)msg.obj);
                    break;
                case ACTION_WHAT_UNBOOKMARK:
                    Log.d(TAG, "ACTION_WHAT_UNBOOKMARK: " + msg.obj);

                    AG.SharedInstance().unbookmark((String)msg.obj);
                    break;
                case ACTION_WHAT_ADD_MANUAL_DEVICE:
                    Log.d(TAG, "ACTION_WHAT_ADD_MANUAL_DEVICE: " + msg.obj);

                    AG.SharedInstance().addManualDevice((String)msg.obj);
                    break;
                case ACTION_WHAT_CONNECT:
                    Log.d(TAG, "ACTION_WHAT_CONNECT: " + msg.obj);

                    AG.SharedInstance().connect((String)msg.obj);
                    break;
                case ACTION_WHAT_DISCONNECT:
                    Log.d(TAG, "ACTION_WHAT_DISCONNECT: " + msg.obj);

                    AG.SharedInstance().disconnect((String)msg.obj);
                    break;
                case ACTION_WHAT_LOG_IN:
                    // obj must be the two-element array built by postLogIn, in the order {uid,
                    // pinCode}. Any other shape fails the cast or the index.
                    Log.d(TAG, "ACTION_WHAT_LOG_IN: " + ((String[])msg.obj)[0] + " " + ((String[])msg.obj)[1]);

                    AG.SharedInstance().logIn(((String[])msg.obj)[0], ((String[])msg.obj)[1]);
                    break;
                case ACTION_WHAT_LOG_OUT:
                    Log.d(TAG, "ACTION_WHAT_LOG_OUT: " + msg.obj);

                    AG.SharedInstance().logOut((String)msg.obj);
                    break;
                // arg1 is the layout position. When the intent had no PARAM_VALUE it is
                // AGCommon.BOP_STREAM_LAYOUT_POSITION_AUTO.
                case ACTION_WHAT_PLAY:
                    Log.d(TAG, "ACTION_WHAT_PLAY: " + msg.obj + " " + msg.arg1);

                    AG.SharedInstance().play((String)msg.obj, msg.arg1);
                    break;
                case ACTION_WHAT_STOP:
                    Log.d(TAG, "ACTION_WHAT_STOP: " + msg.obj);

                    AG.SharedInstance().stop((String)msg.obj);
                    break;
                case ACTION_WHAT_PAUSE:
                    Log.d(TAG, "ACTION_WHAT_PAUSE: " + msg.obj);

                    AG.SharedInstance().pause((String)msg.obj);
                    break;
                case ACTION_WHAT_RESUME:
                    Log.d(TAG, "ACTION_WHAT_RESUME: " + msg.obj + " " + msg.arg1);

                    AG.SharedInstance().resume((String)msg.obj, msg.arg1);
                    break;
                case ACTION_WHAT_MUTE:
                    Log.d(TAG, "ACTION_WHAT_MUTE: " + msg.obj);

                    AG.SharedInstance().mute((String)msg.obj);
                    break;
                case ACTION_WHAT_UNMUTE:
                    Log.d(TAG, "ACTION_WHAT_UNMUTE: " + msg.obj);

                    AG.SharedInstance().unmute((String)msg.obj);
                    break;
                case ACTION_WHAT_AUTO_LAYOUT:
                    Log.d(TAG, "ACTION_WHAT_AUTO_LAYOUT: " + msg.obj);

                    AG.SharedInstance().autoLayout((String)msg.obj);
                    break;
                case ACTION_WHAT_FULL_SCREEN:
                    Log.d(TAG, "ACTION_WHAT_FULL_SCREEN: " + msg.obj);

                    AG.SharedInstance().fullScreen((String)msg.obj);
                    break;
                case ACTION_WHAT_LOAD_BOOKMARK_LIST:
                    Log.d(TAG, "ACTION_WHAT_LOAD_BOOKMARK_LIST: " + msg.obj);

                    AG.SharedInstance().loadBookmarkList((String)msg.obj);
                    break;
                case ACTION_WHAT_SET_LOG_PATH:
                    Log.d(TAG, "ACTION_WHAT_SET_LOG_PATH: " + msg.obj);

                    AG.SharedInstance().setLogPath((String)msg.obj);
                    break;
                case ACTION_WHAT_SET_LOG_LEVEL:
                    // arg1 is the level. It falls back to Log.ERROR when the intent had no
                    // PARAM_VALUE.
                    Log.d(TAG, "ACTION_WHAT_SET_LOG_LEVEL: " + msg.arg1);

                    AG.SharedInstance().setLogLevel(msg.arg1);
                    break;
                case ACTION_WHAT_LOG_OP:
                    Log.d(TAG, "ACTION_WHAT_LOG_OP: " + msg.arg1);
                    // LogOp always sends a non-null string, so the one-argument overload runs only
                    // for a null argument posted directly or an intent without the string extra.
                    if(msg.obj != null) {
                        AG.SharedInstance().logOp(msg.arg1, (String)msg.obj);
                    } else {
                        AG.SharedInstance().logOp(msg.arg1);
                    }
                    break;
                case ACTION_WHAT_LOG_API:
                    Log.d(TAG, "ACTION_WHAT_LOG_API: " + msg.obj);

                    AG.SharedInstance().logApi((String)msg.obj);
                    break;
                case ACTION_WHAT_LOG_CALLBACK:
                    Log.d(TAG, "ACTION_WHAT_LOG_CALLBACK: " + msg.obj);

                    AG.SharedInstance().logCallback((String)msg.obj);
                    break;
                // arg1 is the priority, which defaults to Log.ASSERT in onStartCommand. obj is the
                // text and may be null.
                case ACTION_WHAT_LOG:
                    Log.d(TAG, "ACTION_WHAT_LOG: " + msg.arg1 + " " + msg.obj);

                    AG.SharedInstance().log(msg.arg1, (String)msg.obj);
                    break;
                // Codes without a case are dropped without a log line.
                default:
                    break;
            }
        }
    };

    /**
     * Created and started in onCreate, and quit and cleared in onDestroy. Its looper drives
     * handler.
     */
    public HandlerThread workerThread = null;
    /**
     * Written only under lock, in onCreate and onDestroy. Every post method reads it under the
     * same lock, so a post either reaches the live looper or is dropped once this is null.
     */
    public ServiceHandler handler = null;
    /**
     * Monitor guarding handler across the main thread and any caller of the public post methods.
     */
    public Object        lock = new Object();
    /**
     * Set by onTaskRemoved and read in onDestroy to decide whether to kill the process.
     */
    public boolean       taskRemoved = false;

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();

        // start() must come before getLooper(), because getLooper waits for the started thread to
        // prepare its looper and returns null for a thread that is not alive.
        workerThread = new HandlerThread("AGServiceHandlerThread", android.os.Process.THREAD_PRIORITY_FOREGROUND);
        workerThread.start();

        // Assigned under lock so posting code never sees a half-published handler.
        synchronized (lock) {
            handler = new ServiceHandler(workerThread.getLooper());
        }

        // SourceEngine is created before AG opens and before bus registration. The engine
        // therefore exists before onStartSourceEvent can be delivered.
        SourceEngine.CreateSharedInstance(this);
        AG.SharedInstance().open(getApplicationContext());

        // Enables delivery of the two @Bus methods below. BusUtils.unregister in onDestroy undoes
        // it.
        BusUtils.register(this);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();

        // The event carries a condition variable that onStopSourceEvent opens after stopping the
        // engine.
        WaitReturnEvent event = new WaitReturnEvent();
        // Closed before posting so the wait below ends only when the subscriber opens it or the
        // timeout passes.
        event.cv().close();
        BusUtils.post("StopSourceEvent", event);
        // Waits at most 3000 ms. The event's result is not read, and teardown continues whether or
        // not the stop was confirmed.
        event.cv().block(3000);

        // Disconnect is called directly on the destroying thread rather than posted, and only when
        // AG records a current device.
        Log.d(TAG, "DESTROY: DISCONNECT " + AG.SharedInstance().mCurrentDevUID);
        if(AG.SharedInstance().mCurrentDevUID != null) {
            AG.SharedInstance().disconnect(AG.SharedInstance().mCurrentDevUID);
        }
        // Released after the engine stop and the disconnect, so both still see the shared
        // instance.
        SourceEngine.ReleaseSharedInstance();

        if(workerThread != null) {
            // Ends the worker's looper once the commands already queued have run.
            workerThread.quitSafely();
            workerThread = null;
        }

        // From here on every post method drops its message. Commands already queued still run
        // under quitSafely.
        synchronized (lock) {
            handler = null;
        }

        Log.d(TAG, "DESTROY: END");

        // killProcess ends this process at once, so when the task was removed BusUtils.unregister
        // below is never reached.
        if(taskRemoved) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        BusUtils.unregister(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is non-null for these explicit starts. START_NOT_STICKY below keeps the
        // system from restarting the service with a null intent.
        String action = intent.getAction();
        // An intent without an action is only logged.
        if(action != null) {
            Log.d(TAG, "START COMMAND: " + action + " " + startId);
            if (action.equalsIgnoreCase(ACTION_OPEN)) {
                // Forwarded as obj, which the OPEN case does not read.
                Intent permissionData = intent.getParcelableExtra(ACTION_PARAM_INTENT);

                synchronized (lock) {
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(ACTION_WHAT_OPEN, permissionData));
                    }
                }
            } else if (action.equalsIgnoreCase(ACTION_CLOSE)) {
                synchronized (lock) {
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(ACTION_WHAT_CLOSE));
                    }
                }
            } else if(action.equalsIgnoreCase(ACTION_SET_PERMISSION_DATA)) {
                // Defaults to 0 when missing. SetPermissionData always puts it, so the default
                // applies only to intents built elsewhere.
                int resultCode = intent.getIntExtra(ACTION_PARAM_VALUE, 0);
                Intent permissionData = intent.getParcelableExtra(ACTION_PARAM_INTENT);

                // Goes through the instance method, which posts under lock like the other
                // commands.
                setPermissionData(resultCode, permissionData);
            } else if(action.equalsIgnoreCase(ACTION_BOOKMARK)) {
                // Bookmark a device with UID
                String strUID = intent.getStringExtra(ACTION_PARAM_UID);
                // Posts inline with the same null-checked, locked pattern the post methods use.
                synchronized (lock) {
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(ACTION_WHAT_BOOKMARK, strUID));
                    }
                }
            } else if(action.equalsIgnoreCase(ACTION_UNBOOKMARK)) {
                // Unbookmark a device with UID
                String strUID = intent.getStringExtra(ACTION_PARAM_UID);
                synchronized (lock) {
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(ACTION_WHAT_UNBOOKMARK, strUID));
                    }
                }
            } else if(action.equalsIgnoreCase(ACTION_ADD_MANUAL_DEVICE)) {
                // Add manual device
                String ip = intent.getStringExtra(ACTION_PARAM_STRING);

                postAddManualDevice(ip);
            } else if(action.equalsIgnoreCase(ACTION_CONNECT)) {
                // Connect to a device
                String strUID = intent.getStringExtra(ACTION_PARAM_UID);

                postConnect(strUID);
            } else if(action.equalsIgnoreCase(ACTION_DISCONNECT)) {
                // Disconnect from device
                String strUID = intent.getStringExtra(ACTION_PARAM_UID);

                postDisconnect(strUID);
            } else if(action.equalsIgnoreCase(ACTION_LOG_IN)) {
                // Log in to a device
                String strUID  = intent.getStringExtra(ACTION_PARAM_UID);
                String pinCode = intent.getStringExtra(ACTION_PARAM_STRING);

                postLogIn(strUID, pinCode);
            } else if(action.equalsIgnoreCase(ACTION_LOG_OUT)) {
                // Log out of a device
                String strUID = intent.getStringExtra(ACTION_PARAM_UID);

                postLogOut(strUID);
            } else if(action.equalsIgnoreCase(ACTION_PLAY)) {
                // UID of the target device. A null UID is posted as is.
                String strUID = intent.getStringExtra(ACTION_PARAM_UID);
                // A missing position becomes the auto layout. RESUME uses the same default.
                int position = intent.getIntExtra(ACTION_PARAM_VALUE, AGCommon.BOP_STREAM_LAYOUT_POSITION_AUTO);

                postPlay(strUID, position);
            } else if(action.equalsIgnoreCase(ACTION_STOP)) {
                // Post stop message
                String strUID = intent.getStringExtra(ACTION_PARAM_UID);

                postStop(strUID);
            } else if(action.equalsIgnoreCase(ACTION_PAUSE)) {
                // Post pause message
                String strUID = intent.getStringExtra(ACTION_PARAM_UID);

                postPause(strUID);
            } else if(action.equalsIgnoreCase(ACTION_RESUME)) {
                // Post resume message
                String strUID = intent.getStringExtra(ACTION_PARAM_UID);
                int position = intent.getIntExtra(ACTION_PARAM_VALUE, AGCommon.BOP_STREAM_LAYOUT_POSITION_AUTO);

                postResume(strUID, position);
            } else if(action.equalsIgnoreCase(ACTION_MUTE)) {
                // Post mute message
                String strUID = intent.getStringExtra(ACTION_PARAM_UID);

                postMute(strUID);
            } else if(action.equalsIgnoreCase(ACTION_UNMUTE)) {
                // Post unmute message
                String strUID = intent.getStringExtra(ACTION_PARAM_UID);

                postUnmute(strUID);
            } else if(action.equalsIgnoreCase(ACTION_AUTO_LAYOUT)) {
                String strUID = intent.getStringExtra(ACTION_PARAM_UID);

                postAutoLayout(strUID);
            } else if(action.equalsIgnoreCase(ACTION_FULL_SCREEN)) {
                String strUID = intent.getStringExtra(ACTION_PARAM_UID);

                postFullScreen(strUID);
            } else if(action.equalsIgnoreCase(ACTION_LOAD_BOOKMARK_LIST)) {
                String strArgs = intent.getStringExtra(ACTION_PARAM_STRING);

                postLoadBookmarkList(strArgs);
            } else if(action.equalsIgnoreCase(ACTION_SET_LOG_PATH)) {
                String strArgs = intent.getStringExtra(ACTION_PARAM_STRING);

                postSetLogPath(strArgs);
            } else if(action.equalsIgnoreCase(ACTION_SET_LOG_LEVEL)) {
                // A missing level becomes Log.ERROR, which is 6.
                int level = intent.getIntExtra(ACTION_PARAM_VALUE, Log.ERROR);

                postSetLogLevel(level);
            } else if(action.equalsIgnoreCase(ACTION_LOG_OP)) {
                // A missing op becomes -1.
                int op = intent.getIntExtra(ACTION_PARAM_VALUE, -1);
                String argument = intent.getStringExtra(ACTION_PARAM_STRING);

                postLogOp(op, argument);
            } else if(action.equalsIgnoreCase(ACTION_LOG_API)) {
                String api = intent.getStringExtra(ACTION_PARAM_STRING);

                postLogApi(api);
            } else if(action.equalsIgnoreCase(ACTION_LOG_CALLBACK)) {
                String strCallback = intent.getStringExtra(ACTION_PARAM_STRING);

                postLogCallback(strCallback);
            } else if(action.equalsIgnoreCase(ACTION_LOG)) {
                // A missing priority becomes Log.ASSERT, which is 7.
                int priority = intent.getIntExtra(ACTION_PARAM_VALUE, Log.ASSERT);
                String strLog = intent.getStringExtra(ACTION_PARAM_STRING);

                postLog(priority, strLog);
            }
        } else {
            Log.d(TAG, "START COMMAND: " + startId);
        }
        // Every call, matched or not, returns START_NOT_STICKY.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * startService creates the service on first use, so onCreate runs before this OPEN reaches
     * onStartCommand. The permission intent is attached only when non-null.
     */
    public static void Open(Context context, Intent permissionData) {
        Intent service = new Intent(context, AGService.class);
        service.setAction(ACTION_OPEN);
        if(permissionData != null) {
            service.putExtra(ACTION_PARAM_INTENT, permissionData);
        }

        context.startService(service);
    }

    /**
     * stopService does not pass this intent to onStartCommand, so the action string is not read.
     * The call leads to onDestroy, which performs the teardown.
     */
    public static void Close(Context context) {
        Intent service = new Intent(context, AGService.class);
        service.setAction(ACTION_CLOSE);

        context.stopService(service);
    }

    /**
     * The result code is always put. The intent is attached only when the code is non-zero and the
     * intent is non-null, so a zero code always reaches AG with null data.
     */
    public static void SetPermissionData(Context context, int resultCode, Intent permissionData) {
        Intent service = new Intent(context, AGService.class);
        service.setAction(ACTION_SET_PERMISSION_DATA);
        service.putExtra(ACTION_PARAM_VALUE, resultCode);
        if(resultCode != 0 && permissionData != null) {
            service.putExtra(ACTION_PARAM_INTENT, permissionData);
        }

        context.startService(service);

    }

    /**
     * resultCode travels in arg1, arg2 is 0 and the intent is obj, matching the
     * SET_PERMISSION_DATA case. Nothing is posted when the handler is already null.
     */
    public void setPermissionData(int resultCode, Intent permissionData) {
        synchronized (lock) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(ACTION_WHAT_SET_PERMISSION_DATA, resultCode, 0, permissionData));
            }
        }
    }

    /**
     * Like every builder here, this sends an explicit intent with startService. If the service is
     * not running, onCreate runs first and creates the handler, so the command is still queued.
     */
    public static void Bookmark(Context context, String uid) {
        Intent service = new Intent(context, AGService.class);
        service.setAction(ACTION_BOOKMARK);

        service.putExtra(ACTION_PARAM_UID, uid);

        context.startService(service);
    }

    public static void Unbookmark(Context context, String uid) {
        Intent service = new Intent(context, AGService.class);
        service.setAction(ACTION_UNBOOKMARK);

        service.putExtra(ACTION_PARAM_UID, uid);

        context.startService(service);
    }

    public static void AddManualDevice(Context context, String ip) {
        Intent service = new Intent(context, AGService.class);
        service.setAction(ACTION_ADD_MANUAL_DEVICE);

        service.putExtra(ACTION_PARAM_STRING, ip);

        context.startService(service);
    }

    public static void Connect(Context context, String uid) {
        Intent service = new Intent(context, AGService.class);
        service.setAction(ACTION_CONNECT);

        service.putExtra(ACTION_PARAM_UID, uid);

        context.startService(service);
    }

    public static void Disconnect(Context context, String uid) {
        Intent service = new Intent(context, AGService.class);
        service.setAction(ACTION_DISCONNECT);

        service.putExtra(ACTION_PARAM_UID, uid);

        context.startService(service);
    }

    /**
     * The UID goes in PARAM_UID and the pin code in PARAM_STRING. postLogIn later packs them into
     * a two-element array.
     */
    public static void LogIn(Context context, String strUID, String pinCode) {
        Intent service = new Intent(context, AGService.class);
        service.setAction(ACTION_LOG_IN);

        service.putExtra(ACTION_PARAM_UID, strUID);
        service.putExtra(ACTION_PARAM_STRING, pinCode);

        context.startService(service);
    }

    public static void LogOut(Context context, String strUID) {
        Intent service = new Intent(context, AGService.class);
        service.setAction(ACTION_LOG_OUT);

        service.putExtra(ACTION_PARAM_UID, strUID);

        context.startService(service);
    }

    /**
     * position is read back with getIntExtra, and onStartCommand defaults it to the auto layout
     * when absent.
     */
    public static void Play(Context context, String strUID, int position) {
        Intent service = new Intent(context, AGService.class);
        service.setAction(ACTION_PLAY);

        service.putExtra(ACTION_PARAM_UID, strUID);
        service.putExtra(ACTION_PARAM_VALUE, position);

        context.startService(service);
    }

    public static void Stop(Context context, String strUID) {
        Intent service = new Intent(context, AGService.class);
        service.setAction(ACTION_STOP);

        service.putExtra(ACTION_PARAM_UID, strUID);

        context.startService(service);
    }

    public static void Pause(Context context, String strUID) {
        Intent service = new Intent(context, AGService.class);
        service.setAction(ACTION_PAUSE);

        service.putExtra(ACTION_PARAM_UID, strUID);

        context.startService(service);
    }

    /**
     * Same extras layout as Play, and the same auto-layout default in onStartCommand.
     */
    public static void Resume(Context context, String strUID, int position) {
        Intent service = new Intent(context, AGService.class);
        service.setAction(ACTION_RESUME);

        service.putExtra(ACTION_PARAM_UID, strUID);
        service.putExtra(ACTION_PARAM_VALUE, position);

        context.startService(service);
    }

    public static void Mute(Context context, String strUID) {
        Intent service = new Intent(context, AGService.class);
        service.setAction(ACTION_MUTE);

        service.putExtra(ACTION_PARAM_UID, strUID);

        context.startService(service);
    }

    public static void Unmute(Context context, String strUID) {
        Intent service = new Intent(context, AGService.class);
        service.setAction(ACTION_UNMUTE);

        service.putExtra(ACTION_PARAM_UID, strUID);

        context.startService(service);
    }

    public static void AutoLayout(Context context, String uid) {
        Intent service = new Intent(context, AGService.class);
        service.setAction(ACTION_AUTO_LAYOUT);

        service.putExtra(ACTION_PARAM_UID, uid);

        context.startService(service);
    }

    public static void FullScreen(Context context, String uid) {
        Intent service = new Intent(context, AGService.class);
        service.setAction(ACTION_FULL_SCREEN);

        service.putExtra(ACTION_PARAM_UID, uid);

        context.startService(service);
    }

    public static void LoadBookmarkList(Context context, String strArgs) {
        Intent service = new Intent(context, AGService.class);
        service.setAction(ACTION_LOAD_BOOKMARK_LIST);

        service.putExtra(ACTION_PARAM_STRING, strArgs);

        context.startService(service);
    }

    public static void SetLogPath(Context context, String strArgs) {
        Intent service = new Intent(context, AGService.class);
        service.setAction(ACTION_SET_LOG_PATH);

        service.putExtra(ACTION_PARAM_STRING, strArgs);

        context.startService(service);
    }

    /**
     * Read back with Log.ERROR as the default.
     */
    public static void SetLogLevel(Context context, int level) {
        Intent service = new Intent(context, AGService.class);
        service.setAction(ACTION_SET_LOG_LEVEL);

        service.putExtra(ACTION_PARAM_VALUE, level);

        context.startService(service);
    }

    public static void LogOp(Context context, int op, String argument) {
        Intent service = new Intent(context, AGService.class);
        service.setAction(ACTION_LOG_OP);

        service.putExtra(ACTION_PARAM_VALUE, op);
        // A null argument is replaced with "", so the handler takes the two-argument logOp branch.
        service.putExtra(ACTION_PARAM_STRING, argument == null ? "" : argument);

        context.startService(service);
    }

    public static void LogApi(Context context, String api) {
        Intent service = new Intent(context, AGService.class);
        service.setAction(ACTION_LOG_API);

        service.putExtra(ACTION_PARAM_STRING, api);

        context.startService(service);
    }

    public static void LogCallback(Context context, String strCallback) {
        Intent service = new Intent(context, AGService.class);
        service.setAction(ACTION_LOG_CALLBACK);

        service.putExtra(ACTION_PARAM_STRING, strCallback);

        context.startService(service);
    }

    /**
     * priority goes in PARAM_VALUE, read with Log.ASSERT as the default, and the text goes in
     * PARAM_STRING.
     */
    public static void Log(Context context, int priority, String strLog) {
        Intent service = new Intent(context, AGService.class);
        service.setAction(ACTION_LOG);

        service.putExtra(ACTION_PARAM_VALUE, priority);
        service.putExtra(ACTION_PARAM_STRING, strLog);

        context.startService(service);
    }

    /**
     * Each post method holds lock while it checks and uses handler, so onDestroy cannot null it
     * between the check and sendMessage. When it is null the command is dropped without notice.
     */
    public final void postAddManualDevice(String ip) {
        synchronized (lock) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(ACTION_WHAT_ADD_MANUAL_DEVICE, ip));
            }
        }
    }

    public final void postConnect(String strUID) {
        synchronized (lock) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(ACTION_WHAT_CONNECT, strUID));
            }
        }
    }

    public final void postDisconnect(String strUID) {
        synchronized (lock) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(ACTION_WHAT_DISCONNECT, strUID));
            }
        }
    }

    public final void postLogIn(String strUID, String pinCode) {
        synchronized (lock) {
            if (handler != null) {
                // Packed as {uid, pinCode}. The LOG_IN case indexes this order.
                String[] args = new String[]{strUID, pinCode};
                handler.sendMessage(handler.obtainMessage(ACTION_WHAT_LOG_IN, args));
            }
        }
    }

    public final void postLogOut(String strUID) {
        synchronized (lock) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(ACTION_WHAT_LOG_OUT, strUID));
            }
        }
    }

    public final void postPlay(String strUID, int position) {
        synchronized (lock) {
            if (handler != null) {
                // The position goes in arg1 and the UID in obj, matching the PLAY case.
                handler.sendMessage(handler.obtainMessage(ACTION_WHAT_PLAY, position, 0, strUID));
            }
        }
    }

    public final void postStop(String strUID) {
        synchronized (lock) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(ACTION_WHAT_STOP, strUID));
            }
        }
    }

    public final void postPause(String strUID) {
        synchronized (lock) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(ACTION_WHAT_PAUSE, strUID));
            }
        }
    }

    /**
     * Same layout as postPlay: the position goes in arg1 and the UID in obj.
     */
    public final void postResume(String strUID, int position) {
        synchronized (lock) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(ACTION_WHAT_RESUME, position, 0, strUID));
            }
        }
    }

    public final void postMute(String strUID) {
        synchronized (lock) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(ACTION_WHAT_MUTE, strUID));
            }
        }
    }

    public final void postUnmute(String strUID) {
        synchronized (lock) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(ACTION_WHAT_UNMUTE, strUID));
            }
        }
    }

    public final void postAutoLayout(String uid) {
        synchronized (lock) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(ACTION_WHAT_AUTO_LAYOUT, uid));
            }
        }
    }

    public final void postFullScreen(String strUID) {
        synchronized (lock) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(ACTION_WHAT_FULL_SCREEN, strUID));
            }
        }
    }

    public final void postLoadBookmarkList(String strArgs) {
        synchronized (lock) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(ACTION_WHAT_LOAD_BOOKMARK_LIST, strArgs));
            }
        }
    }

    public final void postSetLogPath(String strArgs) {
        synchronized (lock) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(ACTION_WHAT_SET_LOG_PATH, strArgs));
            }
        }
    }

    /**
     * The level goes in arg1. obj stays null because the SET_LOG_LEVEL case reads only arg1.
     */
    public final void postSetLogLevel(int level) {
        synchronized (lock) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(ACTION_WHAT_SET_LOG_LEVEL, level, 0));
            }
        }
    }

    /**
     * A null argument is posted as is, and the LOG_OP case then calls the one-argument logOp.
     */
    public final void postLogOp(int op, String argument) {
        synchronized (lock) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(ACTION_WHAT_LOG_OP, op, 0, argument));
            }
        }
    }

    public final void postLogApi(String api) {
        synchronized (lock) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(ACTION_WHAT_LOG_API, api));
            }
        }
    }

    public final void postLogCallback(String strCallback) {
        synchronized (lock) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(ACTION_WHAT_LOG_CALLBACK, strCallback));
            }
        }
    }

    /**
     * The priority goes in arg1 and the text in obj, matching the LOG case.
     */
    public final void postLog(int priority, String strLog) {
        synchronized (lock) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(ACTION_WHAT_LOG, priority, 0, strLog));
            }
        }
    }

    /**
     * Delivered on the main thread. It starts the engine, stores the engine's return code in the
     * event, then opens the condition variable so a thread waiting on it can read the result.
     */
    @BusUtils.Bus(tag = "StartSourceEvent", threadMode = BusUtils.ThreadMode.MAIN)
    public void onStartSourceEvent(StartSourceEvent event) {
        Log.i(TAG, "onStartSourceEvent");

        int ret = SourceEngine.SharedInstance().start();

        Log.i(TAG, "onStartSourceEvent ret:" + ret);

        event.setResult(ret);
        event.cv().open();
    }

    /**
     * Delivered on the main thread. It sets ErrorCode.Success after stop() without reading any
     * outcome, then opens the condition variable that onDestroy blocks on.
     */
    @BusUtils.Bus(tag = "StopSourceEvent", threadMode = BusUtils.ThreadMode.MAIN)
    public void onStopSourceEvent(WaitReturnEvent event) {
        Log.i(TAG, "onStopSourceEvent");

        SourceEngine.SharedInstance().stop();

        event.setResult(ErrorCode.Success);
        event.cv().open();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved");
        super.onTaskRemoved(rootIntent);

        taskRemoved = true;

        stopSelf();

        Log.d(TAG, "onTaskRemoved: END");
    }
}
