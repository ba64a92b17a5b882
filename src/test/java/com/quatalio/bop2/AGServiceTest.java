/*
 * Drives the static AGService commands on a launched host and reads back the engine calls that
 * JniAgStandIn records, to check which call each command makes and on which thread, and that Close
 * tears the service down. Each recorded call is a thread name, a colon and the call, so one string
 * checks both the thread and the arguments. The second test sets the AGHelper log level and reads
 * the log file back from disk, which checks both level filtering and the line tags.
 */
package com.quatalio.bop2;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.HandlerThread;

import com.quatalio.miraair.bop2.ListActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import host.Host;
import host.JniAgStandIn;

@RunWith(RobolectricTestRunner.class)
public class AGServiceTest {
    @Rule
    public Host host = new Host();

    @Test
    public void eachCommandReachesItsEngineCallOnTheWorkerThreadInOrderAndCloseTearsDown() throws InterruptedException {
        host.launch();
        JniAgStandIn engine = JniAgStandIn.get();
        // Launching already records engine calls of its own, so only the calls recorded after this
        // point are compared.
        int before = engine.calls.size();

        AGService.Bookmark(host.app, "A");
        AGService.Connect(host.app, "B");
        AGService.LogIn(host.app, "B", "1234");
        AGService.Play(host.app, "B", 2);
        AGService.FullScreen(host.app, "B");
        AGService.Log(host.app, 4, "text");
        // The commands run on the worker thread, so the log is read only after settle; the exact
        // list shows they arrive in the order they were sent.
        host.settle();
        List<String> calls = new ArrayList<>(engine.calls.subList(before, engine.calls.size()));
        assertEquals(asList(
                "AGServiceHandlerThread: jniBookmark A",
                "AGServiceHandlerThread: jniConnect B",
                "AGServiceHandlerThread: jniLogIn B null",
                "AGServiceHandlerThread: jniPlay B 2",
                "AGServiceHandlerThread: jniFullScreen B",
                "AGServiceHandlerThread: jniLog 4 text"), calls);

        // The worker thread is taken before Close because Close clears host.service; joining it
        // for up to 1000 ms then shows that the thread ends.
        HandlerThread worker = host.service.get().workerThread;
        AGService.Close(host.app);
        host.settle();
        assertNull(host.service);
        worker.join(1000);
        assertFalse(worker.isAlive());
        assertNull(SourceEngine.SharedInstance());
        // The disconnect of the connected receiver B comes last and is made on the main thread,
        // not the worker.
        assertEquals("SDK 35 Main Thread: jniDisconnect B", engine.calls.get(engine.calls.size() - 1));
    }

    @Test
    public void theEngineLogsUnderTheAppsFilesFolderAtTheSetLevel() throws IOException {
        ListActivity activity = host.launch();
        AGHelper helper = AGHelper.SharedInstance();
        helper.setLogLevel(AGCommon.BOP_LOGGER_LEVEL_INFO);
        helper.log(AGCommon.BOP_LOGGER_LEVEL_ERROR, "disk full");
        helper.log(AGCommon.BOP_LOGGER_LEVEL_DEBUG, "too chatty");
        helper.logApi("connect");
        helper.logCallback("connected");
        helper.logOp(3);
        host.settle();

        // The level is INFO, so the DEBUG line is dropped and the ERROR line is kept; logApi,
        // logCallback and logOp all write at INFO with an API, CALLBACK or OP tag.
        assertEquals(asList("ERROR disk full", "INFO API connect", "INFO CALLBACK connected", "INFO OP 3"),
                Files.readAllLines(new File(activity.getFilesDir(), "JniAG.log").toPath()));
    }
}
