/*
 * Drives one device control panel: it binds the panel's text views and image buttons, turns clicks
 * into play, pause, resume, stop, layout, bookmark and disconnect requests on the AGHelper
 * singleton or into mute bus events, and repaints buttons from cached device fields. attach()
 * copies a device bean into those fields and detach() resets them to a standby, unbookmarked,
 * no-stream panel; both end in refresh(), which replays the cache through setState() and
 * setStreamLayout(). setState() feeds updatePlayButton(), which derives stopped and paused, and
 * those flags with locked and the layout fields decide button images, enablement and whether
 * SourceEngine audio starts or stops. Bus handlers for lock, mute and audio permission events run
 * on the main thread and change the same fields.
 */
package com.quatalio.miraair.bop2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatalio.bop2.AG;
import com.quatalio.bop2.AGCommon;
import com.quatalio.bop2.AGHelper;
import com.quatalio.bop2.GsonBean;
import com.quatalio.bop2.SourceEngine;
import com.quatalio.bop2.event.BaseEvent;
import com.quatalio.miraair.R;
import com.quatalio.util.Util;
import com.blankj.utilcode.util.BusUtils;

public class ControlPanel {

    public LinearLayout panelLayout;
    public TextView deviceNameView;
    public TextView statusView;

    /**
     * These three fields are static, so every ControlPanel instance shares them. Click handlers
     * read mUID when clicked and act on whichever device was attached last; an empty mUID, as set
     * by detach(), makes them send nothing.
     */
    public static Activity mActivity;
    public static String mName = "";
    public static String mUID = "";
    /**
     * Starts true. Only onLockEvent, onUnlockEvent and the setRemoteView lock methods change it;
     * setLocked() and setUnlocked() only repaint and read it.
     */
    public boolean locked = true;
    public boolean bookmarked = false;
    public boolean muted = true;
    public int state = AGCommon.BOP_DEVICE_STATE_STANDBY;
    /**
     * The stream fields are copied from the bean in attach() and replayed by refresh() into
     * setStreamLayout(); a count of 0 or an unknown position disables the full screen button.
     */
    public long streamId = AGCommon.INVALID_STREAM_ID;
    public int streamLayoutPosition = 0;
    public int streamLayoutRectX = 0;
    public int streamLayoutRectY = 0;
    public int streamLayoutRectWidth = 0;
    public int streamLayoutRectHeight = 0;
    public int streamLayoutCount = 0;
    /**
     * Chooses what the full screen button asks for (autoLayout or fullScreen) and which position
     * resume uses.
     */
    public boolean fullScreenMode = false;
    /**
     * Derived from state by updatePlayButton(); the initial stopped = true matches the standby
     * state.
     */
    public boolean paused = false;
    public boolean stopped = true;

    public ImageButton remoteViewButton;
    public ImageButton audioButton;
    public ImageButton playButton;
    public ImageButton stopButton;
    public ImageButton fullScreenButton;
    public ImageButton favoriteButton;
    public ImageButton connectButton;



    public GsonBean gsonBean = null;

    /**
     * Monitor held by attach(), detach() and refresh(); the click and bus handlers read the same
     * fields without it.
     */
    public Object lock = new Object();

    /**
     * The buttons must all be found before detach() runs, because its setters touch every button.
     * Registering on the bus last means events reach the panel only once it is in its reset state.
     */
    public ControlPanel(Activity activity, LinearLayout ll) {

        mActivity = activity;
        panelLayout = ll;
        deviceNameView = ll.findViewById(R.id.control_panel_device_name);
        deviceNameView.setText("");
        statusView = panelLayout.findViewById(R.id.control_panel_device_status);
        statusView.setText("");

        remoteViewButton = panelLayout.findViewById(R.id.remote_view_bt);
        remoteViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Stops the current device's stream before opening RemoteViewActivity from the
                // shared static activity.
                AGHelper.SharedInstance().stop(mUID);
                Intent intent = new Intent();
                intent.setClass(mActivity, RemoteViewActivity.class);
                mActivity.startActivity(intent);

            }
        });

        audioButton = panelLayout.findViewById(R.id.audio_bt);

        // Selected means unmuted to the click handler, so starting selected makes the first click
        // post a MuteEvent.
        audioButton.setSelected(true);

        if (Util.isAudioSupported()) {
            audioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Selection is flipped first and the new value picks the event: now selected
                    // posts UnmuteEvent, now deselected posts MuteEvent. The client-request flag
                    // makes onMuteEvent and onUnmuteEvent also call AG.
                    view.setSelected(!view.isSelected());

                    BaseEvent evt = new BaseEvent(mUID);
                    evt.setClientRequest(true);
                    BusUtils.post(view.isSelected() ? "UnmuteEvent" : "MuteEvent", evt);
                }
            });
        } else {
            // INVISIBLE rather than GONE, so the hidden button still takes its space in the
            // layout.
            audioButton.setEnabled(false);
            audioButton.setVisibility(View.INVISIBLE);
        }

        playButton = panelLayout.findViewById(R.id.control_panel_button_play);
        playButton.setImageResource(R.drawable.btn_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // stopped and paused are derived from state by updatePlayButton(). Stopped plays,
                // paused resumes (full screen in full screen mode, auto otherwise), and playing
                // pauses. An empty UID does nothing.
                if (stopped) {

                    if (mUID.length() > 0) {
                        AGHelper.SharedInstance().play(mUID, AGCommon.BOP_STREAM_LAYOUT_POSITION_AUTO);
                    }

                } else if (paused) {

                    if (mUID.length() > 0) {
                        if (ControlPanel.this.fullScreenMode) {
                            AGHelper.SharedInstance().resume(mUID, AGCommon.BOP_STREAM_LAYOUT_POSITION_FULLSCREEN);
                        } else {
                            AGHelper.SharedInstance().resume(mUID, AGCommon.BOP_STREAM_LAYOUT_POSITION_AUTO);
                        }
                    }

                } else {

                    if (mUID.length() > 0) {
                        AGHelper.SharedInstance().pause(mUID);
                    }

                }
            }
        });

        stopButton = panelLayout.findViewById(R.id.control_panel_button_stop);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Stop is sent only while projecting or paused; clicks in any other state are
                // ignored.
                if (state == AGCommon.BOP_DEVICE_STATE_PROJECTING
                        || state == AGCommon.BOP_DEVICE_STATE_PAUSED) {

                    if (mUID.length() > 0) {
                        AGHelper.SharedInstance().stop(mUID);
                    }

                }
            }
        });

        fullScreenButton = panelLayout.findViewById(R.id.control_panel_button_full_screen);
        fullScreenButton.setImageResource(R.drawable.btn_fullscreen);
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The button's own image is not changed here; it follows only when a later
                // setStreamLayout() call delivers the new position.
                if (ControlPanel.this.fullScreenMode) {
                    if (mUID.length() > 0) {
                        AGHelper.SharedInstance().autoLayout(mUID);
                    }

                } else {
                    if (mUID.length() > 0) {
                        AGHelper.SharedInstance().fullScreen(mUID);
                    }

                }
            }
        });

        favoriteButton = panelLayout.findViewById(R.id.control_panel_button_favorite);
        favoriteButton.setImageResource(R.drawable.btn_favorite_inactive);

        // Posting defers the work until after layout, so getHitRect() returns laid-out bounds.
        // Example: a button with hit rect (10,10)-(58,58) gets a touch area of
        // (-90,-90)-(258,158), which is 200 pixels more on the right and 100 on each other side.
        favoriteButton.post(new Runnable() {
            @Override
            public void run() {

                Rect rect = new Rect();
                favoriteButton.getHitRect(rect);
                rect.right += 200;  // increase right hit area
                rect.bottom += 100; // increase bottom hit area
                rect.top -= 100;    // increase top hit area
                rect.left -= 100;   // increase left hit area
                // set the bounds as a TouchDelegate
                TouchDelegate touchDelegate = new TouchDelegate(rect, favoriteButton);
                // set the TouchDelegate to the immediate parent
                if (favoriteButton.getParent() instanceof View) {
                    ((View) favoriteButton.getParent()).setTouchDelegate(touchDelegate);
                }
            }
        });

        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mUID.length() > 0) {

                    // Chooses the request from the cached flag only; the flag and icon change
                    // later through setBookmarked(), setUnbookmarked() or refresh().
                    if (bookmarked) {
                        AGHelper.SharedInstance().unbookmark(mUID);
                    } else {
                        AGHelper.SharedInstance().bookmark(mUID);
                    }

                }

            }
        });


        connectButton = panelLayout.findViewById(R.id.control_panel_button_connect);
        connectButton.setImageResource(R.drawable.btn_connect);
        // Same deferral as the favorite button, with 100 pixels added on each side. A parent view
        // holds one TouchDelegate, so setTouchDelegate replaces any delegate set earlier on the
        // same parent.
        connectButton.post(new Runnable() {
            @Override
            public void run() {

                Rect rect = new Rect();
                connectButton.getHitRect(rect);
                rect.right += 100;  // increase right hit area
                rect.bottom += 100; // increase bottom hit area
                rect.top -= 100;    // increase top hit area
                rect.left -= 100;   // increase left hit area
                // set the bounds as a TouchDelegate
                TouchDelegate touchDelegate = new TouchDelegate(rect, connectButton);
                // set the TouchDelegate to the immediate parent
                if (View.class.isInstance(connectButton.getParent())) {
                    ((View) connectButton.getParent()).setTouchDelegate(touchDelegate);
                }
            }
        });

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The UID is read, checked and passed to disconnect() while holding AGHelper's
                // mutex, so all three use one value. The target is AGHelper's current device, not
                // mUID. The progress bar and the disconnecting state are shown before the request
                // is sent.
                synchronized (AGHelper.SharedInstance().mCurrentDevMutex) {
                    if (AGHelper.SharedInstance().mCurrentDevUID != null) {
                        ListActivity.progressBar.startProgressBar(mActivity);
                        setState(AGCommon.BOP_DEVICE_STATE_DISCONNECTING);
                        AGHelper.SharedInstance().disconnect(AGHelper.SharedInstance().mCurrentDevUID);
                        Log.d("ControlPanel", "DISCONNECT:" + AGHelper.SharedInstance().mCurrentDevUID);
                    }
                }
            }
        });

        detach();
        BusUtils.register(this);

    }

    /**
     * Checks run in order. An unknown position or a zero count disables the button and skips the
     * audio step. Otherwise audio is handled, then a stopped stream or a count of 1 or less
     * disables the button. Only then do fullScreenMode and locked pick the icon, and an unlocked
     * button is enabled only with AGHelper permission. Example: full screen position, count 2,
     * projecting, unlocked, permission granted gives btn_unfullscreen, enabled.
     */
    public final void updateFullScreenButton() {

        Log.i("ControlPanel", "updateFullScreenButtonState, mPosition=" + this.streamLayoutPosition);

        if (this.streamLayoutPosition == AGCommon.BOP_STREAM_LAYOUT_POSITION_UNKNOWN
                || this.streamLayoutCount == 0) {

            fullScreenButton.setImageResource(R.drawable.btn_fullscreen_inactive);
            fullScreenButton.setEnabled(false);

        } else {

            // The hidden position always stops audio. Any other position restarts it only while
            // playing, when audio is wanted and not already started.
            if(this.streamLayoutPosition == AGCommon.BOP_STREAM_LAYOUT_POSITION_HIDE){
                if(SourceEngine.SharedInstance() !=null && Util.isAudioSupported()){
                    SourceEngine.SharedInstance().stopAudio();
                    mAudioStarted = false;
                }
            }else{
                if(SourceEngine.SharedInstance() !=null  && !stopped && !paused){
                    // mAudioState comes from setUnmuted() and setMuted(); mAudioStarted prevents a
                    // second startAudio() call.
                    if(!mAudioStarted && mAudioState && Util.isAudioSupported()){
                        SourceEngine.SharedInstance().startAudio();
                        mAudioStarted = true;
                    }
                }
            }

            if (stopped) {

                fullScreenButton.setImageResource(R.drawable.btn_fullscreen_inactive);
                fullScreenButton.setEnabled(false);

            } else {

                // A stream that is playing but alone in the layout still leaves the button
                // disabled.
                if (this.streamLayoutCount <= 1) {
                    fullScreenButton.setImageResource(R.drawable.btn_fullscreen_inactive);
                    fullScreenButton.setEnabled(false);
                } else {

                    Log.i("ControlPanel", "mFullScreenMode =" + fullScreenMode);

                    if (this.fullScreenMode) {

                        if (locked) {
                            fullScreenButton.setImageResource(R.drawable.btn_unfullscreen_inactive);
                            fullScreenButton.setEnabled(false);

                        } else {
                            fullScreenButton.setImageResource(R.drawable.btn_unfullscreen);
                            fullScreenButton.setEnabled(AGHelper.SharedInstance().isPermissionGranted());
                        }

                    } else {

                        if (locked) {
                            fullScreenButton.setImageResource(R.drawable.btn_fullscreen_inactive);
                            fullScreenButton.setEnabled(false);

                        } else {
                            fullScreenButton.setImageResource(R.drawable.btn_fullscreen);
                            fullScreenButton.setEnabled(AGHelper.SharedInstance().isPermissionGranted());
                        }
                    }
                }
            }
        }
    }

    /**
     * A null bean skips the copy, but refresh() still runs and does nothing if no bean was
     * attached before. paused and stopped are reset here, but refresh() re-derives them from state
     * through setState(). streamLayoutCount is not taken from the bean, so refresh() passes the
     * count the panel already holds.
     */
    public void attach(GsonBean agClientBean) {

        if(agClientBean!=null){

                synchronized(lock) {

                    gsonBean = agClientBean;
                    mUID = agClientBean.getUID();
                    mName = agClientBean.getName();
                    fullScreenMode = gsonBean.getStreamLayoutPosition() == AGCommon.BOP_STREAM_LAYOUT_POSITION_FULLSCREEN
                            || gsonBean.getStreamLayoutPosition() == AGCommon.BOP_STREAM_LAYOUT_POSITION_HIDE;
                    gsonBean.getStreamLayoutPosition();
                    this.paused = false;
                    this.stopped = true;
                    bookmarked = agClientBean.getBookmarked();
                    muted = gsonBean.getMuted();
                    gsonBean.getRemoteViewEnabled();
                    state = gsonBean.getState();
                    streamId = gsonBean.getStreamId();
                    streamLayoutPosition = gsonBean.getStreamLayoutPosition();
                    streamLayoutRectX = gsonBean.getStreamLayoutRectX();
                    streamLayoutRectY = gsonBean.getStreamLayoutRectY();
                    streamLayoutRectWidth = gsonBean.getStreamLayoutRectWidth();
                    streamLayoutRectHeight = gsonBean.getStreamLayoutRectHeight();
                }

        }
        // Runs after the synchronized block; refresh() takes the same lock itself.
        refresh();
    }

    /**
     * Because gsonBean is null afterwards, the final refresh() changes nothing, and the setters
     * called here do all the repainting.
     */
    public void detach() {

        synchronized(lock) {

            // The setters below run under lock, so refresh() cannot interleave with a half-reset
            // panel. setStreamLayout(INVALID_STREAM_ID, ...) leaves no stream and disables full screen.
            gsonBean  = null;
            mUID = "";
            mName = "";
            fullScreenMode = false;
            paused = false;
            stopped = true;

            // setLocked() disables the play, stop and audio buttons but leaves the locked field as
            // it was; the updatePlayButton() and updateFullScreenButton() calls inside it read
            // that field.
            setLocked();
            setUnbookmarked();
            // With stopped now true, setUnmuted() sets mAudioState but does not start audio.
            setUnmuted();
            setState(AGCommon.BOP_DEVICE_STATE_STANDBY);
            setStreamLayout(AGCommon.INVALID_STREAM_ID, AGCommon.BOP_STREAM_LAYOUT_POSITION_UNKNOWN,
                    0, 0, 0, 0, 0);
        }
        refresh();
    }

    public String getUID() {
        return mUID;
    }

    public boolean isMute() {
        return muted;
    }

    public void setVisibility(int visibility) {
        panelLayout.setVisibility(visibility);
    }

    /**
     * Unlocks the panel and posts a client MuteEvent. Through onMuteEvent this leads to
     * setMuted(), which paints the denied state when permission is missing, and to AG.mute().
     * Finally the audio button is greyed out and disabled whatever the UID.
     */
    @BusUtils.Bus(tag = "AudioDeniedEvent", threadMode = BusUtils.ThreadMode.MAIN)
    public void onAudioDeniedEvent() {

        Log.i("ControlPanel", "onAudioDeniedEvent");

        String uid = mUID;

        if(uid!=null){

            setUnlocked();

            BaseEvent evt = new BaseEvent(uid);
            evt.setClientRequest(true);
            BusUtils.post("MuteEvent", evt);

        }
        audioPermissionDeny();
    }

    public void audioPermissionDeny() {
        audioButton.setImageResource(R.drawable.btn_audio_close_inactive);
        audioButton.setEnabled(false);

    }

    /**
     * Unlocks the panel, unmutes it and repaints it, then asks AG to unmute the device. The audio
     * button ends up open and enabled even when the UID check fails.
     */
    @BusUtils.Bus(tag = "AudioGrantedEvent", threadMode = BusUtils.ThreadMode.MAIN)
    public void onAudioGrantedEvent() {

        Log.i("ControlPanel", "onAudioGrantedEvent");

        String uid = mUID;

        if(uid!=null){

            setUnlocked();
            setUnmuted();
            refresh();

            // Only on API level 29 the audio path is stopped, uninitialised, initialised and
            // started in that order. mAudioStarted is not updated on this path.
            if(Build.VERSION.SDK_INT==Build.VERSION_CODES.Q){

                SourceEngine.SharedInstance().stopAudio();
                SourceEngine.SharedInstance().uninitAudio();
                SourceEngine.SharedInstance().initAudio();
                SourceEngine.SharedInstance().startAudio();
            }

            AG.SharedInstance().unmute(uid);
        }

        audioButton.setImageResource(R.drawable.btn_audio_open);
        audioButton.setEnabled(true);

    }

    @BusUtils.Bus(tag = "LockEvent", threadMode = BusUtils.ThreadMode.MAIN)
    public void onLockEvent(BaseEvent evt) {
        Log.i("ControlPanel", "onLockEvent");
        // The field is set before setLocked() so that the play and full screen repaints inside it
        // pick the inactive images.
        locked = true;
        setLocked();
        refresh();
    }

    @BusUtils.Bus(tag = "MuteEvent", threadMode = BusUtils.ThreadMode.MAIN)
    public void onMuteEvent(BaseEvent evt) {
        // The panel always repaints as muted. AG.mute() is called only for client requests, so
        // events posted without the flag only change the panel.
        setMuted();
        refresh();
        if (evt.isClientRequest()) {
            AG.SharedInstance().mute(evt.UID());
        }
    }

    @BusUtils.Bus(tag = "UnlockEvent", threadMode = BusUtils.ThreadMode.MAIN)
    public void onUnlockEvent(BaseEvent evt) {
        Log.i("ControlPanel", "onUnlockEvent");
        locked = false;
        setUnlocked();
        refresh();
    }

    @BusUtils.Bus(tag = "UnmuteEvent", threadMode = BusUtils.ThreadMode.MAIN)
    public void onUnmuteEvent(BaseEvent evt) {

        // Without audio permission the event changes nothing, neither the panel nor the device.
        if (AGHelper.SharedInstance().isAudioPermissionGranted()) {

            setUnmuted();
            refresh();

            if (evt.isClientRequest()) {
                AG.SharedInstance().unmute(evt.UID());
            }

        } else {
            Log.w("ControlPanel", "If isAudioPermissionGranted is false, do not unmute the sound.");
        }
    }

    /**
     * Replays the name, the bookmark flag, the state and the stream layout from the cache. It does
     * not replay mute or lock, so the audio button keeps its current look unless
     * updateFullScreenButton() starts or stops audio.
     */
    public void refresh() {

        synchronized(lock) {

            if(gsonBean!=null){

                deviceNameView.setText(mName);

                if (bookmarked) {
                    setBookmarked();
                } else {
                    setUnbookmarked();
                }

                setState(state);

                // setStreamLayout() also recomputes fullScreenMode from the cached position.
                setStreamLayout(streamId, streamLayoutPosition, streamLayoutRectX, streamLayoutRectY, streamLayoutRectWidth, streamLayoutRectHeight, streamLayoutCount);

            }
        }
    }

    public void setRemoteViewEnabled()
    {
        Log.i("ControlPanel", "CONTROLPANEL_AGHELPER_BROADCAST_ACTION_AG_CLIENT_REMOTE_VIEW_ENABLED = " + 1);

        remoteViewButton.setImageResource(R.drawable.btn_remote_view);
        remoteViewButton.setEnabled(true);
    }

    public void setRemoteViewOpen()
    {
        Log.i("ControlPanel", "CONTROLPANEL_AGHELPER_BROADCAST_ACTION_AG_CLIENT_REMOTE_VIEW_OPEN = " + 1);

        remoteViewButton.setImageResource(R.drawable.btn_remote_view);
        remoteViewButton.setVisibility(View.VISIBLE);
    }

    public void setRemoteViewClose()
    {
        Log.i("ControlPanel", "CONTROLPANEL_AGHELPER_BROADCAST_ACTION_AG_CLIENT_REMOTE_VIEW_CLOSE = " + 0);

        remoteViewButton.setImageResource(R.drawable.btn_remote_view_inactive);
        remoteViewButton.setVisibility(View.GONE);

        // Repaints through the panel held in ListActivity.mControlPanel rather than through this
        // instance.
        ListActivity.mControlPanel.refresh();
    }

    public void setRemoteViewDisabled()
    {
        Log.i("ControlPanel", "CONTROLPANEL_AGHELPER_BROADCAST_ACTION_AG_CLIENT_REMOTE_VIEW_ENABLED = " + 0);

        remoteViewButton.setImageResource(R.drawable.btn_remote_view_inactive);
        remoteViewButton.setEnabled(false);

        ListActivity.mControlPanel.refresh();
    }

    /**
     * Sets locked and disables play and stop before repainting, so both repaints choose inactive
     * images. Unlike setLocked(), it leaves the audio button alone.
     */
    public void setRemoteViewLocked()
    {
        locked = true;
        playButton.setEnabled(false);
        stopButton.setEnabled(false);
        updatePlayButton();
        stopButton.setImageResource(R.drawable.btn_stop_inactive);
        updateFullScreenButton();

    }

    /**
     * Play and stop are enabled after the repaint, and only when AGHelper reports permission.
     */
    public void setRemoteViewUnlocked()
    {
        locked = false;
        updatePlayButton();
        stopButton.setImageResource(R.drawable.btn_stop);
        updateFullScreenButton();

        playButton.setEnabled(AGHelper.SharedInstance().isPermissionGranted());
        stopButton.setEnabled(AGHelper.SharedInstance().isPermissionGranted());

    }

    /**
     * Stores the state, shows AGHelper's text for it and re-derives stopped and paused. The full
     * screen button is not repainted here, so its stopped check catches up on the next
     * setStreamLayout() or lock change.
     */
    public void setState(int state) {

        this.state = state;
        statusView.setText(AGHelper.SharedInstance().getStateString(panelLayout.getContext(), this.state));
        updatePlayButton();
    }

    public void setUnbookmarked() {
        bookmarked = false;
        favoriteButton.setImageResource(R.drawable.btn_favorite_inactive);
    }

    public void setBookmarked() {
        bookmarked = true;
        favoriteButton.setImageResource(R.drawable.btn_favorite);
    }

    /**
     * mAudioState is always cleared. With permission and audio support, the button is deselected,
     * its image follows locked and audio is stopped. Without permission, only the denied look is
     * painted and audio is not stopped in that branch.
     */
    public void setMuted() {

        muted = true;

        Log.i("ControlPanel", "setMuted:"+locked);

        mAudioState = false;

        if(AGHelper.SharedInstance().isAudioPermissionGranted()){

            if(Util.isAudioSupported()){

                audioButton.setSelected(false);
                if (locked) {
                    audioButton.setImageResource(R.drawable.btn_audio_close_inactive);
                    audioButton.setEnabled(false);
                } else {
                    audioButton.setImageResource(R.drawable.btn_audio_close);
                    audioButton.setEnabled(true);
                }

                // Stopping audio clears mAudioStarted so a later unmute or layout change may
                // start it again.
                if(SourceEngine.SharedInstance() !=null){
                    SourceEngine.SharedInstance().stopAudio();
                    mAudioStarted = false;
                }

            }else{

                audioButton.setEnabled(false);
                audioButton.setVisibility(View.INVISIBLE);
            }

        }else{
            audioPermissionDeny();
        }
    }

    /**
     * mAudioState records whether audio is wanted (true after setUnmuted, false after setMuted).
     * mAudioStarted records that startAudio() has been called and not yet followed by
     * stopAudio(), so audio is not started twice.
     */
    public boolean mAudioState = false;
    public boolean mAudioStarted = false;

    /**
     * Makes no permission check itself; onUnmuteEvent checks before calling it. Both locked
     * branches start audio the same way, and locked only picks the button's image and enablement.
     * Audio starts only if the engine exists and the stream is projecting.
     */
    public void setUnmuted() {

        muted = false;

        Log.i("ControlPanel", "setUnmuted:"+locked);

        mAudioState = true;

        if (Util.isAudioSupported()) {

            audioButton.setSelected(true);

            if (locked) {

                audioButton.setImageResource(R.drawable.btn_audio_open_inactive);
                audioButton.setEnabled(false);

                if(SourceEngine.SharedInstance() !=null){
                    // Audio starts only while playing, neither stopped nor paused, and not twice.
                    if(!stopped && !paused && !mAudioStarted){
                            SourceEngine.SharedInstance().startAudio();
                            mAudioStarted = true;
                    }
                }

            } else {

                audioButton.setImageResource(R.drawable.btn_audio_open);
                audioButton.setEnabled(true);

                if(SourceEngine.SharedInstance() !=null){
                    if(!stopped && !paused && !mAudioStarted){
                        SourceEngine.SharedInstance().startAudio();
                        mAudioStarted = true;
                    }
                }

            }

        } else {
            audioButton.setEnabled(false);
            audioButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Stores all seven values and then repaints. Example: detach() passes INVALID_STREAM_ID, the
     * unknown position and zeros, which leaves fullScreenMode false and the button inactive and
     * disabled, with no change to audio.
     */
    public void setStreamLayout(long streamId, int position, int rectX, int rectY,
                                int rectWidth, int rectHeight, int count) {

        this.streamId = streamId;
        this.streamLayoutPosition = position;
        this.streamLayoutRectX = rectX;
        this.streamLayoutRectY = rectY;
        this.streamLayoutRectWidth = rectWidth;
        this.streamLayoutRectHeight = rectHeight;
        this.streamLayoutCount = count;
        // Only the full screen position counts as full screen here. Because refresh() calls this
        // method, its result replaces the value attach() derives from the full screen and hidden
        // positions.
        fullScreenMode = this.streamLayoutPosition == AGCommon.BOP_STREAM_LAYOUT_POSITION_FULLSCREEN;

        updateFullScreenButton();
    }

    // state 5 is playing, state 6 is paused, anything else counts as stopped
    public final void updatePlayButton() {

        if (state == AGCommon.BOP_DEVICE_STATE_PROJECTING) {

            stopped = false;
            paused = false;

            if (locked) {
                playButton.setImageResource(R.drawable.btn_pause_inactive);
            } else {
                playButton.setImageResource(R.drawable.btn_pause);
            }

        } else if (state == AGCommon.BOP_DEVICE_STATE_PAUSED) {

            paused = true;
            stopped = false;

            if (locked) {
                playButton.setImageResource(R.drawable.btn_play_inactive);
            } else {
                playButton.setImageResource(R.drawable.btn_play);
            }

        } else {

            paused = false;
            stopped = true;

            if (locked) {
                playButton.setImageResource(R.drawable.btn_play_inactive);
            } else {
                playButton.setImageResource(R.drawable.btn_play);
            }
        }
    }

    /**
     * Does not set the locked field, so the play and full screen repaints still follow its current
     * value. Play and stop depend on AGHelper permission, and the audio button depends on audio
     * permission, with its image taken from mAudioState.
     */
    public void setUnlocked() {

        Log.i("ControlPanel", "setUnlocked");

        playButton.setEnabled(AGHelper.SharedInstance().isPermissionGranted());
        stopButton.setEnabled(AGHelper.SharedInstance().isPermissionGranted());

        if(AGHelper.SharedInstance().isAudioPermissionGranted()){
            audioButton.setEnabled(true);
        }else{
            audioButton.setEnabled(false);
        }

        updatePlayButton();
        updateFullScreenButton();
        stopButton.setImageResource(R.drawable.btn_stop);

        if(AGHelper.SharedInstance().isAudioPermissionGranted()){
            if(mAudioState){
                audioButton.setImageResource(R.drawable.btn_audio_open);
            }else{
                audioButton.setImageResource(R.drawable.btn_audio_close);
            }
        }else{
            audioButton.setImageResource(R.drawable.btn_audio_close_inactive);
        }
    }

    /**
     * Disables play, stop and audio and shows the closed, inactive audio image whatever the mute
     * state; the play and full screen images follow the locked field.
     */
    public void setLocked() {

        Log.i("ControlPanel", "setLocked");

        playButton.setEnabled(false);
        stopButton.setEnabled(false);
        audioButton.setEnabled(false);
        stopButton.setImageResource(R.drawable.btn_stop_inactive);
        audioButton.setImageResource(R.drawable.btn_audio_close_inactive);
        updatePlayButton();
        updateFullScreenButton();
    }

}
