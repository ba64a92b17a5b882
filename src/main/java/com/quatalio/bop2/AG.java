/*
 * Bridges the app to a native library loaded at class initialization, through one shared instance
 * that opens the native engine, forwards commands and media frames to it, and handles JSON
 * messages passed to handleJsonMessage. That method dispatches on the METHOD string to one of
 * three kinds of handler: a broadcaster that repacks PARAMS fields into an Intent limited to this
 * app's package, a bus post, or a source handler that acts on SourceEngine and replies through
 * jniNotifySourcResult under the message's ticket id. open must succeed before broadcasts, media
 * sends and name lookups work, because they read the stored application context; close undoes what
 * open set up. The current device's uid and state are shared by connect, disconnect, the
 * connection notifications and the audio and video senders, guarded by a read-write lock. A Wi-Fi
 * receiver registered in open reports network availability changes to the native side.
 */
package com.quatalio.bop2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Log;
import android.view.Surface;

import com.quatalio.bop2.BOPCommon.TouchEventData;
import com.quatalio.bop2.event.BaseEvent;
import com.quatalio.bop2.event.StartSourceEvent;
import com.quatalio.bop2.event.WaitReturnEvent;
import com.quatalio.miraair.bop2.ControlPanel;
import com.quatalio.miraair.viewModel.StateViewModel;
import com.blankj.utilcode.util.BusUtils;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all bridge state in instance fields of a single object. Only the current-device fields go
 * through mCurrentDevMutex; the context, the multicast lock, networkConnected and remoteViewUid
 * are plain fields with no locking.
 */
public class AG {
    public static final String TAG = AG.class.getSimpleName(); // Return "AG"

    public static AG instance;

    static { // Static initializer
        // The native library is loaded before the shared instance is built, so every native method
        // is bound by the time any caller can reach the instance; if loading fails, class
        // initialization fails and later uses of the class throw.
        System.loadLibrary("JniAG");
        instance = new AG();
    }

    /**
     * Returns the object created in the static block; there is no lazy creation, so the result is
     * non-null once the class has initialized.
     */
    public static AG SharedInstance() {
        return instance;
    }

    // >>> LIFECYCLE >>>
    public Context context = null;

    public int mVideoProfile = -1;
    public int mResultCode = 0;
    public Intent mResultData = null;

    /**
     * Returns ErrorCode.Busy while a context is still stored, so a second open without a close
     * between them is rejected without touching the lock or the native side. Otherwise it returns
     * the native open result unchanged, and the context, lock and receiver are kept only when that
     * result is Success.
     */
    public int open(Context context) {
        if (this.context != null) {
            return ErrorCode.Busy;
        }

        // The application context is stored rather than the caller's, so this long-lived singleton
        // does not hold on to an activity. getPhoneUserName, called a few lines below, and every
        // broadcaster read this field, so it has to be set before they run.
        this.context = context.getApplicationContext();

        Log.d(TAG, ">>>>>> ACQUIRE MULTICAST LOCK <<<<<<");
        // Acquired before the native open, so the lock is already held when the native side
        // starts.
        WifiManager wifiManager = (WifiManager)this.context.getSystemService(Context.WIFI_SERVICE);
        this.multicastLock = wifiManager.createMulticastLock("MULTICAST_LOCK");
        // With reference counting on, each acquire needs its own release; the single acquire here
        // is matched by one release either in the failure branch below or in close.
        this.multicastLock.setReferenceCounted(true);
        this.multicastLock.acquire();

        // The product name given to native is the app's label resource, and the video size is read
        // from SourceEngine's width and height fields at this moment, so later changes to those
        // fields do not reach this call.
        int result = jniOpen(this.context.getString(this.context.getApplicationInfo().labelRes),
            "1.0.0.3",
            "Quatalio",
            "AS-201",
            SourceEngine.SharedInstance().mVideoWidth,
            SourceEngine.SharedInstance().mVideoHeight);
        Log.i(TAG, "jniOpen, Quatalio, result: " + result);
        if (result == ErrorCode.Success) {
            {
                // Logging the user name calls getPhoneUserName, which reads the stored context and
                // may write the name cache, so this block depends on the assignment above.
                Log.i(TAG, "MANUFACTURER: " + getPhoneManufacturer());
                Log.i(TAG, "MODEL: " + getPhoneModel());
                Log.i(TAG, "NAME: " + getPhoneUserName());
            }

            // The flag is cleared and native is told the network is unavailable up front, so the
            // first Wi-Fi broadcast reporting a connection counts as a change and triggers
            // jniNotifyNetworkIsAvailable.
            this.networkConnected = false;
            jniNotifyNetworkIsNotAvailable();

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.wifi.STATE_CHANGE");
            // On Android 14 and later the receiver is registered with an explicit exported flag;
            // below that level the two-argument overload is used.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                this.context.registerReceiver(this.networkReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                this.context.registerReceiver(this.networkReceiver, intentFilter);
            }
        } else {
            // The multicast lock acquired above is released again, so a retried open holds one.
            this.multicastLock.release();
            this.multicastLock = null;
            this.context = null;
        }

        return result;
    }

    /**
     * Can run after a failed or absent open: the lock release and the receiver removal are skipped
     * by their null checks, while jniClose runs on every call. A second close in a row therefore
     * only repeats jniClose.
     */
    public void close() {
        if (this.multicastLock != null) {
            this.multicastLock.release();
            this.multicastLock = null;
        }

        // Native shutdown happens before the receiver is removed, so a Wi-Fi broadcast arriving in
        // between could still call a network notification on the closed engine.
        jniClose();
        // A stored context means open succeeded and registered the network receiver.
        if (this.context != null) {
            this.context.unregisterReceiver(this.networkReceiver);
        }
        this.context = null;
    }
    // <<< LIFECYCLE <<<

    // >>> EVENT HANDLERS >>>
    public int handleJsonMessage(String jsonMessage) {
        try {
            JSONObject rootJson = new JSONObject(jsonMessage);

            if (rootJson.has("METHOD")== false) {
                return ErrorCode.Invalid;
            }

            // optString turns a non-string METHOD value into its text form, so a numeric or
            // boolean METHOD simply matches no branch and the call returns Success.
            String method = rootJson.optString("METHOD");

            Log.d(TAG, "JSON METHOD: " + method);

            // Branches are tested in order with compareTo, so the cost grows with the position of
            // the method name in this chain; a new method only needs another else-if with its
            // exact name.
            if (method.compareTo("SaveBookmarkList") == 0) {
                broadcastSaveBookmarkList(rootJson);
            } else if (method.compareTo("UpdateDeviceList") == 0) {
                broadcastUpdateDeviceList(rootJson);
            }
            else if (method.compareTo("Bookmark") == 0) {
                broadcastBookmark(rootJson);
            }
            else if (method.compareTo("Unbookmark") == 0) {
                broadcastUnbookmark(rootJson);
            }
            else if (method.compareTo("Mute") == 0) {
                // Posts a BaseEvent carrying the uid to bus subscribers registered under the tag
                // MuteEvent, marked as not a client request. A missing PARAMS, a PARAMS that is
                // not an object or a missing uid returns Success without posting. The Unmute, Lock
                // and Unlock branches below repeat this shape with their own tags.
                try {
                    if (rootJson.has("PARAMS") == false) {
                        return ErrorCode.Success;
                    }

                    Object paramsObject = rootJson.get("PARAMS");

                    if (paramsObject instanceof JSONObject == false) {
                        return ErrorCode.Success;
                    }

                    JSONObject paramsJson = (JSONObject) paramsObject;

                    if (paramsJson.has("uid") == false) {
                        return ErrorCode.Success;
                    }

                    String uid = paramsJson.getString("uid");

                    BaseEvent event = new BaseEvent(uid);
                    event.setClientRequest(false);
                    BusUtils.post("MuteEvent", event);
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
            else if (method.compareTo("Unmute") == 0) {
                try {
                    if (rootJson.has("PARAMS") == false) {
                        return ErrorCode.Success;
                    }

                    Object paramsObject = rootJson.get("PARAMS");

                    if (paramsObject instanceof JSONObject == false) {
                        return ErrorCode.Success;
                    }

                    JSONObject paramsJson = (JSONObject) paramsObject;

                    if (paramsJson.has("uid") == false) {
                        return ErrorCode.Success;
                    }

                    String uid = paramsJson.getString("uid");

                    BaseEvent event = new BaseEvent(uid);
                    event.setClientRequest(false);
                    // The tag string must match the subscriber's registered tag exactly; a
                    // mismatch means the post reaches no one and no error is reported here.
                    BusUtils.post("UnmuteEvent", event);
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
            else if (method.compareTo("Lock") == 0) {
                try {
                    if (rootJson.has("PARAMS") == false) {
                        return ErrorCode.Success;
                    }

                    Object paramsObject = rootJson.get("PARAMS");

                    if (paramsObject instanceof JSONObject == false) {
                        return ErrorCode.Success;
                    }

                    JSONObject paramsJson = (JSONObject) paramsObject;

                    if (paramsJson.has("uid") == false) {
                        return ErrorCode.Success;
                    }

                    String uid = paramsJson.getString("uid");

                    BaseEvent event = new BaseEvent(uid);
                    event.setClientRequest(false);
                    // Lock and Unlock do not touch native state here; their effect lies entirely
                    // with whoever subscribes to these tags.
                    BusUtils.post("LockEvent", event);
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
            else if (method.compareTo("Unlock") == 0) {
                try {
                    if (rootJson.has("PARAMS") == false) {
                        return ErrorCode.Success;
                    }

                    Object paramsObject = rootJson.get("PARAMS");

                    if (paramsObject instanceof JSONObject == false) {
                        return ErrorCode.Success;
                    }

                    JSONObject paramsJson = (JSONObject) paramsObject;

                    if (paramsJson.has("uid") == false) {
                        return ErrorCode.Success;
                    }

                    String uid = paramsJson.getString("uid");

                    BaseEvent event = new BaseEvent(uid);
                    event.setClientRequest(false);
                    BusUtils.post("UnlockEvent", event);
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
            else if (method.compareTo("EnableRemoteView") == 0) {
                broadcastEnableRemoteView(rootJson);
            }
            else if (method.compareTo("DisableRemoteView") == 0) {
                broadcastDisableRemoteView(rootJson);
            }
            else if (method.compareTo("SetState") == 0) {
                broadcastSetState(rootJson);
            }
            else if (method.compareTo("SetStreamLayout") == 0) {
                broadcastSetStreamLayout(rootJson);
            }
            else if (method.compareTo("ChangeDeviceUID") == 0) {
                broadcastChangeDeviceUid(rootJson);
            }
            else if (method.compareTo("SetDeviceName") == 0) {
                broadcastSetDeviceName(rootJson);
            }
            else if (method.compareTo("SetDeviceVendorAndModel") == 0) {
                broadcastSetDeviceVendorAndModel(rootJson);
            }
            else if (method.compareTo("OpenSource") == 0) {
                handleOpenSource(rootJson);
            }
            else if (method.compareTo("CloseSource") == 0) {
                handleCloseSource(rootJson);
            }
            else if (method.compareTo("StartSource") == 0) {
                handleStartSource(rootJson);
            }
            else if (method.compareTo("StopSource") == 0) {
                handleStopSource(rootJson);
            }
            else if (method.compareTo("PauseSource") == 0) {
                handlePauseSource(rootJson);
            }
            else if (method.compareTo("ResumeSource") == 0) {
                handleResumeSource(rootJson);
            }
            else if (method.compareTo("RequestKeyFrame") == 0) {
                handleRequestKeyFrame(rootJson);
            }
            else if (method.compareTo("MuteSource") == 0) {
                // Replies Success under the ticket id without calling SourceEngine. Both ids are
                // read with getLong, so a ticketId that is absent, or either id that is not
                // numeric, throws; the catch swallows it and no reply reaches native for that
                // ticket.
                try {
                    if (rootJson.has("PARAMS") == false) {
                        return ErrorCode.Success;
                    }

                    Object paramsObject = rootJson.get("PARAMS");

                    if (paramsObject instanceof JSONObject == false) {
                        return ErrorCode.Success;
                    }

                    JSONObject paramsJson = (JSONObject) paramsObject;

                    if (paramsJson.has("streamId") == false) {
                        return ErrorCode.Success;
                    }

                    paramsJson.getLong("streamId");
                    long ticketId = paramsJson.getLong("ticketId");

                    jniNotifySourcResult(ticketId, ErrorCode.Success);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if (method.compareTo("UnmuteSource") == 0) {
                // Mirrors MuteSource: the ticket is acknowledged with Success and nothing else
                // changes on this side.
                try {
                    if (rootJson.has("PARAMS") == false) {
                        return ErrorCode.Success;
                    }

                    Object paramsObject = rootJson.get("PARAMS");

                    if (paramsObject instanceof JSONObject == false) {
                        return ErrorCode.Success;
                    }

                    JSONObject paramsJson = (JSONObject) paramsObject;

                    if (paramsJson.has("streamId") == false) {
                        return ErrorCode.Success;
                    }

                    paramsJson.getLong("streamId");
                    long ticketId = paramsJson.getLong("ticketId");

                    jniNotifySourcResult(ticketId, ErrorCode.Success);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if (method.compareTo("SilentlyMuteSource") == 0) {
                // Unlike MuteSource and UnmuteSource, these two branches call SourceEngine's mute
                // and unmute before replying.
                handleSilentlyMuteSource(rootJson);
            }
            else if (method.compareTo("SilentlyUnmuteSource") == 0) {
                handleSilentlyUnmuteSource(rootJson);
            }
            else if (method.compareTo("NotifyClientConnectionFailed") == 0) {
                // The Notify branches from here on only rebroadcast; connected and disconnected
                // also update the tracked device state first.
                broadcastClientConnectionFailed(rootJson);
            }
            else if (method.compareTo("NotifyClientConnected") == 0) {
                broadcastClientConnected(rootJson);
            }
            else if (method.compareTo("NotifyClientDisconnected") == 0) {
                broadcastClientDisconnected(rootJson);
            }
            else if (method.compareTo("NotifyClientSetCapabilities") == 0) {
                broadcastClientSetCapabilities(rootJson);
            }
            else if (method.compareTo("NotifyClientSetPinCodeConfig") == 0) {
                broadcastClientSetPinCodeConfig(rootJson);
            }
            else if (method.compareTo("NotifyClientLoginFailed") == 0) {
                broadcastClientLoginFailed(rootJson);
            }
            else if (method.compareTo("NotifyClientLoggedIn") == 0) {
                broadcastClientLoggedIn(rootJson);
            }
            else if (method.compareTo("NotifyClientOpenStreamFailed") == 0) {
                broadcastClientOpenStreamFailed(rootJson);
            }
            else if (method.compareTo("NotifyClientStreamOpened") == 0) {
                broadcastStreamOpened(rootJson);
            }
            else if (method.compareTo("NotifyClientRemoteViewStreamOpened") == 0) {
                broadcastRemoteViewStreamOpened(rootJson);
            }
            else if (method.compareTo("NotifyClientStreamWillBeClosed") == 0) {
                broadcastStreamWillBeClosed(rootJson);
            }
            else if (method.compareTo("NotifyClientStreamClosed") == 0) {
                broadcastStreamClosed(rootJson);
            }
            else if (method.compareTo("NotifyClientStartStreamFailed") == 0) {
                broadcastClientStartStreamFailed(rootJson);
            }
            else if (method.compareTo("NotifyClientStreamStarted") == 0) {
                broadcastStreamStarted(rootJson);
            }
            else if (method.compareTo("NotifyClientStreamStopped") == 0) {
                broadcastStreamStopped(rootJson);
            }
            else if (method.compareTo("NotifyClientStreamPaused") == 0) {
                broadcastStreamPaused(rootJson);
            }
            else if (method.compareTo("NotifyClientResumeStreamFailed") == 0) {
                broadcastClientResumeStreamFailed(rootJson);
            }
            else if (method.compareTo("NotifyClientStreamResumed") == 0) {
                broadcastStreamResumed(rootJson);
            }
            else if (method.compareTo("NotifyClientKickOut") == 0) {
                broadcastClientKickOut(rootJson);
            }
            else if (method.compareTo("NotifyClientError") == 0) {
                broadcastClientError(rootJson);
            }
            else if (method.compareTo("NotifyClientRemoteViewEnabled") == 0) {
                broadcastClientRemoteViewEnabled(rootJson);
            }
            else if (method.compareTo("NotifyOne2ManyMaximumError") == 0) {
                broadcastOneToManyMaximumError(rootJson);
            }
            else if (method.compareTo("NotifyClientRemoteViewVideoSize") == 0) {
                broadcastRemoteViewVideoSize(rootJson);
            }
            else if (method.compareTo("NotifyClientForwardMessage") == 0) {
                // Forwarded messages carry their own inner method field, which
                // handleForwardMessage dispatches on separately from METHOD.
                handleForwardMessage(rootJson);
            }
        }
        catch(JSONException e) {
            e.printStackTrace();
            return ErrorCode.Invalid;
        }

        return ErrorCode.Success;
    }

    /**
     * Sends AG_BOOKMARK with the uid in the UID extra; setPackage limits delivery to receivers
     * inside this app. A missing PARAMS, a PARAMS that is not an object or a missing uid returns
     * silently. With no stored context the package lookup throws into the catch, so nothing is
     * sent before open or after close. The other broadcasters share these rules.
     */
    public final void broadcastBookmark(JSONObject rootJson) {
        try {
            if (rootJson.has("PARAMS") == false) {
                return;
            }

            Object paramsObject = rootJson.get("PARAMS");

            if (paramsObject instanceof JSONObject == false) {
                return;
            }

            JSONObject paramsJson = (JSONObject) paramsObject;

            if (paramsJson.has("uid") == false) {
                return;
            }

            // getString turns a numeric uid into its text, so a uid of 42 is broadcast as the
            // string 42.
            String uid = paramsJson.getString("uid");

            Intent intent = new Intent();
            intent.setAction("AG_BOOKMARK");
            intent.setPackage(this.context.getPackageName());
            intent.putExtra("UID", uid);
            this.context.sendBroadcast(intent);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counterpart of broadcastBookmark with the action AG_UNBOOKMARK; the extras and early returns
     * are the same.
     */
    public final void broadcastUnbookmark(JSONObject rootJson) {
        try {
            if (rootJson.has("PARAMS") == false) {
                return;
            }

            Object paramsObject = rootJson.get("PARAMS");

            if (paramsObject instanceof JSONObject == false) {
                return;
            }

            JSONObject paramsJson = (JSONObject) paramsObject;

            if (paramsJson.has("uid") == false) {
                return;
            }

            String uid = paramsJson.getString("uid");

            Intent intent = new Intent();
            intent.setAction("AG_UNBOOKMARK");
            intent.setPackage(this.context.getPackageName());
            intent.putExtra("UID", uid);
            this.context.sendBroadcast(intent);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other broadcasters, this one sends even when PARAMS or bookmarkedList is missing
     * or is not an array; the extra then holds the text []. For PARAMS
     * {"bookmarkedList":["a","b"]} the BOOKMARKED_LIST extra is that array serialized again,
     * ["a","b"].
     */
    public final void broadcastSaveBookmarkList(JSONObject rootJson) {
        try {
            JSONArray bookmarkList = null;

            if (rootJson.has("PARAMS") == true) {
                Object paramsObject = rootJson.get("PARAMS");

                if (paramsObject instanceof JSONObject == true) {
                    JSONObject paramsJson = (JSONObject) paramsObject;

                    if (paramsJson.has("bookmarkedList") == true) {
                        Object bookmarkedListObject = paramsJson.get("bookmarkedList");

                        if (bookmarkedListObject instanceof JSONArray == true) {
                            bookmarkList = (JSONArray) bookmarkedListObject;
                        }
                    }
                }
            }

            Intent intent = new Intent();
            intent.setAction("AG_SAVE_BOOKMARK_LIST");
            intent.setPackage(this.context.getPackageName());
            // The list travels as JSON text rather than a parcelable, so receivers have to parse
            // it back into an array.
            intent.putExtra("BOOKMARKED_LIST", bookmarkList != null ? bookmarkList.toString() : "[]");
            this.context.sendBroadcast(intent);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both oldUid and newUid are required, and with either missing nothing is sent. The tracked
     * mCurrentDevUID is left as it is, so a later connection notification for the new uid will not
     * match it.
     */
    public final void broadcastChangeDeviceUid(JSONObject rootJson) {
        try {
            if (rootJson.has("PARAMS") == false) {
                return;
            }

            Object paramsObject = rootJson.get("PARAMS");

            if (paramsObject instanceof JSONObject == false) {
                return;
            }

            JSONObject paramsJson = (JSONObject) paramsObject;

            if (paramsJson.has("oldUid") == false) {
                return;
            }

            if (paramsJson.has("newUid") == false) {
                return;
            }

            String oldUid = paramsJson.getString("oldUid");
            String newUid = paramsJson.getString("newUid");

            Intent intent = new Intent();
            intent.setAction("AG_CHANGE_DEVICE_UID");
            intent.setPackage(this.context.getPackageName());
            intent.putExtra("OLD_UID", oldUid);
            intent.putExtra("NEW_UID", newUid);
            this.context.sendBroadcast(intent);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the tracked device state before broadcasting, so by the time receivers run,
     * sendAudio and sendVideo already pass their connected check for this uid.
     */
    public final void broadcastClientConnected(JSONObject rootJson) {
        try {
            if (rootJson.has("PARAMS") == false) {
                return;
            }

            Object paramsObject = rootJson.get("PARAMS");

            if (paramsObject instanceof JSONObject == false) {
                return;
            }

            JSONObject paramsJson = (JSONObject) paramsObject;

            if (paramsJson.has("uid") == false) {
                return;
            }

            String uid = paramsJson.getString("uid");

            // The write lock waits for any sendAudio or sendVideo holding the read lock, so the
            // state never changes in the middle of a send.
            this.mCurrentDevMutex.writeLock().lock();

            // The uid match ignores case: a tracked AbC matches an incoming abc. A notification
            // for any other uid leaves the state alone but is still broadcast.
            if ((this.mCurrentDevUID != null) && (this.mCurrentDevUID.compareToIgnoreCase(uid) == 0)) {
                this.mCurrentDevState = STATE_CONNECTED;
            }

            this.mCurrentDevMutex.writeLock().unlock();

            Intent intent = new Intent();
            intent.setAction("AG_CLIENT_CONNECTED");
            intent.setPackage(this.context.getPackageName());
            intent.putExtra("UID", uid);
            this.context.sendBroadcast(intent);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs both uid and an integer errorCode. The tracked state is not touched, so after
     * connect() it stays STATE_CONNECTING and media sends keep returning Fault.
     */
    public final void broadcastClientConnectionFailed(JSONObject rootJson) {
        try {
            if (rootJson.has("PARAMS") == false) {
                return;
            }

            Object paramsObject = rootJson.get("PARAMS");

            if (paramsObject instanceof JSONObject == false) {
                return;
            }

            JSONObject paramsJson = (JSONObject) paramsObject;

            if (paramsJson.has("uid") == false) {
                return;
            }

            if (paramsJson.has("errorCode") == false) {
                return;
            }

            String uid = paramsJson.getString("uid");
            int errorCode = paramsJson.getInt("errorCode");

            Intent intent = new Intent();
            intent.setAction("AG_CLIENT_CONNECTION_FAILED");
            intent.setPackage(this.context.getPackageName());
            intent.putExtra("UID", uid);
            intent.putExtra("ERROR_CODE", errorCode);
            this.context.sendBroadcast(intent);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On a case-insensitive uid match the tracked state becomes STATE_DISCONNECTED, which makes
     * sendAudio and sendVideo return Fault from then on, and only then is AG_CLIENT_DISCONNECTED
     * broadcast.
     */
    public final void broadcastClientDisconnected(JSONObject rootJson) {
        try {
            if (rootJson.has("PARAMS") == false) {
                return;
            }

            Object paramsObject = rootJson.get("PARAMS");

            if (paramsObject instanceof JSONObject == false) {
                return;
            }

            JSONObject paramsJson = (JSONObject) paramsObject;

            if (paramsJson.has("uid") == false) {
                return;
            }

            String uid = paramsJson.getString("uid");

            this.mCurrentDevMutex.writeLock().lock();

            if ((this.mCurrentDevUID != null) && (this.mCurrentDevUID.compareToIgnoreCase(uid) == 0)) {
                this.mCurrentDevState = STATE_DISCONNECTED;
            }

            this.mCurrentDevMutex.writeLock().unlock();

            Intent intent = new Intent();
            intent.setAction("AG_CLIENT_DISCONNECTED");
            intent.setPackage(this.context.getPackageName());
            intent.putExtra("UID", uid);
            this.context.sendBroadcast(intent);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * supportRemoteView is passed on as a string under the extra key "0", so receivers must read
     * that key with getStringExtra; a JSON boolean arrives as its text, true or false.
     */
    public final void broadcastClientSetCapabilities(JSONObject rootJson) {
        try {
            if (rootJson.has("PARAMS") == false) {
                return;
            }

            Object paramsObject = rootJson.get("PARAMS");

            if (paramsObject instanceof JSONObject == false) {
                return;
            }

            JSONObject paramsJson = (JSONObject) paramsObject;

            if (paramsJson.has("supportRemoteView") == false) {
                return;
            }

            String supportRemoteView = paramsJson.getString("supportRemoteView");

            Intent intent = new Intent();
            intent.setAction("AG_CLIENT_SET_CAPABILITIES");
            intent.setPackage(this.context.getPackageName());
            intent.putExtra("0", supportRemoteView);

            Log.d(TAG, "notifyClientSetCapabilities 001 ="+ supportRemoteView);

            this.context.sendBroadcast(intent);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All three of uid, pinCodeType and pinCodeLen must be present; the two numbers go out as int
     * extras, and a value that is not numeric makes getInt throw so nothing is sent.
     */
    public final void broadcastClientSetPinCodeConfig(JSONObject rootJson) {
        try {
            if (rootJson.has("PARAMS") == false) {
                return;
            }

            Object paramsObject = rootJson.get("PARAMS");

            if (paramsObject instanceof JSONObject == false) {
                return;
            }

            JSONObject paramsJson = (JSONObject) paramsObject;

            if (paramsJson.has("uid") == false) {
                return;
            }

            if (paramsJson.has("pinCodeType") == false) {
                return;
            }

            if (paramsJson.has("pinCodeLen") == false) {
                return;
            }


            String uid = paramsJson.getString("uid");
            int pinCodeType = paramsJson.getInt("pinCodeType");
            int pinCodeLen = paramsJson.getInt("pinCodeLen");

            Log.d(TAG, "Printf ="+uid+" "+pinCodeType+" "+pinCodeLen);


            Intent intent = new Intent();
            intent.setAction("AG_SET_PIN_CODE_CONFIG");
            intent.setPackage(this.context.getPackageName());
            intent.putExtra("UID", uid);
            intent.putExtra("PIN_CODE_TYPE", pinCodeType);
            intent.putExtra("PIN_CODE_LENGTH", pinCodeLen);
            this.context.sendBroadcast(intent);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same checks and extras as broadcastClientConnectionFailed, with the action
     * AG_CLIENT_LOGIN_FAILED; no device state changes.
     */
    public final void broadcastClientLoginFailed(JSONObject rootJson) {
        try {
            if (rootJson.has("PARAMS") == false) {
                return;
            }

            Object paramsObject = rootJson.get("PARAMS");

            if (paramsObject instanceof JSONObject == false) {
                return;
            }

            JSONObject paramsJson = (JSONObject) paramsObject;

            if (paramsJson.has("uid") == false) {
                return;
            }

            if (paramsJson.has("errorCode") == false) {
                return;
            }

            String uid = paramsJson.getString("uid");
            int errorCode = paramsJson.getInt("errorCode");

            Intent intent = new Intent();
            intent.setAction("AG_CLIENT_LOGIN_FAILED");
            intent.setPackage(this.context.getPackageName());
            intent.putExtra("UID", uid);
            intent.putExtra("ERROR_CODE", errorCode);
            this.context.sendBroadcast(intent);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts AG_CLIENT_LOGGED_IN with the uid only; the tracked state is not updated by a
     * login.
     */
    public final void broadcastClientLoggedIn(JSONObject rootJson) {
        try {
            if (rootJson.has("PARAMS") == false) {
                return;
            }

            Object paramsObject = rootJson.get("PARAMS");

            if (paramsObject instanceof JSONObject == false) {
                return;
            }

            JSONObject paramsJson = (JSONObject) paramsObject;

            if (paramsJson.has("uid") == false) {
                return;
            }

            String uid = paramsJson.getString("uid");

            Intent intent = new Intent();
            intent.setAction("AG_CLIENT_LOGGED_IN");
            intent.setPackage(this.context.getPackageName());
            intent.putExtra("UID", uid);
            this.context.sendBroadcast(intent);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stream notifications from here on carry streamId as a long STREAM_ID extra, so receivers
     * must read it with getLongExtra; an int read would fall back to the default.
     */
    public final void broadcastStreamOpened(JSONObject rootJson) {
        Log.i(TAG, "StreamOpened_Test_01");

        try {
            if (rootJson.has("PARAMS") == false) {
                return;
            }

            Object paramsObject = rootJson.get("PARAMS");

            if (paramsObject instanceof JSONObject == false) {
                return;
            }

            JSONObject paramsJson = (JSONObject) paramsObject;

            if (paramsJson.has("uid") == false) {
                return;
            }

            if (paramsJson.has("streamId") == false) {
                return;
            }

            String uid = paramsJson.getString("uid");
            long streamId = paramsJson.getLong("streamId");

            Intent intent = new Intent();
            intent.setAction("AG_CLIENT_STREAM_OPENED");
            intent.setPackage(this.context.getPackageName());
            intent.putExtra("UID", uid);
            intent.putExtra("STREAM_ID", streamId);
            this.context.sendBroadcast(intent);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts first, then starts the native remote view for this uid with a null surface. A
     * surface can be attached separately through setSurface, which targets remoteViewUid from
     * remoteViewOpen rather than this uid.
     */
    public final void broadcastRemoteViewStreamOpened(JSONObject rootJson) {

        Log.i(TAG, "notifyClientRemoteViewStreamOpened");
        try {
            if (rootJson.has("PARAMS") == false) {
                return;
            }

            Object paramsObject = rootJson.get("PARAMS");

            if (paramsObject instanceof JSONObject == false) {
                return;
            }

            JSONObject paramsJson = (JSONObject) paramsObject;

            if (paramsJson.has("uid") == false) {
                return;
            }

            if (paramsJson.has("streamId") == false) {
                return;
            }

            String uid = paramsJson.getString("uid");
            long streamId = paramsJson.getLong("streamId");

            Intent intent = new Intent();
            intent.setAction("AG_CLIENT_REMOTE_VIEW_STREAM_OPENED");
            intent.setPackage(this.context.getPackageName());
            intent.putExtra("UID", uid);
            intent.putExtra("STREAM_ID", streamId);
            this.context.sendBroadcast(intent);

            // Runs only when the broadcast succeeded, since any earlier exception skips straight
            // to the catch.
            remoteViewStart(uid, null);
            Log.i(TAG, "remoteViewStart_uid ="+uid+" "+streamId);

        }
        catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same fields and checks as broadcastStreamOpened; only the action differs.
     */
    public final void broadcastStreamWillBeClosed(JSONObject rootJson) {
        try {
            if (rootJson.has("PARAMS") == false) {
                return;
            }

            Object paramsObject = rootJson.get("PARAMS");

            if (paramsObject instanceof JSONObject == false) {
                return;
            }

            JSONObject paramsJson = (JSONObject) paramsObject;

            if (paramsJson.has("uid") == false) {
                return;
            }

            if (paramsJson.has("streamId") == false) {
                return;
            }

            String uid = paramsJson.getString("uid");
            long streamId = paramsJson.getLong("streamId");

            Intent intent = new Intent();
            intent.setAction("AG_CLIENT_STREAM_WILL_BE_CLOSED");
            intent.setPackage(this.context.getPackageName());
            intent.putExtra("UID", uid);
            intent.putExtra("STREAM_ID", streamId);
            this.context.sendBroadcast(intent);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same shape as broadcastStreamWillBeClosed, with the action AG_CLIENT_STREAM_CLOSED.
     */
    public final void broadcastStreamClosed(JSONObject rootJson) {
        try {
            if (rootJson.has("PARAMS") == false) {
                return;
            }

            Object paramsObject = rootJson.get("PARAMS");

            if (paramsObject instanceof JSONObject == false) {
                return;
            }

            JSONObject paramsJson = (JSONObject) paramsObject;

            if (paramsJson.has("uid") == false) {
                return;
            }

            if (paramsJson.has("streamId") == false) {
                return;
            }

            String uid = paramsJson.getString("uid");
            long streamId = paramsJson.getLong("streamId");

            Intent intent = new Intent();
            intent.setAction("AG_CLIENT_STREAM_CLOSED");
            intent.setPackage(this.context.getPackageName());
            intent.putExtra("UID", uid);
            intent.putExtra("STREAM_ID", streamId);
            this.context.sendBroadcast(intent);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires uid, streamId and errorCode, and any one missing suppresses the broadcast. The
     * start-failed and resume-failed handlers below share this shape and differ only in action.
     */
    public final void broadcastClientOpenStreamFailed(JSONObject rootJson) {
        try {
            if (rootJson.has("PARAMS") == false) {
                return;
            }

            Object paramsObject = rootJson.get("PARAMS");

            if (paramsObject instanceof JSONObject == false) {
                return;
            }

            JSONObject paramsJson = (JSONObject) paramsObject;

            if (paramsJson.has("uid") == false) {
                return;
            }

            if (paramsJson.has("streamId") == false) {
                return;
            }

            if (paramsJson.has("errorCode") == false) {
                return;
            }

            String uid = paramsJson.getString("uid");
            long streamId = paramsJson.getLong("streamId");
            int errorCode = paramsJson.getInt("errorCode");

            Intent intent = new Intent();
            intent.setAction("AG_CLIENT_OPEN_STREAM_FAILED");
            intent.setPackage(this.context.getPackageName());
            intent.putExtra("UID", uid);
            intent.putExtra("STREAM_ID", streamId);
            intent.putExtra("ERROR_CODE", errorCode);
            this.context.sendBroadcast(intent);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Carries uid and STREAM_ID only; no native call or state change follows.
     */
    public final void broadcastStreamStarted(JSONObject rootJson) {
        try {
            if (rootJson.has("PARAMS") == false) {
                return;
            }

            Object paramsObject = rootJson.get("PARAMS");

            if (paramsObject instanceof JSONObject == false) {
                return;
            }

            JSONObject paramsJson = (JSONObject) paramsObject;

            if (paramsJson.has("uid") == false) {
                return;
            }

            if (paramsJson.has("streamId") == false) {
                return;
            }

            String uid = paramsJson.getString("uid");
            long streamId = paramsJson.getLong("streamId");

            Intent intent = new Intent();
            intent.setAction("AG_CLIENT_STREAM_STARTED");
            intent.setPackage(this.context.getPackageName());
            intent.putExtra("UID", uid);
            intent.putExtra("STREAM_ID", streamId);
            this.context.sendBroadcast(intent);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same shape as broadcastStreamStarted with the action AG_CLIENT_STREAM_STOPPED.
     */
    public final void broadcastStreamStopped(JSONObject rootJson) {
        try {
            if (rootJson.has("PARAMS") == false) {
                return;
            }

            Object paramsObject = rootJson.get("PARAMS");

            if (paramsObject instanceof JSONObject == false) {
                return;
            }

            JSONObject paramsJson = (JSONObject) paramsObject;

            if (paramsJson.has("uid") == false) {
                return;
            }

            if (paramsJson.has("streamId") == false) {
                return;
            }

            String uid = paramsJson.getString("uid");
            long streamId = paramsJson.getLong("streamId");

            Intent intent = new Intent();
            intent.setAction("AG_CLIENT_STREAM_STOPPED");
            intent.setPackage(this.context.getPackageName());
            intent.putExtra("UID", uid);
            intent.putExtra("STREAM_ID", streamId);
            this.context.sendBroadcast(intent);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same shape as broadcastStreamStarted with the action AG_CLIENT_STREAM_PAUSED.
     */
    public final void broadcastStreamPaused(JSONObject rootJson) {
        try {
            if (rootJson.has("PARAMS") == false) {
                return;
            }

            Object paramsObject = rootJson.get("PARAMS");

            if (paramsObject instanceof JSONObject == false) {
                return;
            }

            JSONObject paramsJson = (JSONObject) paramsObject;

            if (paramsJson.has("uid") == false) {
                return;
            }

            if (paramsJson.has("streamId") == false) {
                return;
            }

            String uid = paramsJson.getString("uid");
            long streamId = paramsJson.getLong("streamId");

            Intent intent = new Intent();
            intent.setAction("AG_CLIENT_STREAM_PAUSED");
            intent.setPackage(this.context.getPackageName());
            intent.putExtra("UID", uid);
            intent.putExtra("STREAM_ID", streamId);
            this.context.sendBroadcast(intent);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same three required fields as broadcastClientOpenStreamFailed, with the action
     * AG_CLIENT_RESUME_STREAM_FAILED.
     */
    public final void broadcastClientResumeStreamFailed(JSONObject rootJson) {
        try {
            if (rootJson.has("PARAMS") == false) {
                return;
            }

            Object paramsObject = rootJson.get("PARAMS");

            if (paramsObject instanceof JSONObject == false) {
                return;
            }

            JSONObject paramsJson = (JSONObject) paramsObject;

            if (paramsJson.has("uid") == false) {
                return;
            }

            if (paramsJson.has("streamId") == false) {
                return;
            }

            if (paramsJson.has("errorCode") == false) {
                return;
            }

            String uid = paramsJson.getString("uid");
            long streamId = paramsJson.getLong("streamId");
            int errorCode = paramsJson.getInt("errorCode");

            Intent intent = new Intent();
            intent.setAction("AG_CLIENT_RESUME_STREAM_FAILED");
            intent.setPackage(this.context.getPackageName());
            intent.putExtra("UID", uid);
            intent.putExtra("STREAM_ID", streamId);
            intent.putExtra("ERROR_CODE", errorCode);
            this.context.sendBroadcast(intent);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same shape as broadcastStreamStarted with the action AG_CLIENT_STREAM_RESUMED.
     */
    public final void broadcastStreamResumed(JSONObject rootJson) {
        try {
            if (rootJson.has("PARAMS") == false) {
                return;
            }

            Object paramsObject = rootJson.get("PARAMS");

            if (paramsObject instanceof JSONObject == false) {
                return;
            }

            JSONObject paramsJson = (JSONObject) paramsObject;

            if (paramsJson.has("uid") == false) {
                return;
            }

            if (paramsJson.has("streamId") == false) {
                return;
            }

            String uid = paramsJson.getString("uid");
            long streamId = paramsJson.getLong("streamId");

            Intent intent = new Intent();
            intent.setAction("AG_CLIENT_STREAM_RESUMED");
            intent.setPackage(this.context.getPackageName());
            intent.putExtra("UID", uid);
            intent.putExtra("STREAM_ID", streamId);
            this.context.sendBroadcast(intent);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same three required fields as broadcastClientOpenStreamFailed, with the action
     * AG_CLIENT_START_STREAM_FAILED.
     */
    public final void broadcastClientStartStreamFailed(JSONObject rootJson) {
        try {
            if (rootJson.has("PARAMS") == false) {
                return;
            }

            Object paramsObject = rootJson.get("PARAMS");

            if (paramsObject instanceof JSONObject == false) {
                return;
            }

            JSONObject paramsJson = (JSONObject) paramsObject;

            if (paramsJson.has("uid") == false) {
                return;
            }

            if (paramsJson.has("streamId") == false) {
                return;
            }

            if (paramsJson.has("errorCode") == false) {
                return;
            }

            String uid = paramsJson.getString("uid");
            long streamId = paramsJson.getLong("streamId");
            int errorCode = paramsJson.getInt("errorCode");

            Intent intent = new Intent();
            intent.setAction("AG_CLIENT_START_STREAM_FAILED");
            intent.setPackage(this.context.getPackageName());
            intent.putExtra("UID", uid);
            intent.putExtra("STREAM_ID", streamId);
            intent.putExtra("ERROR_CODE", errorCode);
            this.context.sendBroadcast(intent);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reason is forwarded as an int REASON extra; the tracked device state stays as it was.
     */
    public final void broadcastClientKickOut(JSONObject rootJson) {
        try {
            if (rootJson.has("PARAMS") == false) {
                return;
            }

            Object paramsObject = rootJson.get("PARAMS");

            if (paramsObject instanceof JSONObject == false) {
                return;
            }

            JSONObject paramsJson = (JSONObject) paramsObject;

            if (paramsJson.has("uid") == false) {
                return;
            }

            if (paramsJson.has("reason") == false) {
                return;
            }

            String uid = paramsJson.getString("uid");
            int reason = paramsJson.getInt("reason");

            Intent intent = new Intent();
            intent.setAction("AG_CLIENT_KICK_OUT");
            intent.setPackage(this.context.getPackageName());
            intent.putExtra("UID", uid);
            intent.putExtra("REASON", reason);
            this.context.sendBroadcast(intent);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only uid and errorCode are checked with has(); state is read with getInt without a check, so
     * a message lacking state throws into the catch and no AG_CLIENT_ERROR is sent.
     */
    public final void broadcastClientError(JSONObject rootJson) {
        try {
            if (rootJson.has("PARAMS") == false) {
                return;
            }

            Object paramsObject = rootJson.get("PARAMS");

            if (paramsObject instanceof JSONObject == false) {
                return;
            }

            JSONObject paramsJson = (JSONObject) paramsObject;

            if (paramsJson.has("uid") == false) {
                return;
            }

            if (paramsJson.has("errorCode") == false) {
                return;
            }

            String uid = paramsJson.getString("uid");
            int errorCode = paramsJson.getInt("errorCode");
            int state = paramsJson.getInt("state");

            Intent intent = new Intent();
            intent.setAction("AG_CLIENT_ERROR");
            intent.setPackage(this.context.getPackageName());
            intent.putExtra("UID", uid);
            intent.putExtra("ERROR_CODE", errorCode);
            intent.putExtra("STATE", state);
            this.context.sendBroadcast(intent);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * enabled is read as a string, so a JSON true arrives in the ENABLED extra as the text true,
     * and receivers must compare strings rather than read a boolean.
     */
    public final void broadcastClientRemoteViewEnabled(JSONObject rootJson) {
        try {
            if (rootJson.has("PARAMS") == false) {
                return;
            }

            Object paramsObject = rootJson.get("PARAMS");

            if (paramsObject instanceof JSONObject == false) {
                return;
            }

            JSONObject paramsJson = (JSONObject) paramsObject;

            if (paramsJson.has("uid") == false) {
                return;
            }

            if (paramsJson.has("enabled") == false) {
                return;
            }

            String uid = paramsJson.getString("uid");
            String enableState = paramsJson.getString("enabled");

            Intent intent = new Intent();
            intent.setAction("AG_CLIENT_REMOTE_VIEW_ENABLED");
            intent.setPackage(this.context.getPackageName());
            intent.putExtra("UID", uid);
            intent.putExtra("ENABLED", enableState);
            this.context.sendBroadcast(intent);

            Log.d(TAG, "AG_NotifyClientRemoteViewEnabled_01 ="+uid+" "+enableState);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts AG_ONE_TO_MANY_MAXIMUM_ERROR with the uid only; no error code is included.
     */
    public final void broadcastOneToManyMaximumError(JSONObject rootJson) {
        try {
            if (rootJson.has("PARAMS") == false) {
                return;
            }

            Object paramsObject = rootJson.get("PARAMS");

            if (paramsObject instanceof JSONObject == false) {
                return;
            }

            JSONObject paramsJson = (JSONObject) paramsObject;

            if (paramsJson.has("uid") == false) {
                return;
            }

            String uid = paramsJson.getString("uid");

            Intent intent = new Intent();
            intent.setAction("AG_ONE_TO_MANY_MAXIMUM_ERROR");
            intent.setPackage(this.context.getPackageName());
            intent.putExtra("UID", uid);
            this.context.sendBroadcast(intent);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both ids are read before SourceEngine is touched, so a missing ticketId aborts without
     * opening. The reply is Success whenever openSource returns normally; if it throws, the catch
     * swallows it and native never hears about that ticket.
     */
    public final void handleOpenSource(JSONObject rootJson) {
        try {
            if (rootJson.has("PARAMS") == false) {
                return;
            }

            Object paramsObject = rootJson.get("PARAMS");

            if (paramsObject instanceof JSONObject == false) {
                return;
            }

            JSONObject paramsJson = (JSONObject) paramsObject;

            if (paramsJson.has("streamId") == false) {
                return;
            }

            long streamId = paramsJson.getLong("streamId");
            long ticketId = paramsJson.getLong("ticketId");

            Log.d(TAG, "openSource(): SID=" + streamId);

            // Acts on the shared SourceEngine with no arguments, so the streamId is used only for
            // the log line above.
            SourceEngine.SharedInstance().openSource();

            jniNotifySourcResult(ticketId, ErrorCode.Success);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same order as handleOpenSource: read ids, call SourceEngine.closeSource, then reply Success
     * for the ticket.
     */
    public final void handleCloseSource(JSONObject rootJson) {
        try {
            if (rootJson.has("PARAMS") == false) {
                return;
            }

            Object paramsObject = rootJson.get("PARAMS");

            if (paramsObject instanceof JSONObject == false) {
                return;
            }

            JSONObject paramsJson = (JSONObject) paramsObject;

            if (paramsJson.has("streamId") == false) {
                return;
            }

            long streamId = paramsJson.getLong("streamId");
            long ticketId = paramsJson.getLong("ticketId");

            Log.d(TAG, "closeSource(): SID=" + streamId);

            SourceEngine.SharedInstance().closeSource();

            jniNotifySourcResult(ticketId, ErrorCode.Success);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike open and close, the reported result comes from a bus subscriber. The event carries
     * the ticket and stream ids, close() is called on the event's cv() object, the event is
     * posted, block(3000) is called on the same object, and only then is event.result() sent to
     * native for the ticket. The calling thread is held for that whole sequence.
     */
    public final void handleStartSource(JSONObject rootJson) {
        try {
            if (rootJson.has("PARAMS") == false) {
                return;
            }

            Object paramsObject = rootJson.get("PARAMS");

            if (paramsObject instanceof JSONObject == false) {
                return;
            }

            JSONObject paramsJson = (JSONObject) paramsObject;

            if (paramsJson.has("streamId") == false) {
                return;
            }

            long streamId = paramsJson.getLong("streamId");
            long ticketId = paramsJson.getLong("ticketId");

            StartSourceEvent event = new StartSourceEvent(ticketId, streamId);
            event.cv().close();

            // The tag is the class's simple name, StartSourceEvent, so subscribers must register
            // under exactly that string; renaming the class changes the tag.
            BusUtils.post(event.getClass().getSimpleName(), event);

            event.cv().block(3000);

            jniNotifySourcResult(ticketId, event.result());
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same close, post, block(3000) and reply sequence as handleStartSource, but with a plain
     * WaitReturnEvent under the fixed tag StopSourceEvent; no ids travel with the event, so
     * subscribers cannot tell which stream is meant.
     */
    public final void handleStopSource(JSONObject rootJson) {
        try {
            if (rootJson.has("PARAMS") == false) {
                return;
            }

            Object paramsObject = rootJson.get("PARAMS");

            if (paramsObject instanceof JSONObject == false) {
                return;
            }

            JSONObject paramsJson = (JSONObject) paramsObject;

            if (paramsJson.has("streamId") == false) {
                return;
            }

            paramsJson.getLong("streamId");
            long ticketId = paramsJson.getLong("ticketId");

            WaitReturnEvent event = new WaitReturnEvent();
            event.cv().close();

            BusUtils.post("StopSourceEvent", event);
            event.cv().block(3000);

            jniNotifySourcResult(ticketId, event.result());
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls SourceEngine.pauseSource and replies Success for the ticket, in the same order as
     * handleOpenSource.
     */
    public final void handlePauseSource(JSONObject rootJson) {
        try {
            if (rootJson.has("PARAMS") == false) {
                return;
            }

            Object paramsObject = rootJson.get("PARAMS");

            if (paramsObject instanceof JSONObject == false) {
                return;
            }

            JSONObject paramsJson = (JSONObject) paramsObject;

            if (paramsJson.has("streamId") == false) {
                return;
            }

            long streamId = paramsJson.getLong("streamId");
            long ticketId = paramsJson.getLong("ticketId");

            Log.d(TAG, "pauseSource(): SID=" + streamId);

            SourceEngine.SharedInstance().pauseSource();

            jniNotifySourcResult(ticketId, ErrorCode.Success);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls SourceEngine.resumeSource and replies Success for the ticket; a throw from either call
     * leaves the ticket unanswered.
     */
    public final void handleResumeSource(JSONObject rootJson) {
        try {
            if (rootJson.has("PARAMS") == false) {
                return;
            }

            Object paramsObject = rootJson.get("PARAMS");

            if (paramsObject instanceof JSONObject == false) {
                return;
            }

            JSONObject paramsJson = (JSONObject) paramsObject;

            if (paramsJson.has("streamId") == false) {
                return;
            }

            long streamId = paramsJson.getLong("streamId");
            long ticketId = paramsJson.getLong("ticketId");

            Log.d(TAG, "resumeSource(): SID=" + streamId);

            SourceEngine.SharedInstance().resumeSource();

            jniNotifySourcResult(ticketId, ErrorCode.Success);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks SourceEngine for a key frame and acknowledges at once; the reply does not wait for the
     * frame to be produced.
     */
    public final void handleRequestKeyFrame(JSONObject rootJson) {
        try {
            if (rootJson.has("PARAMS") == false) {
                return;
            }

            Object paramsObject = rootJson.get("PARAMS");

            if (paramsObject instanceof JSONObject == false) {
                return;
            }

            JSONObject paramsJson = (JSONObject) paramsObject;

            if (paramsJson.has("streamId") == false) {
                return;
            }

            long streamId = paramsJson.getLong("streamId");
            long ticketId = paramsJson.getLong("ticketId");

            Log.d(TAG, "requestKeyFrame(): SID=" + streamId);

            SourceEngine.SharedInstance().requestSourceKeyFrame();

            jniNotifySourcResult(ticketId, ErrorCode.Success);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mutes through SourceEngine.muteSource and replies Success, unlike the MuteSource branch,
     * which replies without acting.
     */
    public final void handleSilentlyMuteSource(JSONObject rootJson) {
        try {
            if (rootJson.has("PARAMS") == false) {
                return;
            }

            Object paramsObject = rootJson.get("PARAMS");

            if (paramsObject instanceof JSONObject == false) {
                return;
            }

            JSONObject paramsJson = (JSONObject) paramsObject;

            if (paramsJson.has("streamId") == false) {
                return;
            }

            long streamId = paramsJson.getLong("streamId");
            long ticketId = paramsJson.getLong("ticketId");

            Log.d(TAG, "silentlyMuteSource(): SID=" + streamId);

            SourceEngine.SharedInstance().muteSource();

            jniNotifySourcResult(ticketId, ErrorCode.Success);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unmutes through SourceEngine.unmuteSource and replies Success for the ticket.
     */
    public final void handleSilentlyUnmuteSource(JSONObject rootJson) {
        try {
            if (rootJson.has("PARAMS") == false) {
                return;
            }

            Object paramsObject = rootJson.get("PARAMS");

            if (paramsObject instanceof JSONObject == false) {
                return;
            }

            JSONObject paramsJson = (JSONObject) paramsObject;

            if (paramsJson.has("streamId") == false) {
                return;
            }

            long streamId = paramsJson.getLong("streamId");
            long ticketId = paramsJson.getLong("ticketId");

            Log.d(TAG, "silentlyUnmuteSource(): SID=" + streamId);

            SourceEngine.SharedInstance().unmuteSource();

            jniNotifySourcResult(ticketId, ErrorCode.Success);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts AG_ENABLE_REMOTE_VIEW with the uid; no native remote-view call is made here.
     */
    public final void broadcastEnableRemoteView(JSONObject rootJson) {
        try {
            if (rootJson.has("PARAMS") == false) {
                return;
            }

            Object paramsObject = rootJson.get("PARAMS");

            if (paramsObject instanceof JSONObject == false) {
                return;
            }

            JSONObject paramsJson = (JSONObject) paramsObject;

            if (paramsJson.has("uid") == false) {
                return;
            }

            String uid = paramsJson.getString("uid");

            Intent intent = new Intent();
            intent.setAction("AG_ENABLE_REMOTE_VIEW");
            intent.setPackage(this.context.getPackageName());
            intent.putExtra("UID", uid);
            this.context.sendBroadcast(intent);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counterpart of broadcastEnableRemoteView with the action AG_DISABLE_REMOTE_VIEW.
     */
    public final void broadcastDisableRemoteView(JSONObject rootJson) {
        try {
            if (rootJson.has("PARAMS") == false) {
                return;
            }

            Object paramsObject = rootJson.get("PARAMS");

            if (paramsObject instanceof JSONObject == false) {
                return;
            }

            JSONObject paramsJson = (JSONObject) paramsObject;

            if (paramsJson.has("uid") == false) {
                return;
            }

            String uid = paramsJson.getString("uid");

            Intent intent = new Intent();
            intent.setAction("AG_DISABLE_REMOTE_VIEW");
            intent.setPackage(this.context.getPackageName());
            intent.putExtra("UID", uid);
            this.context.sendBroadcast(intent);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The whole incoming JSON is logged before any check. oldState and newState are forwarded as
     * ints with the uid; mCurrentDevState is not changed, so media sends are not affected.
     */
    public final void broadcastSetState(JSONObject rootJson) {
        Log.i(TAG, "AG_JSON="+rootJson);

        try {
            if (rootJson.has("PARAMS") == false) {
                return;
            }

            Object paramsObject = rootJson.get("PARAMS");

            if (paramsObject instanceof JSONObject == false) {
                return;
            }

            JSONObject paramsJson = (JSONObject) paramsObject;

            if (paramsJson.has("uid") == false) {
                return;
            }

            if (paramsJson.has("oldState") == false) {
                return;
            }

            if (paramsJson.has("newState") == false) {
                return;
            }

            String uid = paramsJson.getString("uid");
            int oldState = paramsJson.getInt("oldState");
            int newState = paramsJson.getInt("newState");

            Intent intent = new Intent();
            intent.setAction("AG_SET_STATE");
            intent.setPackage(this.context.getPackageName());
            intent.putExtra("UID", uid);
            intent.putExtra("OLD_STATE", oldState);
            intent.putExtra("NEW_STATE", newState);
            this.context.sendBroadcast(intent);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All eight keys must be present or nothing is sent. For example, PARAMS with uid d1, streamId
     * 7, position 0, x 0, y 0, width 960, height 540 and numOfProjectings 2 yields
     * AG_SET_STREAM_LAYOUT with STREAM_ID 7L and the six ints as extras of the same values.
     */
    public final void broadcastSetStreamLayout(JSONObject rootJson) {
        try {
            if (rootJson.has("PARAMS") == false) {
                return;
            }

            Object paramsObject = rootJson.get("PARAMS");

            if (paramsObject instanceof JSONObject == false) {
                return;
            }

            JSONObject paramsJson = (JSONObject) paramsObject;

            if (paramsJson.has("uid") == false) {
                return;
            }

            if (paramsJson.has("streamId") == false) {
                return;
            }

            if (paramsJson.has("position") == false) {
                return;
            }

            if (paramsJson.has("x") == false) {
                return;
            }

            if (paramsJson.has("y") == false) {
                return;
            }

            if (paramsJson.has("width") == false) {
                return;
            }

            if (paramsJson.has("height") == false) {
                return;
            }

            if (paramsJson.has("numOfProjectings") == false) {
                return;
            }

            String uid = paramsJson.getString("uid");
            long streamId = paramsJson.getLong("streamId");
            int position = paramsJson.getInt("position");
            int x = paramsJson.getInt("x");
            int y = paramsJson.getInt("y");
            int width = paramsJson.getInt("width");
            int height = paramsJson.getInt("height");
            int numOfProjectings = paramsJson.getInt("numOfProjectings");

            Intent intent = new Intent();
            intent.setAction("AG_SET_STREAM_LAYOUT");
            intent.setPackage(this.context.getPackageName());
            intent.putExtra("UID", uid);
            intent.putExtra("STREAM_ID", streamId);
            intent.putExtra("POSITION", position);
            intent.putExtra("X", x);
            intent.putExtra("Y", y);
            intent.putExtra("WIDTH", width);
            intent.putExtra("HEIGHT", height);
            intent.putExtra("NUM_OF_PROJECTINGS", numOfProjectings);
            this.context.sendBroadcast(intent);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both uid and name are required; the name is passed through as text without trimming.
     */
    public final void broadcastSetDeviceName(JSONObject rootJson) {
        try {
            if (rootJson.has("PARAMS") == false) {
                return;
            }

            Object paramsObject = rootJson.get("PARAMS");

            if (paramsObject instanceof JSONObject == false) {
                return;
            }

            JSONObject paramsJson = (JSONObject) paramsObject;

            if (paramsJson.has("uid") == false) {
                return;
            }

            if (paramsJson.has("name") == false) {
                return;
            }

            String uid = paramsJson.getString("uid");
            String name = paramsJson.getString("name");

            Intent intent = new Intent();
            intent.setAction("AG_SET_DEVICE_NAME");
            intent.setPackage(this.context.getPackageName());
            intent.putExtra("UID", uid);
            intent.putExtra("NAME", name);
            this.context.sendBroadcast(intent);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The action here is SET_DEVICE_VENDOR_AND_MODEL, without the AG_ prefix the other actions
     * use, so receivers must filter on that exact string.
     */
    public final void broadcastSetDeviceVendorAndModel(JSONObject rootJson) {
        try {
            if (rootJson.has("PARAMS") == false) {
                return;
            }

            Object paramsObject = rootJson.get("PARAMS");

            if (paramsObject instanceof JSONObject == false) {
                return;
            }

            JSONObject paramsJson = (JSONObject) paramsObject;

            if (paramsJson.has("uid") == false) {
                return;
            }

            if (paramsJson.has("vendor") == false) {
                return;
            }

            if (paramsJson.has("model") == false) {
                return;
            }

            String uid = paramsJson.getString("uid");
            String vendor = paramsJson.getString("vendor");
            String model = paramsJson.getString("model");

            Intent intent = new Intent();
            intent.setAction("SET_DEVICE_VENDOR_AND_MODEL");
            intent.setPackage(this.context.getPackageName());
            intent.putExtra("UID", uid);
            intent.putExtra("VENDOR", vendor);
            intent.putExtra("MODEL", model);
            this.context.sendBroadcast(intent);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always sends, and the two lists fall back to [] independently: a PARAMS with only
     * connectedList [x] yields CONNECTED_LIST [x] and STANDBY_LIST [].
     */
    public final void broadcastUpdateDeviceList(JSONObject rootJson) {
        try {
            JSONArray connectedList = null;
            JSONArray standbyList = null;

            if (rootJson.has("PARAMS") == true) {
                Object paramsObject = rootJson.get("PARAMS");

                if (paramsObject instanceof JSONObject == true) {
                    JSONObject paramsJson = (JSONObject) paramsObject;

                    if (paramsJson.has("connectedList") == true) {
                        Object connectedListObject = paramsJson.get("connectedList");

                        if (connectedListObject instanceof JSONArray == true) {
                            connectedList = (JSONArray) connectedListObject;
                        }
                    }

                    if (paramsJson.has("standbyList") == true) {
                        Object standbyListObject = paramsJson.get("standbyList");

                        if (standbyListObject instanceof JSONArray == true) {
                            standbyList = (JSONArray) standbyListObject;
                        }
                    }
                }
            }

            Intent intent = new Intent();
            intent.setAction("AG_UPDATE_DEVICE_LIST");
            intent.setPackage(this.context.getPackageName());
            intent.putExtra("CONNECTED_LIST", connectedList != null ? connectedList.toString() : "[]");
            intent.putExtra("STANDBY_LIST", standbyList != null ? standbyList.toString() : "[]");
            this.context.sendBroadcast(intent);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Width and height go out as string extras; a numeric 1920 in the JSON becomes the text 1920,
     * so receivers must parse it to get a number.
     */
    public final void broadcastRemoteViewVideoSize(JSONObject rootJson) {
        try {
            if (rootJson.has("PARAMS") == false) {
                return;
            }

            Object paramsObject = rootJson.get("PARAMS");

            if (paramsObject instanceof JSONObject == false) {
                return;
            }

            JSONObject paramsJson = (JSONObject) paramsObject;

            if (paramsJson.has("videoWidth") == false) {
                return;
            }

            if (paramsJson.has("videoHeight") == false) {
                return;
            }

            String videoWidth = paramsJson.getString("videoWidth");
            String videoHeight = paramsJson.getString("videoHeight");

            Log.d(TAG, "notifyClientRemoteViewVideoSize ="+videoWidth+" "+videoHeight);

            Intent intent = new Intent();
            intent.setAction("AG_CLIENT_REMOTE_VIEW_VIDEO_SIZE");
            intent.setPackage(this.context.getPackageName());
            intent.putExtra("VIDEO_WIDTH", videoWidth);
            intent.putExtra("VIDEO_HEIGHT", videoHeight);
            this.context.sendBroadcast(intent);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * optJSONObject returns null for a missing or non-object PARAMS or message, and the following
     * call on that null throws into the catch, so such messages end silently. The only inner
     * method acted on is moderationMode; any other inner method, or a missing one, is ignored.
     */
    public final void handleForwardMessage(JSONObject rootJson) {
        try {
            if (rootJson.has("PARAMS") == false) {
                return;
            }

            JSONObject paramsJson = rootJson.optJSONObject("PARAMS");
            paramsJson.optString("uid");
            JSONObject messageJson = paramsJson.optJSONObject("message");
            String method = messageJson.optString("method");

            switch (method) {
                case "moderationMode":
                    // optBoolean yields false when on is absent or not a boolean, so a
                    // moderationMode message without it switches moderator mode off.
                    StateViewModel.isModeratorMode = messageJson.optBoolean("on");
                    Log.d(TAG,"notifyClientForwardMessage, isModeratorMode:" +
                            StateViewModel.isModeratorMode);
                    // The refresh broadcast carries no extras; the new mode exists only in the
                    // static StateViewModel.isModeratorMode set above.
                    Intent intent = new Intent();
                    intent.setAction("CONTROL_PANEL_REFRESH");
                    intent.setPackage(this.context.getPackageName());
                    this.context.sendBroadcast(intent);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Outbound direction: hands a JSON string to the native side and returns its code unchanged,
     * without checking open state or parsing here.
     */
    public int postJsonMessage(String jsonMessage) {
        return jniPostJsonMessage(jsonMessage);
    }
    // <<< EVENT HANDLERS <<<

    // >>> DEVICE STATE >>>
    private static final int STATE_DISCONNECTING = 1;
    /**
     * Values held by mCurrentDevState; only STATE_CONNECTED lets sendAudio and sendVideo reach
     * native, and every other value makes them return Fault.
     */
    private static final int STATE_DISCONNECTED = 2;
    private static final int STATE_CONNECTING = 3;
    private static final int STATE_CONNECTED = 4;

    /**
     * Starts as STATE_CONNECTED, so media sends pass the state check before any connect() call;
     * connect() then moves it to STATE_CONNECTING until a matching connected notification arrives.
     */
    public int mCurrentDevState = STATE_CONNECTED;
    /**
     * Set only by connect() in this class, matched case-insensitively by the connected and
     * disconnected notifications, and used unlocked as the target of sendRemoteTouchEvent.
     */
    public String mCurrentDevUID = "";

    /**
     * Guards mCurrentDevState and mCurrentDevUID. Writers are connect, disconnect and the
     * connected and disconnected broadcasters; readers are sendAudio and sendVideo, which can hold
     * the read lock together.
     */
    public ReadWriteLock mCurrentDevMutex = new ReentrantReadWriteLock();

    /**
     * State and uid are set under the lock before jniConnect, so a connected notification raised
     * during or after that call already finds the uid to match. The boolean passed to native is
     * true on every call from here.
     */
    public void connect(String uid) {
        this.mCurrentDevMutex.writeLock().lock();
        this.mCurrentDevState = STATE_CONNECTING;
        this.mCurrentDevUID = uid;
        this.mCurrentDevMutex.writeLock().unlock();

        jniConnect(uid, true);
    }

    /**
     * Keeps mCurrentDevUID so the later disconnected notification still matches it; the uid
     * argument goes only to native and is not compared with the tracked one. Media sends return
     * Fault from this point because the state is no longer connected.
     */
    public void disconnect(String uid) {
        this.mCurrentDevMutex.writeLock().lock();
        this.mCurrentDevState = STATE_DISCONNECTING;
        this.mCurrentDevMutex.writeLock().unlock();

        jniDisconnect(uid);
    }
    // <<< DEVICE STATE <<<

    // >>> CONNECTIVITY >>>
    public boolean networkConnected = false;

    /**
     * Turns Wi-Fi state broadcasts into change notifications: native hears only transitions, so a
     * second connected broadcast in a row sends nothing, and the same holds for repeated
     * disconnected broadcasts.
     */
    public BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "BROADCAST RECEIVE: " + intent.getAction());

            // Only the network state action is handled; the filter registered in open contains
            // just this action.
            if (intent.getAction().equals("android.net.wifi.STATE_CHANGE")) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                Log.i(TAG, "NETWORK: " + networkInfo.toString());

                // isConnected decides the direction: true moves the flag to connected and calls
                // jniNotifyNetworkIsAvailable once; any other state moves it back and calls
                // jniNotifyNetworkIsNotAvailable once.
                if (networkInfo.isConnected()) {
                    if (networkConnected == false) {
                        networkConnected = true;
                        jniNotifyNetworkIsAvailable();
                    }
                }
                else {
                    if (networkConnected == true) {
                        networkConnected = false;
                        jniNotifyNetworkIsNotAvailable();
                    }
                }
            }
        }
    };
    // <<< CONNECTIVITY <<<

    // >>> COMMANDS >>>
    public void loadBookmarkList(String jsonArrayString) {
        jniLoadBookmarkList(jsonArrayString);
    }

    /**
     * Like the wrappers below, a direct pass-through to the matching native call with no check of
     * open or device state.
     */
    public void autoLayout(String uid) {
        jniAutoLayout(uid);
    }

    public void mute(String uid) {
        jniMute(uid);
    }

    public void unmute(String uid) {
        jniUnmute(uid);
    }

    public void detachCurrentStream() {
        jniDetachCurrentStream();
    }

    public void addManualDevice(String ip) {
        jniAddManualDevice(ip);
    }

    public void bookmark(String uid) {
        jniBookmark(uid);
    }

    public void unbookmark(String uid) {
        jniUnbookmark(uid);
    }

    public void fullScreen(String uid) {
        jniFullScreen(uid);
    }

    /**
     * destId is handed to native unchanged; the same holds for resume below.
     */
    public void play(String uid, int destId) {
        jniPlay(uid, destId);
    }

    public void pause(String uid) {
        jniPause(uid);
    }

    public void resume(String uid, int destId) {
        jniResume(uid, destId);
    }

    public void stop(String uid) {
        jniStop(uid);
    }

    /**
     * Uid recorded by remoteViewOpen and used as the target of setSurface; it stays null until
     * remoteViewOpen has run once.
     */
    public String remoteViewUid;

    /**
     * The user string sent to native comes from getPhoneUserName, not from the name argument, so
     * that argument has no effect here. remoteViewUid is set after the native call, so setSurface
     * targets the new uid only once it returns.
     */
    public void remoteViewOpen(String uid, String name, int width, int height) {
        jniRemoteViewOpen(uid, getPhoneUserName(), width, height);
        this.remoteViewUid = uid;
    }

    /**
     * remoteViewUid is not cleared here, so a later setSurface still targets the last opened uid.
     */
    public void remoteViewClose(String uid) {
        jniRemoteViewClose(uid);
    }

    /**
     * Called with a null surface by broadcastRemoteViewStreamOpened; callers may also pass a
     * surface object of their own.
     */
    public void remoteViewStart(String uid, Object surface) {
        jniRemoteViewStart(uid, surface);
    }

    /**
     * The user name comes from getPhoneUserName, which reads the stored context, so calling this
     * before open throws.
     */
    public void logIn(String uid, String password) {
        jniLogIn(uid, getPhoneUserName(), password);
    }

    public void logOut(String uid) {
        jniLogOut(uid);
    }

    public void setLogPath(String path) {
        jniSetLogPath(path);
    }

    public void setLogLevel(int logLevel) {
        jniSetLogLevel(logLevel);
    }

    public void log(int level, String message) {
        jniLog(level, message);
    }

    /**
     * Single-argument form passes a null argument to native.
     */
    public void logOp(int logOp) {
        jniLogOp(logOp, null);
    }

    public void logOp(int logOp, String argument) {
        jniLogOp(logOp, argument);
    }

    public void logApi(String message) {
        jniLogApi(message);
    }

    public void logCallback(String message) {
        jniLogCallback(message);
    }

    /**
     * Targets remoteViewUid rather than the current device uid; before any remoteViewOpen the uid
     * given to native is null.
     */
    public void setSurface(Surface surface, int width) {
        jniNativeSetSurface(this.remoteViewUid, surface, width);
    }

    /**
     * Uses the uid from connect() without taking mCurrentDevMutex, so it may read the uid while
     * connect is changing it.
     */
    public void sendRemoteTouchEvent(TouchEventData event) {
        jniSendRemoteTouchEvent(this.mCurrentDevUID, event);
    }

    /**
     * The target uid is the static ControlPanel.mUID, not mCurrentDevUID, and the int returned by
     * jniSendImage is discarded, so callers get no result.
     */
    public void sendImage(int imageType, int width, int height, byte[] bytes, int dataSize) {
        Log.d(TAG, "sendImage, macId: " + ControlPanel.mUID + ", " + width + " X " + height + ", aDataSize:" + dataSize);
        jniSendImage(ControlPanel.mUID, imageType, width, height, bytes, dataSize);
    }

    /**
     * Returns ErrorCode.NotInitialized when open has not stored a context, ErrorCode.Fault when
     * the tracked state is anything but connected, and otherwise the native send result. For
     * example, right after connect() the state is STATE_CONNECTING and frames return Fault until
     * the matching connected notification arrives.
     */
    public int sendAudio(int sourceId, long timestamp, byte[] bytes, int bytesLength) {
        /* Return fault as default if last operation is pending */

        if (null == this.context) {
            return ErrorCode.NotInitialized;
        }

        int res = ErrorCode.Fault;

        // The read lock lets audio and video sends run together while keeping connect, disconnect
        // and the connection notifications from changing the state during a send.
        this.mCurrentDevMutex.readLock().lock();

        /* Only send if connected and the last operation is done */

        if (this.mCurrentDevState == STATE_CONNECTED) {
            res = jniSendAudio(sourceId, timestamp, bytes, bytesLength);
        }

        this.mCurrentDevMutex.readLock().unlock();

        return res;
    }

    /**
     * Same gating and results as sendAudio; the Fault default is assigned before the context check
     * here, which does not change what is returned.
     */
    public int sendVideo(int sourceId, long timestamp, boolean isKeyFrame, int width, int height, byte[] bytes, int bytesLength) {
        /* Return fault as default if last operation is pending */

        int res = ErrorCode.Fault;

        if (null == this.context) {
            return ErrorCode.NotInitialized;
        }

        this.mCurrentDevMutex.readLock().lock();

        /* Only send if connected and the last operation is done */

        if (this.mCurrentDevState == STATE_CONNECTED) {
            // The native result is returned as is, so a frame that passes the state check can
            // still fail on the native side.
            res = jniSendVideo(sourceId, timestamp, isKeyFrame, width, height, bytes, bytesLength);
        }

        this.mCurrentDevMutex.readLock().unlock();

        return res;
    }

    /**
     * Reads the platform Build field directly; no context is needed.
     */
    public String getPhoneManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    public String getPhoneModel() {
        return android.os.Build.MODEL;
    }

    /**
     * Returns the cached name from the private deviceName preferences under key USER. When the
     * cached value is empty, it reads the system's global device name, saves it with apply and
     * returns it, so later calls skip the settings lookup. Both steps read the stored context, so
     * this must run after open sets it.
     */
    @SuppressLint("HardwareIds")
    public String getPhoneUserName() {

        SharedPreferences deviceNamePreferences = this.context.getSharedPreferences("deviceName", 0);
        String name = deviceNamePreferences.getString("USER", "");
        ContentResolver cr = this.context.getApplicationContext().getContentResolver();

        if ("".equals(name)) {
            name = Settings.Global.getString(cr, Settings.Global.DEVICE_NAME);
            // apply writes asynchronously, so an immediate second call in the same process still
            // sees the value through the in-memory preferences.
            deviceNamePreferences.edit().putString("USER", name).apply();
        }

        return name;
    }

    /**
     * Returns an empty string when contact reading is not granted or the profile has no row.
     * Otherwise it reads the first profile row and takes its display name only in the cases
     * checked below.
     */
    public String getUserDisplayName() {
        if (hasPermission(this.context.getApplicationContext(), Manifest.permission.READ_CONTACTS) == false) {
            return "";
        }

        String displayname = "";

        String[] projection = new String[]{ContactsContract.Contacts._ID
                , ContactsContract.Contacts.DISPLAY_NAME
                , ContactsContract.Contacts.LOOKUP_KEY
                , ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
                , ContactsContract.Contacts.IS_USER_PROFILE
        };

        // Queries the device owner's profile rather than the general contacts table; the result
        // can be null, which is handled below.
        Cursor cursor = this.context.getApplicationContext().getContentResolver().query(ContactsContract.Profile.CONTENT_URI, projection, null, null, null);

        if (cursor != null) {
            int count = cursor.getCount();

            // An empty profile has no row to read
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(ContactsContract.Contacts.IS_USER_PROFILE);
                int isUserProfile = cursor.getInt(columnIndex);


                // The name is taken when the profile has exactly one row, or when it has more and
                // the first row is flagged as the user profile. With count 2 and flag 0 the name
                // stays empty; with count 2 and flag 1 it is read.
                if ((count == 1) || ((count > 1) && (isUserProfile == 1))) {

                    columnIndex = cursor.getColumnIndex(ContactsContract.Profile.DISPLAY_NAME);
                    displayname = cursor.getString(columnIndex);

                }

                Log.i(TAG, "[" + isUserProfile + "] - " + displayname);
            }
            // Closed whether or not a row was read, so the cursor does not leak on the
            // empty-profile path.
            cursor.close();
        }

        return displayname;
    }

    /**
     * checkCallingOrSelfPermission passes if either the calling process or this app holds the
     * permission.
     */
    public boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
    // <<< COMMANDS <<<

    // >>> HELPER >>>
    public WifiManager.MulticastLock multicastLock = null;
    // <<< HELPER <<<



    // >>> JNI >>>
    public final native int jniOpen(String productName, String productVersion, String productVendor, String productModel, int videoWidth, int videoHeight);

    /**
     * Called by close on every call, even when open failed or never ran.
     */
    public final native void jniClose();

    /**
     * Called only from the receiver and open, on transitions of networkConnected.
     */
    public final native void jniNotifyNetworkIsAvailable();

    public final native void jniNotifyNetworkIsNotAvailable();

    public final native void jniLog(int logLevel, String logMessage);

    public final native void jniLogOp(int logOp, String arg);

    public final native void jniLogApi(String apiMessage);

    public final native void jniAddManualDevice(String ip);

    public final native void jniBookmark(String uid);

    public final native void jniUnbookmark(String uid);

    public final native void jniFullScreen(String uid);

    public final native void jniMute(String uid);

    public final native void jniUnmute(String uid);

    public final native void jniPlay(String uid, int destId);

    public final native void jniPause(String uid);

    public final native void jniResume(String uid, int destId);

    public final native void jniStop(String uid);

    public final native void jniRemoteViewOpen(String uid, String user, int width, int height);

    public final native void jniRemoteViewClose(String uid);

    public final native void jniRemoteViewStart(String uid, Object surface);

    public final native void jniNativeSetSurface(String uid, Surface surface, int width);

    public final native void jniLogIn(String uid, String user, String password);

    public final native void jniLogOut(String uid);

    /**
     * Takes the touch data object as a whole; its fields are read on the native side.
     */
    public final native void jniSendRemoteTouchEvent(String uid, TouchEventData event);

    public final native int jniSendImage(String uid, int imageType, int width, int height, byte[] buf, int aDataSize);

    /**
     * The return value is passed back unchanged by sendVideo; the first argument receives the
     * sourceId given there.
     */
    public final native int jniSendVideo(int videoType, long timestamp, boolean isKeyFrame, int width, int height, byte[] buf, int size);

    public final native int jniSendAudio(int audioType, long timestamp, byte[] buf, int size);

    /**
     * Backs postJsonMessage; its code is returned to that method's caller unchanged.
     */
    public final native int jniPostJsonMessage(String jsonMessage);

    public final native void jniSetLogPath(String path);

    public final native void jniSetLogLevel(int level);

    public final native void jniLogCallback(String message);

    /**
     * Backs connect, which passes true as the boolean on every call.
     */
    public final native void jniConnect(String uid, boolean isBR);

    public final native void jniDisconnect(String uid);

    /**
     * Replies to a source request under its ticket id with the given code; every source handler
     * above calls it last, after its action, so a handler that throws never reaches it.
     */
    public final native void jniNotifySourcResult(long ticketId, int result);

    public final native void jniAutoLayout(String uid);

    public final native void jniLoadBookmarkList(String jsonArrayString);

    /**
     * Declared to return an int, but detachCurrentStream discards the value.
     */
    public final native int jniDetachCurrentStream();
    // <<< JNI <<<
}
