package unnamed;

import android.view.View;

import com.quatalio.miraair.bop2.RemoteViewActivity;

/**
 * The close button of remote control mode: hides its bar, stops the video view sending touches to
 * the receiver and returns the remote view to local zoom and pan.
 */
public class RemoteControlCloseListener implements View.OnClickListener {
    public RemoteViewActivity activity;

    public RemoteControlCloseListener(RemoteViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.controlPanelLayout.setVisibility(View.GONE);
        activity.textureView.setOnTouchListener(null);
        RemoteViewActivity.closeRemoteControl(activity);
    }
}
