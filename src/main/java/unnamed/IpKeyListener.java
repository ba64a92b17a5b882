package unnamed;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.quatalio.bop2.AGHelper;
import com.quatalio.miraair.bop2.ListActivity;

/**
 * Enter in the search field connects to what was typed, through AGHelper.searchEnter, and hides
 * the keyboard. Both halves of the Enter key are consumed, the search runs on key-down; every other
 * key passes on to the field.
 */
public class IpKeyListener implements View.OnKeyListener {
    public ListActivity activity;

    public IpKeyListener(ListActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_ENTER) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            AGHelper.SharedInstance().searchEnter(activity.ipEditText.getText().toString());

            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        return true;
    }
}
