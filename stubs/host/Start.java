package host;

import com.quatalio.miraair.bop2.ListActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (mvn -q test -Dtest=Start): launches the app on the Robolectric host as a user
 * would, on a connected Wi-Fi network, prints what the main screen shows and saves a picture of it
 * to target/screen.png. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Rule
    public Host host = new Host();

    @Test
    public void start() throws Exception {
        ListActivity activity = host.launchOnWifi();
        host.elapse(100);

        System.out.println("Main screen:");
        for (String text : Host.texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        Host.render(activity.getWindow().getDecorView(), "target/screen.png");
        System.out.println("Picture: target/screen.png");
    }
}
