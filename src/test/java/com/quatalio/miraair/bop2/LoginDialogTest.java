/*
 * Exercises the four-box LoginDialog that opens when Board Room is connected from the list: focus
 * and its background drawable moving between boxes, the OK gate, backspace and Enter, Cancel and
 * Escape, and the login timeout. Each test opens the dialog through open(), which keeps the
 * activity for tests that connect again. Engine effects are read from the calls and receiver
 * states that JniAgStandIn records.
 */
package com.quatalio.miraair.bop2;

import static com.quatalio.Steps.BOARD_ROOM;
import static com.quatalio.Steps.connect;
import static com.quatalio.Steps.dialog;
import static com.quatalio.Steps.key;
import static com.quatalio.Steps.tap;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import com.quatalio.bop2.AGHelper;
import com.quatalio.bop2.ErrorCode;
import com.quatalio.miraair.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import host.Host;
import host.JniAgStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {

    @Rule
    public Host host = new Host();

    ListActivity activity;

    LoginDialog open() {
        activity = host.launchOnWifi();
        connect(host, activity, "Board Room");
        return activity.loginDialog;
    }

    /**
     * Returns the drawable resource id that a view's background was created from, so focus styling
     * can be compared against resource ids.
     */
    static int background(android.view.View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void focusGoesToTheFirstEmptyBoxAndOkNeedsAllFour() {
        LoginDialog login = open();
        login.firstCodeText.setText("1");
        // Filling a box moves focus to the next empty one, which takes the focus background while
        // the filled box goes back to the plain one.
        assertTrue(login.secondCodeText.isFocused());
        assertEquals(R.drawable.bg_login_code_focus, background(login.secondCodeText));
        assertEquals(R.drawable.bg_login_code, background(login.firstCodeText));
        login.secondCodeText.setText("2");
        login.thirdCodeText.setText("3");
        // OK stays disabled until all four boxes hold a digit; clearing one disables OK again and
        // keeps focus in that box.
        assertFalse(login.okButton.isEnabled());
        login.fourthCodeText.setText("4");
        assertTrue(login.okButton.isEnabled());

        login.secondCodeText.setText("");
        assertTrue(login.secondCodeText.isFocused());
        assertFalse(login.okButton.isEnabled());
    }

    @Test
    public void backspaceInAnEmptyBoxClearsTheBoxBeforeIt() {
        LoginDialog login = open();
        login.firstCodeText.setText("1");
        login.secondCodeText.setText("2");
        login.thirdCodeText.setText("3");
        // Backspace in the empty fourth box clears the third box and moves focus to it, leaving
        // the second box as it was.
        key(host, login.fourthCodeText, KeyEvent.KEYCODE_DEL);
        assertEquals("", login.thirdCodeText.getText().toString());
        assertTrue(login.thirdCodeText.isFocused());
        assertEquals("2", login.secondCodeText.getText().toString());
    }

    @Test
    public void enterWithAnEmptyBoxSendsNothingAndAWrongCodeIsAskedForAgain() {
        LoginDialog login = open();
        login.firstCodeText.setText("4");
        login.secondCodeText.setText("8");
        login.thirdCodeText.setText("2");
        key(host, login.thirdCodeText, KeyEvent.KEYCODE_ENTER);
        // Enter with the fourth box still empty sends no login.
        assertFalse(String.join("\n", JniAgStandIn.get().calls).contains("jniLogIn"));

        login.fourthCodeText.setText("0");
        key(host, login.fourthCodeText, KeyEvent.KEYCODE_ENTER);
        // 4820 is not Board Room's code, so the helper records Access, the dialog is asked again
        // and the boxes are emptied.
        assertEquals(ErrorCode.Access, AGHelper.SharedInstance().mLoginErrorCode);
        assertEquals(asList("Enter the login code shown on", "Board Room", "Cancel", "OK"), dialog());
        assertEquals("", login.firstCodeText.getText().toString());
    }

    @Test
    public void cancelAndEscapeDisconnectTheReceiverWaitingForTheCode() {
        LoginDialog login = open();
        tap(host, login.cancelButton);
        assertFalse(login.dialog.isShowing());
        // Cancel closes the dialog and disconnects Board Room back to state 2.
        assertEquals(2, JniAgStandIn.get().receiver(BOARD_ROOM).state);

        Host.sleep(500); // the list takes one connect tap in 500 ms
        connect(host, activity, "Board Room");
        // Escape in a box has the same effect as Cancel.
        key(host, login.firstCodeText, KeyEvent.KEYCODE_ESCAPE);
        assertFalse(login.dialog.isShowing());
        assertEquals(2, JniAgStandIn.get().receiver(BOARD_ROOM).state);
    }

    @Test
    public void aCodeNotEnteredInTimeDisconnectsAndIsReported() throws Exception {
        // A list with one receiver and a 100 ms login timeout is written to a temp file, which the
        // standin.receivers system property names before the host opens.
        File receivers = File.createTempFile("receivers", ".json");
        Files.write(receivers.toPath(), ("[{\"name\":\"Board Room\",\"ip\":\"127.0.0.3\",\"mac\":\"" + BOARD_ROOM
                + "\",\"pin\":\"4821\",\"loginTimeoutMs\":100}]").getBytes());
        System.setProperty("standin.receivers", receivers.getPath());
        try {
            open();
            // Waiting 200 ms lets the 100 ms timeout pass before settle; the property is cleared
            // in finally so later tests do not see this list.
            Host.sleep(200);
            host.settle();
        } finally {
            System.clearProperty("standin.receivers");
        }
        // The timeout is reported in a warning, and Board Room is disconnected back to state 2.
        assertEquals(asList("Warning", "The login code was not entered in time.", "OK"), dialog());
        assertEquals(2, JniAgStandIn.get().receiver(BOARD_ROOM).state);
    }
}
