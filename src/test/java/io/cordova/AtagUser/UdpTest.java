/*
 * Exercises UdpSwitcher and UdpReceive with real datagrams sent to loopback port 11000. The two
 * plugins coordinate through the busyListening and stopListening flags in the "UdpSwitcher"
 * preferences, which the tests read and, in one case, set. Results arrive after execute returns,
 * so tests poll App.Results with timeouts. Each test closes the switcher and waits for
 * busyListening to clear before it ends.
 */
package io.cordova.AtagUser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** UdpSwitcher and UdpReceive on port 11000; each test ends its listener before the next starts. */
@RunWith(RobolectricTestRunner.class)
public class UdpTest {
    /**
     * getStatus returns an int, so statuses are compared by ordinal.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    /**
     * One unbound socket sends each message as its own datagram to loopback port 11000 and is
     * closed afterwards.
     */
    private static void announce(String... messages) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            for (String message : messages) {
                byte[] data = message.getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 11000));
            }
        }
    }

    /** Starts UdpSwitcher and announces until it answers, so that it holds the port. */
    private static PluginResult listen(App app, App.Results switcher, String message) throws Exception {
        assertTrue(app.exec("UdpSwitcher", "listen", "[]", switcher));
        PluginResult result = null;
        // The switcher binds the port after listen returns, and datagrams sent before that are
        // lost, so this retries up to 10 times, waiting 1 s each; it returns null if nothing
        // answers.
        for (int i = 0; i < 10 && result == null; i++) {
            announce(message);
            result = switcher.next(1);
        }
        return result;
    }

    private static void awaitSwitcherEnd() throws InterruptedException {
        // Polls up to 50 times at 100 ms, about 5 s; the default true makes a missing key count as
        // still busy.
        for (int i = 0; i < 50 && App.switcherPreferences().getBoolean("busyListening", true); i++) {
            Thread.sleep(100);
        }
        assertFalse(App.switcherPreferences().getBoolean("busyListening", true));
    }

    @Test
    public void switcherStreamsAnnouncementsAndTimeoutsUntilClosed() throws Exception {
        App app = new App();
        App.Results switcher = new App.Results();
        PluginResult first = listen(app, switcher, "ONE 1234 (HOME)");
        assertEquals(OK, first.getStatus());
        assertEquals("1234 127.0.0.1 HOME", first.getStrMessage());
        assertTrue(first.getKeepCallback());
        assertTrue(App.switcherPreferences().getBoolean("busyListening", false));

        // "ONE 99" has no mode, and the next result is the SMART one, so that announcement yields
        // nothing.
        announce("ONE 99", "SMART 5678 (AWAY)");
        assertEquals("5678 127.0.0.1 AWAY", switcher.next(5).getStrMessage());

        // Silence: the first 25 s receive timeout passes quietly, the second reports, kept.
        assertNull(switcher.next(40));
        PluginResult timeout = switcher.next(15);
        assertEquals(ERROR, timeout.getStatus());
        assertEquals("Timeout!", timeout.getStrMessage());
        assertTrue(timeout.getKeepCallback());

        assertTrue(app.exec("UdpSwitcher", "close", "[]", switcher));
        // A datagram after close gives any receive still waiting on the port something to return;
        // the empty queue afterwards shows that nothing more was sent.
        announce("ONE 1234 (HOME)");
        awaitSwitcherEnd();
        assertNull(switcher.next(0));
    }

    @Test
    public void portInUseIsReportedAndLeavesNoStaleState() throws Exception {
        App app = new App();
        App.Results switcher = new App.Results();
        // Holding the port first makes the switcher's bind fail.
        try (DatagramSocket taken = new DatagramSocket(11000)) {
            assertTrue(app.exec("UdpSwitcher", "listen", "[]", switcher));
            assertEquals(ERROR, switcher.next(5).getStatus());
            assertFalse(App.switcherPreferences().getBoolean("busyListening", true));
            App.Results scan = new App.Results();
            // With the port still taken, a scan finds nothing and leaves stopListening false.
            assertTrue(app.exec("UdpReceive", "searchOnes", "[\"searchOnes\"]", scan));
            assertEquals("No devices found for pairing", scan.next(5).getStrMessage());
            assertFalse(App.switcherPreferences().getBoolean("stopListening", true));
        }
        // No session is left to close, so a new listen binds the freed port at once.
        assertTrue(app.exec("UdpSwitcher", "close", "[]", switcher));
        assertEquals(OK, listen(app, switcher, "ONE 1234 (HOME)").getStatus());
        assertTrue(app.exec("UdpSwitcher", "close", "[]", switcher));
        announce("ONE 1234 (HOME)");
        awaitSwitcherEnd();
    }

    @Test
    public void scanStopsSwitcherAndReportsOnesAndSmarts() throws Exception {
        App app = new App();
        // The secret is fetched now so that the JavaScript queued by the scan can be read at the
        // end.
        int secret = app.bridgeSecret();
        App.Results switcher = new App.Results();
        assertEquals(OK, listen(app, switcher, "ONE 1234 (HOME)").getStatus());

        App.Results scan = new App.Results();
        assertTrue(app.exec("UdpReceive", "searchOnes", "[\"skip_login_search_ones\"]", scan));
        // The first announcements end the switcher; the rest reach the scan, and repeat there.
        for (int i = 0; i < 20; i++) {
            // "OTHER 3333" and the modeless "ONE 4444" must not be reported, which leaves exactly
            // two found devices.
            announce("ONE 1111 (HOME)", "SMART 2222 (AWAY)", "OTHER 3333 (HOME)", "ONE 4444");
            Thread.sleep(200);
        }
        awaitSwitcherEnd();
        // Waits up to 35 s for the scan's single result.
        PluginResult result = scan.next(35);
        assertEquals(OK, result.getStatus());
        JSONObject found = new JSONObject(result.getStrMessage()).getJSONObject("found_devices");
        assertEquals(2, found.length());
        assertEquals("127.0.0.1", found.getString("1111"));
        assertEquals("127.0.0.1", found.getString("2222"));
        assertFalse(App.switcherPreferences().getBoolean("stopListening", true));

        String page = app.bridge().retrieveJsMessages(secret, false);
        // The page is told to select device 1111 in HOME mode at the sender's address, then to
        // switch to device communication.
        assertTrue(page.contains("$model('currentDevice').setAtField('deviceId','1111');"
                + "$model('currentDevice').setAtField('deviceMode','HOME');"
                + "$model('currentDevice').setAtField('deviceIp','127.0.0.1');"
                + "$controller('deviceCommunicationHolder').switchToDeviceComm();"));
    }

    @Test
    public void scanWithoutAnnouncementsFindsNoDevices() throws Exception {
        App app = new App();
        App.Results scan = new App.Results();
        assertTrue(app.exec("UdpReceive", "searchOnes", "[\"searchOnes\"]", scan));
        PluginResult result = scan.next(35);
        assertEquals(ERROR, result.getStatus());
        assertEquals("No devices found for pairing", result.getStrMessage());
    }

    @Test
    public void scanGivesUpWhileSwitcherStaysBusy() throws Exception {
        App app = new App();
        // busyListening is set with no switcher running, so the scan sees a switcher that never
        // ends; it reports "busyListening" and leaves stopListening set.
        App.switcherPreferences().edit().putBoolean("busyListening", true).commit();
        App.Results scan = new App.Results();
        assertTrue(app.exec("UdpReceive", "searchOnes", "[\"searchOnes\"]", scan));
        PluginResult result = scan.next(35);
        assertEquals(ERROR, result.getStatus());
        assertEquals("busyListening", result.getStrMessage());
        assertTrue(App.switcherPreferences().getBoolean("stopListening", false));
    }
}
