/*
 * Shows a non-cancelable dialog built from the progress_bar layout over an activity, and later
 * dismisses it through the stored dialog field.
 */
package com.quatalio.miraair.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.quatalio.miraair.R;

public class ProgressBar {
  public AlertDialog dialog;
  public void startProgressBar(Activity activity) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomProgressDialog);
    LayoutInflater inflater = activity.getLayoutInflater();
    View dialogView = inflater.inflate(R.layout.progress_bar, null);
    builder.setView(dialogView);
    builder.setCancelable(false);
    // Each start replaces the stored dialog, so dismissProgressBar closes only the latest one.
    dialog = builder.create();
    dialog.show();
  }

  public void dismissProgressBar(){
    Log.i("ProgressBar","dismissProgressBar");
    // Dismissing before any start does nothing.
    if(dialog!=null){
      dialog.dismiss();
    }
  }
}
