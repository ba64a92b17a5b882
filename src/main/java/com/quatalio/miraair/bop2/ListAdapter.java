/*
 * Shows the filtered device list from the shared AGHelper singleton as RecyclerView rows, each
 * with a name, a connect button and a bookmark button. The adapter reads the count and rows under
 * mStandbyListMutex and passes each GsonBean to ViewHolder.attach, which styles the name around
 * the current search text and picks button icons from the device state. Connect clicks are
 * debounced, then checked against mCurrentDev and mConnecting under mCurrentDevMutex before
 * AGHelper.connect is called. Bookmark clicks toggle the device's bookmark through AGHelper.
 */
package com.quatalio.miraair.bop2;

import android.graphics.Color;
import android.graphics.Rect;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quatalio.bop2.AGCommon;
import com.quatalio.bop2.AGHelper;
import com.quatalio.bop2.ErrorCode;
import com.quatalio.bop2.GsonBean;
import com.quatalio.miraair.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {
    public ListAdapter (ListActivity activity) {
        activity.getApplicationContext();
    }

    /**
     * Static, so every row reads the same query; set through ViewHolder.attach(String) and read
     * when a row is bound, so rows bound after a change show the new highlight.
     */
    static public String searchQuery = "";
    @Override
    //Return the size of the dataset (invoked by the layout manager)
    public int getItemCount() {
        int size = 0;
        // Re-runs searchFilter on every count request, so mFilteredList is rebuilt from the
        // standby list each time the layout manager asks; the lock keeps it from changing while it
        // is filtered and measured.
        synchronized (AGHelper.SharedInstance().mStandbyListMutex) {
            AGHelper.SharedInstance().searchFilter();
            size = AGHelper.SharedInstance().mFilteredList.size();
        }
        return size;
    }

    @Override
    //Replace the contents of a view (invoked by the layout manager)
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Takes the same lock as getItemCount so the row is read from mFilteredList while no other
        // thread holds that mutex; position must lie within the list built by the last count.
        synchronized (AGHelper.SharedInstance().mStandbyListMutex) {
        //Get element from your dataset at this position and replace the contents of the view with that element
            GsonBean dev = AGHelper.SharedInstance().mFilteredList.get(position);
            holder.attach(dev);
        }
    }

    @NonNull
    @Override
    //Create new views (invoked by the layout manager)
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        //create a new view
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item, viewGroup, false);
        return new ViewHolder(v);
    }

    //Provide a reference to the views
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public ImageButton connectButton;
        public ImageButton bookmarkButton;
        public final static int NONE = 0;
        public GsonBean device = null;
        /**
         * Static, so one debounce window is shared by the connect buttons of all rows; it starts
         * at 0, so the first click always passes.
         */
        static public long lastClickTime;

        public View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch(view.getId()) {
                    case R.id.connect_bt: {
                        //Ignore clicks that come within 500 ms of the last accepted one
                        boolean connectReady = false;
                        final int currentTime;
                        // A break inside this block leaves the whole switch and releases the lock,
                        // so a click at 300 ms after the last accepted one (300 < 500) ends here
                        // and lastClickTime keeps its old value.
                        synchronized (AGHelper.SharedInstance().mCurrentDevMutex) {
                            currentTime = NONE;
                            long now = System.currentTimeMillis();
                            if ((now - lastClickTime) < 500) {
                                break;
                            }
                            lastClickTime = now;
                            connectReady = true;
                        }
                        if (connectReady == false) {
                            break;
                        }
                        Log.i("ListAdapter", "CONNECT #" + getLayoutPosition() + ": " + device.getName() + " " + device.getUID() + " " + device.getState() + " " + device.getBookmarked());

                        synchronized (AGHelper.SharedInstance().mCurrentDevMutex) {
                            // A device already held in mCurrentDev blocks a second connection; the
                            // dialog names the device the user tapped, not the one already in use.
                            if(AGHelper.SharedInstance().mCurrentDev != null){ //already has a connecting/connected context
                                Log.d("ListAdapter","ALREADY CONNECTED TO A DEVICE. " + AGHelper.SharedInstance().mCurrentDev.getName()  + " " + AGHelper.SharedInstance().mCurrentDev.getUID()  + " " + AGHelper.SharedInstance().mCurrentDev.getState()  + " " + AGHelper.SharedInstance().mCurrentDev.getBookmarked());
                                ListActivity.progressBar.startProgressBar(ListActivity.mActivity);
                                AGHelper.SharedInstance().showOne2ManyMaximumErrorDialog(view.getContext(), device.getName());
                                break;
                            }
                            ListActivity.progressBar.startProgressBar(ListActivity.mActivity);
                            // mConnecting is tested and set inside the same lock, so two rows
                            // tapped at once cannot both reach connect.
                            if(AGHelper.SharedInstance().mConnecting){ //already has a connecting context
                                Log.d("ListAdapter","ALREADY CONNECTING TO A DEVICE...");
                                AGHelper.SharedInstance().showMaximumConnectionReachedErrorDialog(view.getContext(), device.getName(), ErrorCode.Exist);
                                break;
                            }
                            AGHelper.SharedInstance().mConnecting = true;
                        }
                        // Called outside the lock; mConnecting stays true from here, and nothing
                        // in this adapter clears it.
                        AGHelper.SharedInstance().connect(device.getUID());

                        break;
                    }
                    case R.id.bookmark: {
                        Log.i("ListAdapter", "BOOKMARK #" + getLayoutPosition() + ": "+ device.getName() + " " + device.getUID()  + " " + device.getState()  + " " + device.getBookmarked() );
                        // Toggles from the bookmark flag the row was last bound with, so the row
                        // shows the new icon only after it is bound again.
                        if (device.getBookmarked()) {
                            AGHelper.SharedInstance().unbookmark(device.getUID());
                        } else {
                            AGHelper.SharedInstance().bookmark(device.getUID());
                        }
                        break;
                    }
                }
            }
        };

        /**
         * Static overload of attach that only stores the query; it does not rebind rows, so
         * visible rows keep their old highlight until the adapter rebinds them.
         */
        public static void attach(String query) {
            searchQuery = query;
        }

        public final SpannableString highlightMatch(int whiteColor, int grayColor, String serverDeviceName, String searchQuery) {
            // Quoting makes regex characters in the query match literally, so a query such as
            // "a.b" does not match "axb".
            String textToHighlight = Pattern.quote(searchQuery);
            SpannableString resultString = new SpannableString(serverDeviceName);
            // The pattern runs on a lowercased copy while spans go on the original text, so the
            // shown name keeps its case; the query itself is used as given.
            SpannableString str = new SpannableString(serverDeviceName.toLowerCase());
            Pattern pattern = Pattern.compile(textToHighlight);
            Matcher matcher = pattern.matcher(str);
            // Only the first match is styled; with no match the name is returned with no spans.
            if (matcher.find()) {
                Log.i("ListAdapter", "matcher.index = " + matcher.start() + "-" + matcher.end());
                // For name "Room12" and query "m1", the match is 3 to 5: characters 0 to 3 take
                // grayColor, 3 to 5 whiteColor and 5 to 6 grayColor. An empty query matches at 0
                // to 0, so the whole name takes grayColor.
                resultString.setSpan(new ForegroundColorSpan(grayColor), 0, matcher.start(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                resultString.setSpan(new ForegroundColorSpan(whiteColor), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                resultString.setSpan(new ForegroundColorSpan(grayColor), matcher.end(), serverDeviceName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return resultString;
        }

        public ViewHolder(View v) {
            super(v);
            nameView = v.findViewById(R.id.device_name);
            TextView statusView = v.findViewById(R.id.device_status);
            connectButton = v.findViewById(R.id.connect_bt);
            bookmarkButton = v.findViewById(R.id.bookmark);
            // Long names stay on one line and end with an ellipsis instead of wrapping and pushing
            // the row taller.
            nameView.setSingleLine(true);
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            //Set click listeners for the buttons
            connectButton.setOnClickListener(clickListener);
            bookmarkButton.setOnClickListener(clickListener);

            // Posted so it runs after layout; before layout getHitRect gives an empty rectangle.
            bookmarkButton.post(new Runnable() {
                    @Override
                                public void run() {
                    Rect bounds1 = new Rect();
                    bookmarkButton.getHitRect(bounds1);
                    // The hit rectangle is in parent coordinates, so growing each side by 100 px
                    // lets taps up to 100 px outside the button reach it through its parent.
                    bounds1.right += 100;
                    bounds1.bottom += 100;
                    bounds1.top -= 100;
                    bounds1.left -= 100;
                    TouchDelegate touchDelegate = new TouchDelegate(bounds1, bookmarkButton);
                    // A parent that is not a View gets no delegate and the button keeps its normal
                    // hit area.
                    if (View.class.isInstance(bookmarkButton.getParent())) {
                        ((View) bookmarkButton.getParent()).setTouchDelegate(touchDelegate);
                    }
                }
            });

            // Same widened hit area as the bookmark button, set on the connect button's parent
            // after layout.
            connectButton.post(new Runnable() {
                @Override
                                public void run() {
                    Rect bounds1 = new Rect();
                    connectButton.getHitRect(bounds1);
                    bounds1.right += 100;
                    bounds1.bottom += 100;
                    bounds1.top -= 100;
                    bounds1.left -= 100;
                    TouchDelegate touchDelegate = new TouchDelegate(bounds1, connectButton);
                    if (View.class.isInstance(connectButton.getParent())) {
                        ((View) connectButton.getParent()).setTouchDelegate(touchDelegate);
                    }
                }
            });
        }

        /**
         * Instance overload called from onBindViewHolder; it stores the device read by the click
         * listener, so a recycled holder always acts on the device it was last bound to.
         */
        public void attach(GsonBean dev) {
            device = dev;

            Log.i("ListAdapter", "#" + getLayoutPosition() + ": "+ device.getName() + " " + device.getUID()  + " " + device.getState()  + " " + device.getBookmarked() );
            // With no query both colors are the same, so the whole name is drawn in one color even
            // though the empty pattern still matches.
            if (searchQuery.equals("")) {
                nameView.setText(highlightMatch(Color.parseColor("#D9000000"), Color.parseColor("#D9000000"), device.getName(), searchQuery));
            } else {
                // With a query the matched part keeps the first color and the rest takes the
                // second, which has a lower alpha byte and so draws fainter.
                nameView.setText(highlightMatch(Color.parseColor("#D9000000"), Color.parseColor("#33000000"), device.getName(), searchQuery));

            }

            int state = device.getState();
            // Connecting, connected, projecting and paused all show the active connect icon; every
            // other state shows the inactive one.
            if (state == AGCommon.BOP_DEVICE_STATE_CONNECTING
                    || state == AGCommon.BOP_DEVICE_STATE_CONNECTED
                    || state == AGCommon.BOP_DEVICE_STATE_PROJECTING
                    || state == AGCommon.BOP_DEVICE_STATE_PAUSED){
                connectButton.setImageResource(R.drawable.btn_connect);
            }
            else{
                connectButton.setImageResource(R.drawable.btn_connect_inactive);
            }
            if(device.getBookmarked()) {
                bookmarkButton.setImageResource(R.drawable.btn_favorite);
            } else {
                bookmarkButton.setImageResource(R.drawable.btn_favorite_inactive);
            }
        }
    }
}
