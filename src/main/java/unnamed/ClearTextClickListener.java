package unnamed;

import android.view.View;

import com.quatalio.miraair.bop2.ListActivity;

/**
 * Empties the search field. The field's IpTextWatcher then clears the search token, so the list
 * shows every receiver again.
 */
public class ClearTextClickListener implements View.OnClickListener {
    public ListActivity activity;

    public ClearTextClickListener(ListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Read at click time: ListActivity assigns ipEditText after building this listener.
        activity.ipEditText.setText("");
    }
}
