package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import com.quatalio.bop2.AGHelper;
import com.quatalio.miraair.bop2.ListActivity;

/**
 * Search as you type: the field's text becomes AGHelper's search token, and the list is redrawn.
 * The adapter's item count runs searchFilter, which narrows and highlights the rows.
 */
public class IpTextWatcher implements TextWatcher {
    public ListActivity activity;

    public IpTextWatcher(ListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        AGHelper.SharedInstance().mSearchToken = s.toString();
        activity.adapter.notifyDataSetChanged();
    }
}
