/*
 * Drives a four-box PIN entry dialog for a device whose UID and name are held in the shared
 * AGHelper instance. The constructor loads the layout into the given Dialog, attaches one shared
 * text watcher, touch listener and key listener to all four boxes, shows the device name and posts
 * a delayed soft-keyboard request. The text watcher keeps focus and the highlight drawable on the
 * first empty box and enables OK only when all four boxes hold text. OK or Enter calls
 * submitLogin, which joins the boxes into one code and logs in. Cancel or Escape disconnects the
 * device. The AGHelper fields are read only while holding mPinCodeDevUIDMutex.
 */
package com.quatalio.miraair.bop2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.quatalio.bop2.AGHelper;
import com.quatalio.miraair.R;

/**
 * Wraps a Dialog supplied by the caller. Every view and listener method here touches widgets, so
 * all calls belong on the UI thread.
 */
public class LoginDialog {
    /**
     * Log tag shared by every Log call in this class, including the static submitLogin through its
     * parent argument.
     */
    public String tag = "LoginDialog";

    /**
     * The four single-character boxes, in the order their texts are concatenated into the code.
     */
    public EditText firstCodeText;
    public EditText secondCodeText;
    public EditText thirdCodeText;
    public EditText fourthCodeText;
    public Activity activity;
    public Dialog dialog;
    public TextView okButton;
    public TextView cancelButton;
    /**
     * Only hidden in this class: afterTextChanged hides it on every edit and dismissDialog hides
     * it on close.
     */
    public TextView wrongCodeView = null;
    /**
     * Filled from mPinCodeDevName in the constructor and again in showDialog, because the pending
     * device can change between showings.
     */
    public TextView deviceNameView;

    /**
     * The listener fields are declared further down, but Java runs all field initializers before
     * this body, so they are non-null when attached here.
     */
    public LoginDialog(final Activity activity, Dialog dialog) {
        super();

        this.activity = activity;
        this.dialog = dialog;

        // Must run before the findViewById calls, which can only find views in this layout.
        this.dialog.setContentView(R.layout.login_code_dialog);
        // A touch outside the dialog does not close it, so the cancel path still runs its
        // disconnect step.
        this.dialog.setCanceledOnTouchOutside(false);

        okButton = this.dialog.findViewById(R.id.button_ok);
        cancelButton = this.dialog.findViewById(R.id.button_cancel);
        wrongCodeView = this.dialog.findViewById(R.id.login_code_wrong);
        deviceNameView = this.dialog.findViewById(R.id.login_code_device_name);
        firstCodeText = this.dialog.findViewById(R.id.login_code_text_first);
        secondCodeText = this.dialog.findViewById(R.id.login_code_text_second);
        thirdCodeText = this.dialog.findViewById(R.id.login_code_text_third);
        fourthCodeText = this.dialog.findViewById(R.id.login_code_text_fourth);

        firstCodeText.addTextChangedListener(textWatcher);
        secondCodeText.addTextChangedListener(textWatcher);
        thirdCodeText.addTextChangedListener(textWatcher);
        fourthCodeText.addTextChangedListener(textWatcher);

        firstCodeText.setOnTouchListener(touchListener);
        secondCodeText.setOnTouchListener(touchListener);
        thirdCodeText.setOnTouchListener(touchListener);
        fourthCodeText.setOnTouchListener(touchListener);

        firstCodeText.setOnKeyListener(keyListener);
        secondCodeText.setOnKeyListener(keyListener);
        thirdCodeText.setOnKeyListener(keyListener);
        fourthCodeText.setOnKeyListener(keyListener);

        // Starting state: focus and the focus drawable go to box one, and the other three get the
        // plain drawable.
        firstCodeText.requestFocus();
        firstCodeText.setBackground(this.activity.getDrawable(R.drawable.bg_login_code_focus));
        secondCodeText.setBackground(this.activity.getDrawable(R.drawable.bg_login_code));
        thirdCodeText.setBackground(this.activity.getDrawable(R.drawable.bg_login_code));
        fourthCodeText.setBackground(this.activity.getDrawable(R.drawable.bg_login_code));

        // Stays empty when no device name is set, so the label is blanked rather than left with
        // layout text.
        String deviceName = "";
        synchronized (AGHelper.SharedInstance().mPinCodeDevUIDMutex) {
            if (AGHelper.SharedInstance().mPinCodeDevName != null) {
                deviceName = AGHelper.SharedInstance().mPinCodeDevName;
            }
        }
        deviceNameView.setText(deviceName);
        // Stays disabled until the text watcher sees all four boxes filled.
        okButton.setEnabled(false);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitLogin(LoginDialog.this);
            }
        });

        // Disconnects and starts the progress bar only when a device UID is pending. The dialog is
        // dismissed either way.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (AGHelper.SharedInstance().mPinCodeDevUIDMutex) {
                    if (AGHelper.SharedInstance().mPinCodeDevUID != null) {
                        ListActivity.progressBar.startProgressBar(activity);
                        AGHelper.SharedInstance().disconnect(AGHelper.SharedInstance().mPinCodeDevUID);
                    }
                }
                dismissDialog();
            }
        });

        // The keyboard request below is posted 200 ms after show(), against 100 ms in showDialog.
        this.dialog.show();

        activity.getWindow().getDecorView().postDelayed(new Runnable() { //Activity윈도우의 decorView로 포스팅 지연을 시켜준다.
            @Override
            public void run() {
                showSoftInput();//포스팅을 받은이후 Runnable 실행
            }
        }, 200);
    }

    /**
     * Does nothing if there is no dialog or it is not showing. Each setText("") fires the text
     * watcher, so after the first box is cleared, focus returns to box one and OK goes back to
     * disabled, ready for the next showDialog.
     */
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            firstCodeText.setText("");
            secondCodeText.setText("");
            thirdCodeText.setText("");
            fourthCodeText.setText("");
            wrongCodeView.setVisibility(View.INVISIBLE);
            dialog.dismiss();
        }
    }

    /**
     * Re-shows a dialog that was built before. It does not clear the boxes itself, because
     * dismissDialog already did that on close.
     */
    public void showDialog() {

        if (dialog != null && !dialog.isShowing()) {
            String deviceName = "";
            synchronized (AGHelper.SharedInstance().mPinCodeDevUIDMutex) {
                if (AGHelper.SharedInstance().mPinCodeDevName != null) {
                    deviceName = AGHelper.SharedInstance().mPinCodeDevName;

                }
            }
            deviceNameView.setText(deviceName);

            dialog.show();

            activity.getWindow().getDecorView().postDelayed(new Runnable() { //Activity윈도우의 decorView로 포스팅 지연을 시켜준다.
                @Override
                public void run() {
                    showSoftInput();//포스팅을 받은이후 Runnable 실행
                }
            }, 100);
        }
    }

    /**
     * Always asks for the keyboard on the first box, whichever box has focus. It does nothing if
     * the view or the input service is null.
     */
    public void showSoftInput() {
        if (firstCodeText != null) {
            InputMethodManager imm = (InputMethodManager) firstCodeText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.showSoftInput(firstCodeText, 0);
        }
    }

    /**
     * Snapshots taken on the Backspace key-down: whether each box held exactly one character
     * before the delete. The key-up branch reads them to tell "just emptied" from "was already
     * empty".
     */
    public volatile boolean firstCodeWasSingle = false;
    public volatile boolean secondCodeWasSingle = false;
    public volatile boolean thirdCodeWasSingle = false;
    public volatile boolean fourthCodeWasSingle = false;

    /**
     * One watcher serves all four boxes. onTextChanged ignores its arguments and recomputes focus
     * and OK state from every box, so it does not matter which box fired.
     */
    public final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Log.i(tag, "beforeTextChanged =" + after);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Turned back on in every box on each change, so requestFocus below can move focus
            // into any box in touch mode.
            firstCodeText.setFocusableInTouchMode(true);
            secondCodeText.setFocusableInTouchMode(true);
            thirdCodeText.setFocusableInTouchMode(true);
            fourthCodeText.setFocusableInTouchMode(true);

            // Focus goes to the first empty box in order. Example: boxes "1", "", "3", "" focus
            // the second box. When all four hold text, no branch runs and focus stays where it is.
            if (firstCodeText.getText().length() == 0) {
                Log.i(tag, "LoginCode_Length_01=" + firstCodeText.getText().length());
                firstCodeText.requestFocus();
                firstCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code_focus));
                secondCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                thirdCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                fourthCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
            } else if (secondCodeText.getText().length() == 0) {
                Log.i(tag, "LoginCode_Length_02=" + secondCodeText.getText().length());
                secondCodeText.requestFocus();
                secondCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code_focus));
                firstCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                thirdCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                fourthCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
            } else if (thirdCodeText.getText().length() == 0) {
                Log.i(tag, "LoginCode_Length_03=" + thirdCodeText.getText().length());
                thirdCodeText.requestFocus();
                thirdCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code_focus));
                secondCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                firstCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                fourthCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
            } else if (fourthCodeText.getText().length() == 0) {
                Log.i(tag, "LoginCode_Length_04=" + fourthCodeText.getText().length());
                fourthCodeText.requestFocus();
                fourthCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code_focus));
                secondCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                thirdCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                firstCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
            }

            // The "" + prefix guarantees a String result. Only emptiness is tested below, so a box
            // holding two characters also counts as filled.
            String code1 = "" + firstCodeText.getText().toString();
            String code2 = "" + secondCodeText.getText().toString();
            String code3 = "" + thirdCodeText.getText().toString();
            String code4 = "" + fourthCodeText.getText().toString();

            if (!code1.isEmpty() && !code2.isEmpty() && !code3.isEmpty() && !code4.isEmpty()) {
                okButton.setBackground(activity.getResources().getDrawable(R.drawable.btn_ok));
                // Opaque white for the active state. The inactive colour below is the same white
                // with alpha 0x4D, about 30% opaque.
                okButton.setTextColor(Color.parseColor("#FFFFFF"));
                okButton.setEnabled(true);
            } else {
                okButton.setBackground(activity.getResources().getDrawable(R.drawable.btn_ok_inactive));
                okButton.setTextColor(Color.parseColor("#4DFFFFFF"));
                okButton.setEnabled(false); // true:버튼 클릭 가능   false:버튼 클릭 불가능
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any edit to any box hides the wrong-code message.
            wrongCodeView.setVisibility(View.INVISIBLE);
        }

    };

    /**
     * Runs for every MotionEvent on a box (down, move, up), and each one clears the touched box
     * and highlights it. Clearing fires the text watcher, which may then move focus to an earlier
     * empty box. Example: touching box three while box one is empty ends with box one focused.
     */
    public final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent evt) {
            // IDs other than the four boxes match no case and change nothing.
            switch (v.getId()) {
                case R.id.login_code_text_first:
                    Log.i(tag, "LoginCode_onTouchListenner_01 =" + v.getId());
                    firstCodeText.setText(null);
                    firstCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code_focus));
                    secondCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                    thirdCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                    fourthCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                    break;
                case R.id.login_code_text_second:
                    Log.i(tag, "LoginCode_onTouchListenner_02 =" + v.getId());
                    secondCodeText.setText(null);
                    secondCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code_focus));
                    firstCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                    thirdCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                    fourthCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                    break;
                case R.id.login_code_text_third:
                    Log.i(tag, "LoginCode_onTouchListenner_03 =" + v.getId());
                    thirdCodeText.setText(null);
                    thirdCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code_focus));
                    firstCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                    secondCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                    fourthCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                    break;
                case R.id.login_code_text_fourth:
                    Log.i(tag, "LoginCode_onTouchListenner_04 =" + v.getId());
                    fourthCodeText.setText(null);
                    fourthCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code_focus));
                    firstCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                    secondCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                    thirdCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                    break;
            }

            // Returning false lets the EditText still handle the touch itself, such as taking
            // focus and placing the cursor.
            return false;
        }
    };

    /**
     * Static entry used by both the OK button and the Enter key. Enter reaches it even while OK is
     * disabled, so the all-filled check is repeated here. Example: boxes "1", "2", "3", "4" give
     * the code "1234". If any box is empty, nothing happens.
     */
    public static void submitLogin(final LoginDialog parent) {
        String code1 = "" + parent.firstCodeText.getText().toString();
        String code2 = "" + parent.secondCodeText.getText().toString();
        String code3 = "" + parent.thirdCodeText.getText().toString();
        String code4 = "" + parent.fourthCodeText.getText().toString();
        String code = code1 + code2 + code3 + code4;

        Log.i(parent.tag, "BUTTON_OK / KEYCODE_ENTER =" + code);

        if (!code1.isEmpty() && !code2.isEmpty() && !code3.isEmpty() && !code4.isEmpty()) {
            // The device UID is read under the AGHelper mutex, and with no UID the login is
            // skipped and no progress bar is started.
            synchronized (AGHelper.SharedInstance().mPinCodeDevUIDMutex) {
                if (AGHelper.SharedInstance().mPinCodeDevUID != null) {
                    ListActivity.progressBar.startProgressBar(parent.activity);
                    Log.w(parent.tag, "mPinCodeDevUID:" + AGHelper.SharedInstance().mPinCodeDevUID);
                    AGHelper.SharedInstance().logIn(AGHelper.SharedInstance().mPinCodeDevUID, code);
                    // new Handler() binds to the calling thread's Looper, so this needs a Looper
                    // thread such as the UI thread. The dismiss, which also clears the boxes, runs
                    // 300 ms after logIn is called.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            parent.dismissDialog();
                        }
                    }, 300);
                }
            }
        }
    }

    /**
     * One listener for all four boxes. It sees both the down and the up event of every hardware or
     * IME key event sent to them.
     */
    public final View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            Log.i(tag, "Event_KeyCode =" + event.getKeyCode());
            if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {// 백스페이스버튼을 눌렀을때
                Log.i(tag, "KEYBOARD_DEL");
                // The key listener runs before the EditText's own key handling. On key-down the
                // box still holds its character, so the snapshot shows the state before the
                // delete.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    firstCodeWasSingle = (firstCodeText.getText().length() == 1);
                    secondCodeWasSingle = (secondCodeText.getText().length() == 1);
                    thirdCodeWasSingle = (thirdCodeText.getText().length() == 1);
                    fourthCodeWasSingle = (fourthCodeText.getText().length() == 1);
                } else {
                    // By key-up the EditText has already handled the delete, so these flags show
                    // the state after it.
                    boolean first = (firstCodeText.getText().length() == 0);
                    boolean second = (secondCodeText.getText().length() == 0);
                    boolean third = (thirdCodeText.getText().length() == 0);
                    boolean fourth = (fourthCodeText.getText().length() == 0);

                    // The first empty box decides the case. If it just lost its only character,
                    // focus stays on it. If it was already empty before the key, focus steps back
                    // to the box before it and that box is cleared. Box one has nowhere to step
                    // back to, so both branches do the same thing.
                    if (first) {
                        Log.i(tag, "[TODO] KEYCODE_DELETE_001");
                        if (firstCodeWasSingle) {
                            firstCodeText.requestFocus();
                            firstCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code_focus));
                            secondCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                            thirdCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                            fourthCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                            Log.i(tag, "[TODO] KEYCODE_DELETE_001_00");
                            firstCodeText.setText(null);
                        } else {
                            firstCodeText.requestFocus();
                            firstCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code_focus));
                            secondCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                            thirdCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                            fourthCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                            Log.i(tag, "[TODO] KEYCODE_DELETE_001_01");
                            firstCodeText.setText(null);
                        }
                    } else if (second) {
                        Log.i(tag, "[TODO] KEYCODE_DELETE_002");
                        if (secondCodeWasSingle) {
                            secondCodeText.requestFocus();
                            secondCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code_focus));
                            firstCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                            thirdCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                            fourthCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                            Log.i(tag, "[TODO] KEYCODE_DELETE_002_00");
                            secondCodeText.setText(null);
                        } else {
                            // Box two was already empty, so Backspace moves back into box one and
                            // erases it.
                            firstCodeText.requestFocus();
                            firstCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code_focus));
                            secondCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                            thirdCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                            fourthCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                            Log.i(tag, "[TODO] KEYCODE_DELETE_002_01");
                            firstCodeText.setText(null);
                        }
                    } else if (third) {
                        Log.i(tag, "[TODO] KEYCODE_DELETE_003");
                        if (thirdCodeWasSingle) {
                            thirdCodeText.requestFocus();
                            thirdCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code_focus));
                            firstCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                            secondCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                            fourthCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                            Log.i(tag, "[TODO] KEYCODE_DELETE_003_00");
                            thirdCodeText.setText(null);
                        } else {
                            // Example: boxes "1", "2", "", "" with box three empty before the key.
                            // Focus moves to box two and "2" is erased. The text watcher then also
                            // picks box two as the first empty box.
                            secondCodeText.requestFocus();
                            secondCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code_focus));
                            firstCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                            thirdCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                            fourthCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                            Log.i(tag, "[TODO] KEYCODE_DELETE_003_01");
                            secondCodeText.setText(null);
                        }
                    } else if (fourth) {
                        Log.i(tag, "[TODO] KEYCODE_DELETE_004");
                        if (fourthCodeWasSingle) {
                            fourthCodeText.requestFocus();
                            fourthCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code_focus));
                            firstCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                            secondCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                            thirdCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                            Log.i(tag, "[TODO] KEYCODE_DELETE_004_00");
                            fourthCodeText.setText(null);
                        } else {
                            // Example: boxes "1", "2", "3", "" with box four already empty. Box
                            // three gets focus and is cleared, which leaves "1", "2", "", "".
                            thirdCodeText.requestFocus();
                            thirdCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code_focus));
                            firstCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                            secondCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                            fourthCodeText.setBackground(activity.getDrawable(R.drawable.bg_login_code));
                            thirdCodeText.setText(null);
                            Log.i(tag, "[TODO] KEYCODE_DELETE_004_01");
                        }
                    }
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                submitLogin(LoginDialog.this);
                return true;
            } else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
                Log.i(tag, "KEYCODE_ESC");
                synchronized (AGHelper.SharedInstance().mPinCodeDevUIDMutex) {
                    if (AGHelper.SharedInstance().mPinCodeDevUID != null) {
                        ListActivity.progressBar.startProgressBar(activity);
                        AGHelper.SharedInstance().disconnect(AGHelper.SharedInstance().mPinCodeDevUID);
                    }
                }
                dismissDialog();
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }

            // False leaves every other key, and Backspace itself, to the EditText's normal
            // handling.
            return false;
        }
    };
}
