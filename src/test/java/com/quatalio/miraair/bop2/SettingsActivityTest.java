/*
 * Walks through the settings screen opened from the list screen's menu button. It checks the
 * version text, then opens the EULA page in a web view and goes back. Finally it edits the
 * displayed name, which must be the login name used on the next connect.
 */
package com.quatalio.miraair.bop2;

import static com.quatalio.Steps.connect;
import static com.quatalio.Steps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.quatalio.miraair.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import host.JniAgStandIn;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Rule
    public Host host = new Host();

    @Test
    public void settingsShowTheVersionKeepTheDisplayedNameAndOpenTheEula() {
        ListActivity activity = host.launchOnWifi();
        tap(host, activity.hamburgerButton);
        SettingsActivity settings = host.top();
        // host.top() gives the newest activity, which the host built when the app started it.
        assertEquals("v 1.0.0.3", ((android.widget.TextView) settings.findViewById(R.id.about_version_name)).getText().toString());

        tap(host, settings.findViewById(R.id.about_eula));
        SettingsEula eula = host.top();
        assertEquals("https://legal.example/eula.htm", shadowOf((WebView) eula.findViewById(R.id.webview_eula)).getLastLoadedUrl());
        tap(host, eula.backButton);
        assertTrue(eula.isDestroyed());

        settings.displayedNameEdit.setText("Alice's phone");
        // Leaving through the back icon keeps the edited name, and connecting afterwards sends it
        // as the login user.
        tap(host, settings.findViewById(R.id.about_backspace_icon));
        assertTrue(settings.isDestroyed());

        connect(host, activity, "Meeting Room");
        assertEquals("Alice's phone", JniAgStandIn.get().loginUser);
    }
}
