/*
 * Runs a settings screen where the user edits the displayed device name, sees the app version and
 * can open the EULA screen. onResume fills the name field from the "USER" key of the "deviceName"
 * preferences, falling back to the system device name, and onPause writes the field back. Enter
 * and taps outside the field hide the keyboard and move focus off it, onto the title.
 * dispatchTouchEvent switches the field's focusability back on when it is needed again.
 */
package com.quatalio.miraair.bop2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.quatalio.miraair.R;

public class SettingsActivity extends AppCompatActivity {

  public EditText displayedNameEdit;
  public TextView displayedNameTitle;
  public String deviceName;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.i("SettingsActivity", "onCreate");
    setContentView(R.layout.activity_settings);

    // Phones are locked to portrait and tablets can rotate freely, with ListActivity.isTablet
    // telling them apart.
    if (ListActivity.isTablet(this)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
      Log.d("SettingsActivity", "Tablet screen can rotation");
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      Log.d("SettingsActivity", "Phone screen can't rotation");
    }
    // see onPause() for caching user-entered value
    // disable window animations
    getWindow().setWindowAnimations(0);
    displayedNameTitle = findViewById(R.id.displayed_name_title);
    displayedNameEdit = findViewById(R.id.about_displayed_name);
    displayedNameEdit.setOnKeyListener(keyListener);
    // Must run after setContentView, because getLocalVersion looks up the version label in the
    // inflated layout.
    getLocalVersion(this);

    ImageView aboutClose = findViewById(R.id.about_backspace_icon);
    aboutClose.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    RelativeLayout aboutEula = findViewById(R.id.about_eula);
    aboutEula.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The EULA opens on top of this screen, which triggers onPause and so saves the current
        // name.
        startActivity(new Intent(SettingsActivity.this, SettingsEula.class));
      }
    });
  }

  @Override
  public void onResume() {
    super.onResume();
    Log.i("SettingsActivity", "onResume");
    getDeviceName();
    // make screen top able to receive focus from edit text
    displayedNameTitle.setFocusable(true);
    displayedNameTitle.setFocusableInTouchMode(true);
  }

  @Override
  public void onPause() {
    super.onPause();
    Log.i("SettingsActivity", "onPause");
    // An empty field is saved as "", which getDeviceName later treats as unset and replaces with
    // the system name. Mode 0 is MODE_PRIVATE, and apply writes asynchronously.
    deviceName = displayedNameEdit.getText().toString();
    getSharedPreferences("deviceName",0).edit().putString("USER",deviceName).apply();

    // make screen top able to receive focus from edit text
    displayedNameTitle.setFocusable(true);
    displayedNameTitle.setFocusableInTouchMode(true);
  }

  public final View.OnKeyListener keyListener = new View.OnKeyListener(){
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
      Log.i("SettingsActivity", "Event_KeyCode =" + event.getKeyCode());
      // Consuming the Enter key-down keeps it from reaching the field. Every other key, and the
      // Enter key-up, returns false and gets normal handling.
      if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
        displayedNameEdit.clearFocus();
        hideKeyboard(displayedNameEdit.getWindowToken());
        return true;
      }
      return false;
    }
  };

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {

    // Only finger-down is examined, and the event always continues to super so the touched view
    // still receives it.
    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
      Log.i("SettingsActivity", "dispatchTouchEvent");
      View v = getCurrentFocus();
      if(v != null){
        Log.d("SettingsActivity", "getCurrentFocus.viewId:" + v.getId());
        // Focus on the title means the field has given it up, so the field is made focusable again
        // for the next tap.
        if (v.getId() == R.id.displayed_name_title) {
          // refer to "onPause"
          displayedNameEdit.setFocusable(true);
          displayedNameEdit.setFocusableInTouchMode(true);
        }
        else if (isShouldHideKeyBord(v,ev)) {
          // Removing the field's focusability as well as hiding the keyboard stops it from keeping
          // focus after a tap elsewhere.
          hideKeyboard(v.getWindowToken());
          displayedNameEdit.setFocusable(false);
          displayedNameEdit.setFocusableInTouchMode(false);
        }
      }
      else{
        displayedNameEdit.setFocusable(true);
        displayedNameEdit.setFocusableInTouchMode(true);
      }
    }
    return super.dispatchTouchEvent(ev);
  }

  /**
   * Determine if the touch on the screen is edit text or others
   */
  public boolean isShouldHideKeyBord(View v, MotionEvent event) {
    // Only a focused EditText can trigger hiding; any other focused view returns false.
    if (v instanceof EditText) {
      // If it is EditText, determine whether the range of events is within the EditText area.
      int[] l = {0, 0};
      v.getLocationInWindow(l);
      int left = l[0],
          top = l[1],
          bottom = top + v.getHeight(),
          right = left + v.getWidth();
      // Bounds are in window coordinates, and the comparisons are strict, so a touch exactly on an
      // edge counts as outside. For a field at left 40, top 200, 300 wide and 50 high, a touch at
      // (100, 220) returns false and one at (100, 400) returns true.
      return !(event.getX() > left && event.getX() < right
          && event.getY() > top && event.getY() < bottom);
    }
    return false;
  }

  /*
   * Get and set device name by shared preferences
   * */
  public void getDeviceName() {
    // Using the SharedPreferences save deviceName
    SharedPreferences sharedPreferences = getSharedPreferences("deviceName",0);
    deviceName = sharedPreferences.getString("USER", "");

    // A missing key and a saved empty string both land here, so the system device name is shown
    // instead.
    if (deviceName.equals("")) {
      String devicename = Settings.Global.getString(this.getContentResolver(), Settings.Global.DEVICE_NAME);
      Log.d("SettingsActivity", "deviceName:"+devicename);
      deviceName = devicename;
    }
    displayedNameEdit.setText(deviceName);

    displayedNameEdit.setFocusable(true);
    displayedNameEdit.setFocusableInTouchMode(true);
  }

  public void getLocalVersion(Context ctx) {
    try {
      PackageManager manager = ctx.getApplicationContext().getPackageManager();
      PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
      // The label reads "v " followed by versionName. If the package lookup fails, the label keeps
      // its layout text.
      String versionName = "v "+ info.versionName;
      Log.i("SettingsActivity", "versionName\uff1a"+versionName);
      TextView version = findViewById(R.id.about_version_name);
      version.setText(versionName);

    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
  }

  private void hideKeyboard(IBinder token) {
    // A null token means the view has no window, so nothing is hidden. HIDE_NOT_ALWAYS leaves a
    // force-opened keyboard up.
    if (token != null) {
      InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
      inputMethodManager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
    }
  }

  @Override
  public void onConfigurationChanged(@NonNull Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Orientation changes delivered here are only logged; nothing on the screen is rebuilt.
    if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
      Log.d("changeRotate", "Portrait");
    } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      Log.d("changeRotate", "Landscape");
    } else {
      Log.w("changeRotate", "other: " + newConfig.orientation);
    }
  }
}
