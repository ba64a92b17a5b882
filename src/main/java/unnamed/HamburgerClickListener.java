package unnamed;

import android.content.Intent;
import android.view.View;

import com.quatalio.miraair.bop2.ListActivity;
import com.quatalio.miraair.bop2.SettingsActivity;

/**
 * The hamburger on the list screen opens the settings screen.
 */
public class HamburgerClickListener implements View.OnClickListener {
    public ListActivity activity;

    public HamburgerClickListener(ListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }
}
