/*
 * Hosts the device list screen and keeps a shared control panel in step with device events sent as
 * local broadcasts. onCreate logs the codecs the device supports and its build details. It then
 * registers one receiver for every event action, creates the shared helper and the control panel,
 * and wires the list, the address field and the back key. The receiver reads each event's extras
 * and updates the panel, the list adapter, the progress bar and the login dialog, or asks the
 * helper to show an error dialog. On destroy the helper is released and the receiver unregistered,
 * undoing the setup from onCreate.
 */
package com.quatalio.miraair.bop2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quatalio.bop2.AGCommon;
import com.quatalio.bop2.AGHelper;
import com.quatalio.bop2.ErrorCode;
import com.quatalio.bop2.GsonBean;
import com.quatalio.miraair.R;
import com.quatalio.miraair.component.ProgressBar;

import java.util.Arrays;

import unnamed.HamburgerClickListener;
import unnamed.ClearTextClickListener;
import unnamed.IpTextWatcher;
import unnamed.IpKeyListener;

public class ListActivity extends AppCompatActivity {

    /**
     * Static handle to the live activity, set in onCreate; the notice dialog and the package
     * manager lookup go through it.
     */
    public static Activity mActivity;
    public static final String TAG = ListActivity.class.getSimpleName();
    /**
     * One progress bar shared through a static field; connection, PIN and login events dismiss it.
     */
    public static ProgressBar progressBar = new ProgressBar();
    /**
     * Static panel for the current device; it is created in onCreate, and the receiver and
     * lifecycle callbacks call it without a null check, so they rely on onCreate having run first.
     */
    public static ControlPanel mControlPanel = null;
    public RecyclerView recyclerView;
    public ListAdapter adapter;
    public ImageView hamburgerButton;
    public EditText ipEditText;
    public RelativeLayout clearTextLayout;
    /**
     * Created on the first PIN request that needs user input; later requests reuse it through
     * showDialog.
     */
    public LoginDialog loginDialog = null;
    /**
     * Holds the checkbox state of the notice dialog until OK is pressed and the value is written
     * to preferences.
     */
    public boolean chromebookBoxChecked = false;
    /**
     * Cleared by a login failure and set again by the next client error, so the first client error
     * after a failed login shows no dialog.
     */
    public boolean showClientErrors = true;

    /**
     * Masks out the size bits of screenLayout and compares them with LARGE, so both large and
     * extra-large screens count as tablets; a normal or small phone screen gives false.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Every action the receiver handles must be listed here or its intent never arrives.
     * Registration is not exported, so only broadcasts sent from inside the app are delivered.
     */
    public void initAGHelperBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("AGHELPER_SAVE_BOOKMARK_LIST");
        intentFilter.addAction("AGHELPER_UPDATE_DEVICE_LIST");
        intentFilter.addAction("AGHELPER_BOOKMARK");
        intentFilter.addAction("AGHELPER_UNBOOKMARK");
        intentFilter.addAction("AGHELPER_ENABLE_REMOTE_VIEW");
        intentFilter.addAction("AGHELPER_DISABLE_REMOTE_VIEW");
        intentFilter.addAction("AGHELPER_SET_STATE");
        intentFilter.addAction("AGHELPER_SET_STREAM_LAYOUT");
        intentFilter.addAction("AGHELPER_CLIENT_CONNECTION_FAILED");
        intentFilter.addAction("AGHELPER_CLIENT_CONNECTED");
        intentFilter.addAction("AGHELPER_CLIENT_DISCONNECTED");
        intentFilter.addAction("AGHELPER_CLIENT_SET_CAPABILITIES");
        intentFilter.addAction("AGHELPER_SET_PIN_CODE_CONFIG");
        intentFilter.addAction("AGHELPER_CLIENT_LOGIN_FAILED");
        intentFilter.addAction("AGHELPER_CLIENT_LOGGED_IN");
        intentFilter.addAction("AGHELPER_CLIENT_OPEN_STREAM_FAILED");
        intentFilter.addAction("AGHELPER_CLIENT_STREAM_OPENED");
        intentFilter.addAction("AGHELPER_CLIENT_REMOTE_VIEW_STREAM_OPENED");
        intentFilter.addAction("AGHELPER_CLIENT_STREAM_WILL_BE_CLOSED");
        intentFilter.addAction("AGHELPER_CLIENT_STREAM_CLOSED");
        intentFilter.addAction("AGHELPER_CLIENT_START_STREAM_FAILED");
        intentFilter.addAction("AGHELPER_CLIENT_STREAM_STARTED");
        intentFilter.addAction("AGHELPER_CLIENT_STREAM_STOPPED");
        intentFilter.addAction("AGHELPER_CLIENT_STREAM_PAUSED");
        intentFilter.addAction("AGHELPER_CLIENT_RESUME_STREAM_FAILED");
        intentFilter.addAction("AGHELPER_CLIENT_STREAM_RESUMED");
        intentFilter.addAction("AGHELPER_CLIENT_KICK_OUT");
        intentFilter.addAction("AGHELPER_CLIENT_ERROR");
        intentFilter.addAction("AGHELPER_CLIENT_REMOTE_VIEW_ENABLED");
        intentFilter.addAction("AGHELPER_ONE_TO_MANY_MAXIMUM");
        intentFilter.addAction("AGHELPER_ALREADY_CONNECTED");
        intentFilter.addAction("AGHELPER_PERMISSION_GRANTED");
        intentFilter.addAction("AGHELPER_PERMISSION_UNGRANTED");
        intentFilter.addAction("CONTROL_PANEL_REFRESH");
        // Paired with unregisterReceiver in onDestroy; registering twice without unregistering
        // would deliver each event twice.
        ContextCompat.registerReceiver(this, mAGHelperBroadcast, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Builds a one-time notice that outside touches cannot dismiss. Pressing OK stores the
     * checkbox state, so onCreate skips the dialog on later launches only when the box was
     * checked.
     */
    public void initChromeBookDialog() {
        final Dialog dialog = new Dialog(mActivity, R.style.Dialog);
        dialog.setContentView(R.layout.dialog_chromebook);
        dialog.setCanceledOnTouchOutside(false);
        final SharedPreferences sharedPreferences = getSharedPreferences("data", MODE_PRIVATE);
        CheckBox checkBox = dialog.findViewById(R.id.chromebook_show_box);
        // Both branches store isChecked, so the field always mirrors the checkbox, and an
        // untouched box leaves it false.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    chromebookBoxChecked = isChecked;
                } else {
                    chromebookBoxChecked = isChecked;
                }
            }
        });

        TextView chromeBook_OK = dialog.findViewById(R.id.chromebook_button_ok);
        chromeBook_OK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("chromebook_box", chromebookBoxChecked);
                // commit writes synchronously, so the flag is on disk before the dialog closes and
                // before any later onCreate reads it.
                editor.commit();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        Log.i(TAG, "onCreate");
        // Tablets may rotate freely and phones are held in portrait; isTablet uses the
        // large-screen test above.
        if (isTablet(this)) { //tablet
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            Log.i(TAG, "Tablet screen can rotation " + isTablet(this));
        } else {//phone
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Log.i(TAG, "Phone screen can't rotation " + isTablet(this));
        }
        // Must be set before initChromeBookDialog and the package manager lookup below, both of
        // which read it.
        mActivity = this;
        final Window win = getWindow();
        // Passing 0 turns off window animations for this screen.
        win.setWindowAnimations(0);
        //檢查是否有支援的編碼器和解碼器
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo[] mediaCodecInfos = mediaCodecList.getCodecInfos();
        //解碼軟體
        Log.i(TAG, "SupportCodec_decoder_list：");
        for (MediaCodecInfo mediaCodecInfo : mediaCodecInfos) {
            if (!mediaCodecInfo.isEncoder()) {
                final String codecName = mediaCodecInfo.getName();
                // Decoders without the prefix are skipped here, so only software decoders are
                // logged in this pass.
                if (!codecName.startsWith("OMX.google")) {//排除硬體解碼器
                    continue;
                }
                Log.i(TAG, "SupportCodec_sw_decoder->" + codecName);
            }
        }
        //解碼硬體
        for (MediaCodecInfo mediaCodecInfo : mediaCodecInfos) {
            if (!mediaCodecInfo.isEncoder()) {
                final String codecName = mediaCodecInfo.getName();
                // The opposite test: decoders with the prefix are skipped, leaving only hardware
                // decoders.
                if (codecName.startsWith("OMX.google")) {//排除軟體解碼器
                    continue;
                }
                Log.i(TAG, "SupportCodec_hw_decoder->" + codecName);
            }
        }

        //編碼軟體
        Log.i(TAG, "SupportCodec_encode_list：");
        for (MediaCodecInfo mediaCodecInfo : mediaCodecInfos) {
            if (mediaCodecInfo.isEncoder()) {
                final String codeName = mediaCodecInfo.getName();
                if (codeName.startsWith("OMX.google")) {//排除硬體編碼器
                    Log.i(TAG, "SupportCodec_sw_encode->" + codeName);
                }
            }
        }
        //編碼硬體
        for (MediaCodecInfo mediaCodecInfo : mediaCodecInfos) {
            if (mediaCodecInfo.isEncoder()) {
                final String codeName = mediaCodecInfo.getName();
                if (!codeName.startsWith("OMX.google")) {//排除軟體編碼器
                    Log.i(TAG, "SupportCodec_hw_encode->" + codeName);
                }
            }
        }
        //============================ 螢幕錄製顯示support的Types有哪些 start=======================================================================
        MediaCodecList codecList = new MediaCodecList(-1);
        Log.i(TAG, "SupportTypes_list:");
        // Logs each encoder that accepts AVC video, and then only the color formats of that
        // encoder that match one of the six YUV cases below; all other formats fall through the
        // switch silently.
        for (MediaCodecInfo codecInfo : codecList.getCodecInfos()) {
            if (codecInfo.isEncoder()) { // 只檢查編碼器
                for (String type : codecInfo.getSupportedTypes()) {
                    if (type.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) { // 檢查是否支援 H.264 編碼類型
                        Log.d(TAG, "Video Encoder name: " + codecInfo.getName() + "  " + type);
                        MediaCodecInfo.CodecCapabilities caps = codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                        for (int colorFormat : caps.colorFormats) {
                             switch (colorFormat) {
                                 case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV411Planar:      //17(0x00000011)
                                 case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV411PackedPlanar://18(0x00000012)
                                 case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:      //19(0x00000013)
                                 case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar://20(0x00000014)
                                 case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:  //21(0x00000015)
                                 case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar: {//39(0x00000027)

                                     Log.d(TAG, "==> Supported color formats: " + colorFormat);
                                     // The break only leaves the switch, so the loop goes on to
                                     // the next color format.
                                     break;
                                 }
                             }
                        }
                    }
                }
            }
        }

        //=============================螢幕錄製顯示支援的media 大小 start===================================================================
        MediaCodecList mediaCodecList2 = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] mediaCodecInfos2 = mediaCodecList2.getCodecInfos();
        Log.i(TAG, "SupportMedia_list:");
        for (MediaCodecInfo mediaCodecInfo : mediaCodecInfos2) {
            if (mediaCodecInfo.isEncoder()) {
                for (String type : mediaCodecInfo.getSupportedTypes()) {
                    // The type is matched ignoring case, unlike the exact match in the pass above.
                    if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                        MediaCodecInfo.CodecCapabilities capabilities = mediaCodecInfo.getCapabilitiesForType(type);
                        // Capabilities are checked for null before their video capabilities and
                        // profile levels are read.
                        if (capabilities != null) {
                            int[] colorFormats = capabilities.colorFormats;
                            Log.i(TAG, "Supported color formats: " + Arrays.toString(colorFormats));
                            Log.i(TAG, "Supported frame rates: " + capabilities.getVideoCapabilities().getSupportedFrameRates());
                            Log.i(TAG, "Supported bitrates: " + capabilities.getVideoCapabilities().getBitrateRange());
                            MediaCodecInfo.CodecProfileLevel[] profileLevels = capabilities.profileLevels;
                            for (MediaCodecInfo.CodecProfileLevel level : profileLevels) {
                                Log.i(TAG, "Supported Profile: " + level.profile + ", Level: " + level.level);
                            }
                        }
                    }
                }
            }
        }

        // Registered before the helper and panel exist; the handlers dereference mControlPanel and
        // adapter, which are assigned further down in this method.
        initAGHelperBroadcastReceiver();
        // The shared instance must exist before anything below calls SharedInstance, including the
        // panel setup and setLogPath.
        AGHelper.CreateSharedInstance(this);
        mControlPanel = new ControlPanel(this, findViewById(R.id.control_panel_layout));
        // The current device is read under its mutex so it cannot change between the null check
        // and attach; with no current device the panel keeps its initial visibility.
        synchronized (AGHelper.SharedInstance().mCurrentDevMutex) {
            if (AGHelper.SharedInstance().mCurrentDev != null) {
                mControlPanel.attach(AGHelper.SharedInstance().mCurrentDev);
                mControlPanel.setVisibility(View.VISIBLE);
            }
        }
        PackageManager pm = mActivity.getPackageManager();
        // Only when the package manager reports this system feature is the stored flag checked,
        // and the notice is shown while the flag is still false.
        if (pm.hasSystemFeature("org.chromium.arc.device_management")) {//device is chromebook
            Log.w(TAG, "CHROMEBOOK = true");
            SharedPreferences sharedPreferences = getSharedPreferences("data", MODE_PRIVATE);
            boolean noticeDismissed = sharedPreferences.getBoolean("chromebook_box", false);
            if (!noticeDismissed) {
                initChromeBookDialog();
            }
        }
        // The adapter receives the activity; the broadcast handlers call notifyDataSetChanged on
        // it when the device list or a connection changes.
        recyclerView = findViewById(R.id.rv);
        adapter = new ListAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        hamburgerButton = findViewById(R.id.pic_hamburger);
        HamburgerClickListener hamburgerClickListener = new HamburgerClickListener(this);
        hamburgerButton.setOnClickListener(hamburgerClickListener);

        clearTextLayout = findViewById(R.id.clear_text);
        ClearTextClickListener clearTextClickListener = new ClearTextClickListener(this);
        clearTextLayout.setOnClickListener(clearTextClickListener);

        ipEditText = findViewById(R.id.editIP);
        // Plain text with suggestions turned off, so the keyboard offers no autocomplete for the
        // address being typed.
        ipEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Installs the pass-through filter defined below, which replaces any filters set earlier
        // on the field.
        setEditTextInputSpace(ipEditText);
        IpTextWatcher ipTextWatch = new IpTextWatcher(this);
        ipEditText.addTextChangedListener(ipTextWatch);
        IpKeyListener ipKeyListener = new IpKeyListener(this);
        ipEditText.setOnKeyListener(ipKeyListener);

        String filesDir = getFilesDir().getAbsolutePath();
        Log.i(TAG, "path_logger =" + filesDir);
        // The helper writes its logs under the app's private files directory, the same path logged
        // just above.
        AGHelper.SharedInstance().setLogPath(filesDir);
        Log.i(TAG, "DeviceInfo_產品名稱：" + Build.PRODUCT);
        Log.i(TAG, "DeviceInfo_設備名稱：" + Build.DEVICE);
        Log.i(TAG, "DeviceInfo_版本號碼：" + Build.DISPLAY);
        Log.i(TAG, "DeviceInfo_製造商：" + Build.MANUFACTURER);
        Log.i(TAG, "DeviceInfo_CPU+ABI：" + Build.CPU_ABI);
        Log.i(TAG, "DeviceInfo_型號：" + Build.MODEL);
        Log.i(TAG, "DeviceInfo_晶片：" + Build.BOARD);
        Log.i(TAG, "DeviceInfo_版號：" + Build.ID);
        Log.i(TAG, "DeviceInfo_品牌：" + Build.BRAND);
        Log.i(TAG, "DeviceInfo_硬體：" + Build.HARDWARE);
        Log.i(TAG, "DeviceInfo_Android版本：" + Build.VERSION.SDK_INT);
        // Asked once at startup; the SET_STATE handler asks again after a device finishes
        // connecting.
        AGHelper.SharedInstance().requestMediaProjectionPermission(this);
        // Refreshes the list once all setup is done, so rows reflect the helper's current data.
        adapter.notifyDataSetChanged();

        // Back sends the whole task to the background instead of finishing, so the activity, the
        // helper and the receiver stay alive; only onDestroy tears them down.
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true /**** callback enabled ****/) {
            @Override
            public void handleOnBackPressed() {
                moveTaskToBack(true);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");
    }

    /**
     * Tears down in the reverse of onCreate: the shared helper is released first, then the
     * receiver registered in onCreate is removed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        AGHelper.ReleaseSharedInstance();
        unregisterReceiver(mAGHelperBroadcast);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i(TAG, "onResume");

        // The panel redraws on each return to the foreground, picking up changes made while the
        // screen was hidden.
        mControlPanel.refresh();

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * The filter returns source unchanged, so every typed or pasted character is accepted as it
     * is.
     */
    public static void setEditTextInputSpace(EditText editText) {
        InputFilter filter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                return source;
            }
        };
        editText.setFilters(new InputFilter[]{filter});

    }

    /**
     * Only a finger-down event is checked. When it lands outside the focused text field, the soft
     * keyboard is hidden and the address field loses focus; the event is still passed on to super
     * in every case.
     */
    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            //獲得當前得到焦點的View
            View v = getCurrentFocus();
            if (v != null) {
                Log.d(TAG, "ListActivity_DispatchTouchEvent_ID：" + v.getId());
                if (isShouldHideKeyBord(v, ev)) {
                    //獲得InputMethodManager
                    IBinder token = v.getWindowToken();
                    // A view not attached to a window has no token, and hiding the keyboard needs
                    // one, so that step is skipped while the field is still cleared.
                    if (token != null) {
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    // Always clears the address field, even when the focused view that triggered
                    // the hide is some other EditText.
                    if (ipEditText != null) {
                        ipEditText.clearFocus();
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns true only when v is an EditText and the touch lies outside its bounds; any other
     * view returns false. Bounds come from the view's window position plus its size, with strict
     * comparisons, so a touch exactly on an edge counts as outside. Example: a field at (100, 200)
     * of size 300x50 spans x 100..400 and y 200..250; a touch at (150, 220) keeps the keyboard,
     * while one at (100, 220) or (150, 260) hides it.
     */
    public boolean isShouldHideKeyBord(View v, MotionEvent event) {
        boolean isHide = false;
        if (v instanceof EditText) {
            int[] leftTop = {0, 0};
            v.getLocationInWindow(leftTop);
            //獲得相應View 上邊和左邊
            int leftEdge = leftTop[0];
            int topEdge = leftTop[1];
            // 獲得相應View下邊和右邊
            int bottomEdge = topEdge + v.getHeight();
            int rightEdge = leftEdge + v.getWidth();
            // hide the keyboard when the touch is outside the EditText
            if (!(event.getX() > leftEdge && event.getX() < rightEdge && event.getY() > topEdge && event.getY() < bottomEdge)) {
                isHide = true;
            }
        }
        return isHide;
    }

    /**
     * Runs on the main thread, which lets it touch views directly. Most branches compare the
     * event's UID with the panel's UID ignoring case, so events for other devices leave the panel
     * alone.
     */
    public BroadcastReceiver mAGHelperBroadcast = new BroadcastReceiver() {
        @SuppressLint("ResourceType")
        @Override
        public void onReceive(Context context, Intent intent) {
            // The switch handles only CONTROL_PANEL_REFRESH; that action matches none of the if
            // branches below, so it ends after the refresh.
            switch (intent.getAction()) {
                case "CONTROL_PANEL_REFRESH": {
                    mControlPanel.refresh();
                }
                break;
            }
            if (intent.getAction().equals("AGHELPER_SAVE_BOOKMARK_LIST")) {

            } else if (intent.getAction().equals("AGHELPER_UPDATE_DEVICE_LIST")) {
                // When the device shown in the panel appears in the filtered list, it is treated
                // as back on standby, and the panel is hidden and detached. Example: panel UID
                // "ab12" and a list entry "AB12" compare equal ignoring case, so the panel closes.
                String uid = mControlPanel.getUID();
                if (uid.length() > 0) {
                    // The filtered list is iterated under its mutex so the helper cannot change it
                    // mid-loop; the break stops after the first match.
                    synchronized (AGHelper.SharedInstance().mStandbyListMutex) {
                        for (GsonBean dev : AGHelper.SharedInstance().mFilteredList) {
                            if (uid.compareToIgnoreCase(dev.getUID()) == 0) {
                                mControlPanel.setVisibility(View.GONE);
                                mControlPanel.detach();
                                break;
                            }
                        }
                    }
                }
                // The adapter refreshes whether or not the panel was closed.
                adapter.notifyDataSetChanged();
            } else if (intent.getAction().equals("AGHELPER_BOOKMARK")) {
                final String uid = intent.getStringExtra("UID");
                if (uid.compareToIgnoreCase(mControlPanel.getUID()) == 0) {
                    mControlPanel.setBookmarked();
                    mControlPanel.refresh();
                }
            } else if (intent.getAction().equals("AGHELPER_UNBOOKMARK")) {
                final String uid = intent.getStringExtra("UID");
                if (uid.compareToIgnoreCase(mControlPanel.getUID()) == 0) {
                    mControlPanel.setUnbookmarked();
                    mControlPanel.refresh();
                }
            } else if (intent.getAction().equals("AGHELPER_ENABLE_REMOTE_VIEW")) {
                final String uid = intent.getStringExtra("UID");
            } else if (intent.getAction().equals("AGHELPER_DISABLE_REMOTE_VIEW")) {
                final String uid = intent.getStringExtra("UID");
            } else if (intent.getAction().equals("AGHELPER_SET_STATE")) {
                final String uid = intent.getStringExtra("UID");
                // Missing state extras default to -1, which matches none of the state branches
                // below, so such an event changes nothing.
                final int oldState = intent.getIntExtra("OLD_STATE", -1);
                final int newState = intent.getIntExtra("NEW_STATE", -1);
                //處理控制面板
                if (newState == AGCommon.BOP_DEVICE_STATE_DISCONNECTING
                        || newState == AGCommon.BOP_DEVICE_STATE_CONNECTING) {
                    if (uid.compareToIgnoreCase(mControlPanel.getUID()) == 0) {
                        mControlPanel.setState(newState);
                        mControlPanel.refresh();
                    }
                } else if (newState == AGCommon.BOP_DEVICE_STATE_CONNECTED) {
                    progressBar.dismissProgressBar();
                    // When record-audio permission is already held, it is saved to the helper
                    // first, so the isAudioPermissionGranted check below can see it.
                    if (AGHelper.SharedInstance().hasRecordAudioPermission(ListActivity.this)) {
                        AGHelper.SharedInstance().saveAudioPermission(true);
                    }
                    // Only a fresh connection, arriving from CONNECTING, attaches the device,
                    // shows the panel, schedules the unmute and resets the login error. A
                    // CONNECTED event from any other state only updates the panel's state.
                    if (oldState == AGCommon.BOP_DEVICE_STATE_CONNECTING) {
                        final GsonBean dev = AGHelper.SharedInstance().getDevByUID(uid);
                        mControlPanel.attach(dev);
                        mControlPanel.setState(newState);
                        mControlPanel.setVisibility(View.VISIBLE);
                        mControlPanel.refresh();

                        // The handler uses this thread's looper, so the unmute runs on the main
                        // thread one second after the connection event, and only when audio
                        // permission is recorded as granted.
                        Handler handler = new Handler();
                        if (AGHelper.SharedInstance().isAudioPermissionGranted()) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    AGHelper.SharedInstance().unmute(uid);
                                }
                            }, 1000);
                        }
                        AGHelper.SharedInstance().mLoginErrorCode = ErrorCode.Success;
                        AGHelper.SharedInstance().requestMediaProjectionPermission(ListActivity.this);
                    } else {
                        mControlPanel.setState(newState);
                        mControlPanel.refresh();
                    }
                } else if (newState == AGCommon.BOP_DEVICE_STATE_PROJECTING
                        || newState == AGCommon.BOP_DEVICE_STATE_PAUSED) {
                    if (uid.compareToIgnoreCase(mControlPanel.getUID()) == 0) {
                        mControlPanel.setState(newState);
                        mControlPanel.refresh();
                    }
                } else if (newState == AGCommon.BOP_DEVICE_STATE_OFFLINE
                        || newState == AGCommon.BOP_DEVICE_STATE_STANDBY) {
                    if (uid.compareToIgnoreCase(mControlPanel.getUID()) == 0) {
                        mControlPanel.setState(newState);
                        mControlPanel.setVisibility(View.GONE);
                        mControlPanel.detach();
                        mControlPanel.refresh();
                    }
                }
            } else if (intent.getAction().equals("AGHELPER_SET_STREAM_LAYOUT")) {
                final String uid = intent.getStringExtra("UID");
                // Missing extras fall back to the invalid stream id and -1 for position, geometry
                // and count; these values are passed to the panel unchanged.
                final long stream_id = intent.getLongExtra("STREAM_ID", AGCommon.INVALID_STREAM_ID);
                final int position = intent.getIntExtra("POSITION", -1);
                final int x = intent.getIntExtra("X", -1);
                final int y = intent.getIntExtra("Y", -1);
                final int width = intent.getIntExtra("WIDTH", -1);
                final int height = intent.getIntExtra("HEIGHT", -1);
                final int streaming_count = intent.getIntExtra("NUM_OF_PROJECTINGS", -1);
                if (uid.compareToIgnoreCase(mControlPanel.getUID()) == 0) {
                    mControlPanel.setStreamLayout(stream_id, position, x, y, width, height, streaming_count);
                    mControlPanel.refresh();
                }
            } else if (intent.getAction().equals("AGHELPER_CLIENT_CONNECTION_FAILED")) {
                final String uid = intent.getStringExtra("UID");
                final int error_code = intent.getIntExtra("ERROR_CODE", -1);
                // Only the panel's own device resets the panel to offline, but the error dialog
                // and list refresh happen for every failed device.
                if (uid.compareToIgnoreCase(mControlPanel.getUID()) == 0) {
                    mControlPanel.setVisibility(View.GONE);
                    mControlPanel.setState(AGCommon.BOP_DEVICE_STATE_OFFLINE);
                    mControlPanel.detach();
                    mControlPanel.refresh();
                }
                final GsonBean dev = AGHelper.SharedInstance().getDevByUID(uid);
                // When the helper no longer knows the device, the dialog shows its UID in place of
                // a name.
                AGHelper.SharedInstance().showConnectFailedErrorDialog(ListActivity.this, dev != null ? dev.getName() : uid, error_code);
                adapter.notifyDataSetChanged();
            } else if (intent.getAction().equals("AGHELPER_CLIENT_CONNECTED")) {
                final String uid = intent.getStringExtra("UID");
                AGHelper.SharedInstance().mLoginErrorCode = ErrorCode.Success;
            } else if (intent.getAction().equals("AGHELPER_CLIENT_DISCONNECTED")) {
                final String uid = intent.getStringExtra("UID");
                AGHelper.SharedInstance().mLoginErrorCode = ErrorCode.Success;
                adapter.notifyDataSetChanged();
            } else if (intent.getAction().equals("AGHELPER_CLIENT_SET_CAPABILITIES")) {
                // The flag is read from an extra whose key is "0"; only the string "1" opens
                // remote view and any other value closes it.
                final String enabled = intent.getStringExtra("0");
                if (enabled.equals("1")) {
                    mControlPanel.setRemoteViewOpen();
                } else {
                    mControlPanel.setRemoteViewClose();
                }
            } else if (intent.getAction().equals("AGHELPER_SET_PIN_CODE_CONFIG")) {
                final String uid = intent.getStringExtra("UID");
                final int type = intent.getIntExtra("PIN_CODE_TYPE", -1);
                final int length = intent.getIntExtra("PIN_CODE_LENGTH", -1);
                // With no PIN code the client logs in straight away with an empty PIN. Any other
                // type, including the default -1, asks the user through the login dialog.
                if (type == AGCommon.BOP_PIN_CODE_TYPE_NONE) {
                    progressBar.dismissProgressBar();
                    AGHelper.SharedInstance().logIn(uid, "");
                } else {
                    // A new Dialog object is built on each request, but it is only used the first
                    // time, when the login dialog is created; later requests call showDialog on
                    // the existing one.
                    Dialog dialog = new Dialog(ListActivity.this, R.style.Dialog);
                    progressBar.dismissProgressBar();
                    if (loginDialog == null) {
                        loginDialog = new LoginDialog(ListActivity.this, dialog);
                    } else {
                        loginDialog.showDialog();
                    }
                }
            } else if (intent.getAction().equals("AGHELPER_CLIENT_LOGIN_FAILED")) {
                // Suppresses the dialog for the next client error, which may follow this failure;
                // the AGHELPER_CLIENT_ERROR branch sets the flag again.
                showClientErrors = false;
                progressBar.dismissProgressBar();
                final String uid = intent.getStringExtra("UID");
                final int error_code = intent.getIntExtra("ERROR_CODE", -1);
                // Every login error code is stored. Only Timeout gets extra handling: the current
                // device is disconnected and the login-timeout dialog is shown.
                AGHelper.SharedInstance().mLoginErrorCode = error_code;

                switch (error_code) {
                    case ErrorCode.Timeout: {
                        // The current device is disconnected under its mutex, so it cannot be
                        // cleared between the null check and the disconnect call.
                        synchronized (AGHelper.SharedInstance().mCurrentDevMutex) {
                            if (AGHelper.SharedInstance().mCurrentDev != null) {
                                Log.i(TAG, "DISCONNECT " + AGHelper.SharedInstance().mCurrentDev.getName() + " " + AGHelper.SharedInstance().mCurrentDev.getUID() + " " + AGHelper.SharedInstance().mCurrentDev.getState() + " " + AGHelper.SharedInstance().mCurrentDev.getBookmarked());
                                AGHelper.SharedInstance().disconnect(AGHelper.SharedInstance().mCurrentDev.getUID());
                            }
                        }
                        // Closes any open PIN prompt before the timeout dialog is shown.
                        if (loginDialog != null) {
                            loginDialog.dismissDialog();
                        }
                        final GsonBean dev = AGHelper.SharedInstance().getDevByUID(uid);

                        AGHelper.SharedInstance().showLoginTimeoutErrorDialog(ListActivity.this, dev != null ? dev.getName() : uid, error_code);
                    }
                    break;
                }
            } else if (intent.getAction().equals("AGHELPER_CLIENT_LOGGED_IN")) {
                final String uid = intent.getStringExtra("UID");
                AGHelper.SharedInstance().mLoginErrorCode = ErrorCode.Success;
            } else if (intent.getAction().equals("AGHELPER_CLIENT_OPEN_STREAM_FAILED")) {
                final String uid = intent.getStringExtra("UID");
                final long stream_id = intent.getLongExtra("STREAM_ID", AGCommon.INVALID_STREAM_ID);
                final int error_code = intent.getIntExtra("ERROR_CODE", -1);
            } else if (intent.getAction().equals("AGHELPER_CLIENT_STREAM_OPENED")) {
                final String uid = intent.getStringExtra("UID");
                final long stream_id = intent.getLongExtra("STREAM_ID", AGCommon.INVALID_STREAM_ID);
            } else if (intent.getAction().equals("AGHELPER_CLIENT_REMOTE_VIEW_STREAM_OPENED")) {
                final String uid = intent.getStringExtra("UID");
                final long stream_id = intent.getLongExtra("STREAM_ID", AGCommon.INVALID_STREAM_ID);
                Log.i(TAG, "ListActivity_REMOTE_VIEW_STREAM_OPENED =" + uid + " " + stream_id);
            } else if (intent.getAction().equals("AGHELPER_CLIENT_STREAM_WILL_BE_CLOSED")) {
                final String uid = intent.getStringExtra("UID");
                final long stream_id = intent.getLongExtra("STREAM_ID", AGCommon.INVALID_STREAM_ID);
            } else if (intent.getAction().equals("AGHELPER_CLIENT_STREAM_CLOSED")) {
                final String uid = intent.getStringExtra("UID");
                final long stream_id = intent.getLongExtra("STREAM_ID", AGCommon.INVALID_STREAM_ID);
                Log.i(TAG, "ListActivity_ACTION_AG_CLIENT_STREAM_CLOSED =" + uid + " " + stream_id);
            } else if (intent.getAction().equals("AGHELPER_CLIENT_START_STREAM_FAILED")) {
                final String uid = intent.getStringExtra("UID");
                final String dev_name = intent.getStringExtra("NAME");
                final long stream_id = intent.getLongExtra("STREAM_ID", AGCommon.INVALID_STREAM_ID);
                final int error_code = intent.getIntExtra("ERROR_CODE", -1);
                // Only a full projection list produces a dialog; every other start failure is
                // ignored here.
                switch (error_code) {
                    case ErrorCode.IsFull: {
                        AGHelper.SharedInstance().showMaximumProjectionReachedErrorDialog(ListActivity.this, dev_name, error_code);
                    }
                    break;
                }
            } else if (intent.getAction().equals("AGHELPER_CLIENT_STREAM_STARTED")) {
                final String uid = intent.getStringExtra("UID");
                final long stream_id = intent.getLongExtra("STREAM_ID", AGCommon.INVALID_STREAM_ID);
            } else if (intent.getAction().equals("AGHELPER_CLIENT_STREAM_STOPPED")) {
                final String uid = intent.getStringExtra("UID");
                final long stream_id = intent.getLongExtra("STREAM_ID", AGCommon.INVALID_STREAM_ID);
            } else if (intent.getAction().equals("AGHELPER_CLIENT_STREAM_PAUSED")) {
                final String uid = intent.getStringExtra("UID");
                final long stream_id = intent.getLongExtra("STREAM_ID", AGCommon.INVALID_STREAM_ID);
            } else if (intent.getAction().equals("AGHELPER_CLIENT_RESUME_STREAM_FAILED")) {
                final String uid = intent.getStringExtra("UID");
                final long stream_id = intent.getLongExtra("STREAM_ID", AGCommon.INVALID_STREAM_ID);
                final int error_code = intent.getIntExtra("ERROR_CODE", -1);
            } else if (intent.getAction().equals("AGHELPER_CLIENT_STREAM_RESUMED")) {
                final String uid = intent.getStringExtra("UID");
                final long stream_id = intent.getLongExtra("STREAM_ID", AGCommon.INVALID_STREAM_ID);
            } else if (intent.getAction().equals("AGHELPER_CLIENT_KICK_OUT")) {
                final String uid = intent.getStringExtra("UID");
                final String dev_name = intent.getStringExtra("NAME");
                final int reason = intent.getIntExtra("REASON", -1);
                // Reaching the maximum connections shows its dialog and a kick-out shows the
                // kick-out dialog. Any other reason, including -1, shows nothing.
                if (reason == AGCommon.BOP_REASON_REACH_MAXIMUM_CONNECTIONS) {
                    AGHelper.SharedInstance().showMaximumConnectionReachedErrorDialog(ListActivity.this, dev_name, reason);
                }
                if (reason == AGCommon.BOP_REASON_KICK_OUT) {
                    AGHelper.SharedInstance().showKickOutErrorDialog(ListActivity.this, dev_name);
                }
            } else if (intent.getAction().equals("AGHELPER_CLIENT_ERROR")) {
                final String uid = intent.getStringExtra("UID");
                final String dev_name = intent.getStringExtra("NAME");
                final int error_code = intent.getIntExtra("ERROR_CODE", -1);

                // Shows the error only when no login failure came just before, then re-arms the
                // flag so the next error is shown.
                if (showClientErrors) {
                    AGHelper.SharedInstance().showClientError(ListActivity.this, dev_name);
                }
                showClientErrors = true;
            } else if (intent.getAction().equals("AGHELPER_CLIENT_REMOTE_VIEW_ENABLED")) {
                final String uid = intent.getStringExtra("UID");
                final String enabled = intent.getStringExtra("ENABLED");

                // Remote view state is applied only to the panel's device; only the string "1"
                // enables it and any other value disables it.
                if (uid.compareToIgnoreCase(mControlPanel.getUID()) == 0) {
                    if (enabled.equals("1")) {
                        Log.i(TAG, "LISTACTIVITY_AGHELPER_BROADCAST_ACTION_AG_CLIENT_REMOTE_VIEW_ENABLED =" + uid + " " + enabled);
                        mControlPanel.setRemoteViewEnabled();
                    } else {
                        Log.i(TAG, "LISTACTIVITY_AGHELPER_BROADCAST_ACTION_AG_CLIENT_REMOTE_VIEW_DISABLED =" + uid + " " + enabled);
                        mControlPanel.setRemoteViewDisabled();
                    }
                }
            } else if (intent.getAction().equals("AGHELPER_ONE_TO_MANY_MAXIMUM")) {
                final String uid = intent.getStringExtra("UID");
                final String dev_name = intent.getStringExtra("NAME");

                Log.e(TAG, "MANY_MAXIUM");
                // Shown for every event of this action, with no check against the panel's device.
                AGHelper.SharedInstance().showOne2ManyMaximumErrorDialog(ListActivity.this, dev_name);
            } else if (intent.getAction().equals("AGHELPER_ALREADY_CONNECTED")) {
                final String uid = intent.getStringExtra("UID");
                final String dev_name = intent.getStringExtra("NAME");

                // Like the one-to-many case, this dialog is shown whatever device the panel
                // currently holds.
                AGHelper.SharedInstance().showAlreadyConnectedErrorDialog(ListActivity.this, dev_name);
            } else if (intent.getAction().equals("AGHELPER_PERMISSION_GRANTED")) {
                // Both permission results just redraw the panel, which reads the permission state
                // itself.
                mControlPanel.refresh();

            } else if (intent.getAction().equals("AGHELPER_PERMISSION_UNGRANTED")) {
                mControlPanel.refresh();
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home action finishes the activity, unlike the back key, which only moves the
            // task to the background.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is passed on to the helper, which issued the media projection request made in
        // onCreate and after connecting.
        AGHelper.SharedInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are passed on to the helper with this activity as context.
        AGHelper.SharedInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.i(TAG, "onWindowFocusChanged, hasFocus: " + hasFocus);
        // The panel redraws whenever focus changes, on gaining and on losing it, for example when
        // a dialog opens or closes over the list.
        mControlPanel.refresh();
    }
}
