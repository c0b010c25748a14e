package com.brilerel.xboxOneGameRecorder.remote;

import static com.brilerel.xboxOneGameRecorder.Screens.idle;
import static com.brilerel.xboxOneGameRecorder.Screens.launch;
import static com.brilerel.xboxOneGameRecorder.Screens.prefs;
import static com.brilerel.xboxOneGameRecorder.Screens.shows;
import static com.brilerel.xboxOneGameRecorder.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;

import com.brilerel.xboxOneGameRecorder.MainActivity;
import com.brilerel.xboxOneGameRecorder.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import console.ConsoleStandIn;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private ConsoleStandIn console;

    @Before
    public void startConsole() throws Exception {
        // Named "Test Console"; the tests expect this name both in the list and in the saved
        // preferences.
        console = new ConsoleStandIn("Test Console", ConsoleStandIn.CLIP);
        console.start();
        // commit writes synchronously, so the address is stored before any activity is launched.
        prefs().edit().putString(XboxController.DISCOVERY_ADDRESS_KEY, "127.0.0.1").commit();
    }

    @After
    public void stopConsole() throws Exception {
        console.stop();
    }

    private static MainActivity openConnect() {
        MainActivity activity = launch();
        activity.findViewById(R.id.navigation_connect_button).performClick();
        // Lets the navigation and the fragment creation run; discovery keeps running on its own
        // thread.
        idle();
        return activity;
    }

    private static void connectTyped(MainActivity activity, String ip) {
        ((EditText) activity.findViewById(R.id.ip_address_input)).setText(ip);
        activity.findViewById(R.id.connect_ip_btn).performClick();
    }

    private static void assertOnRemote(MainActivity activity) throws InterruptedException {
        // Connecting finishes on the stream thread, so the test polls until the callback has
        // navigated to Remote.
        waitUntil(() -> activity.getNavController().getCurrentDestination().getId() == R.id.navigation_remote);
        assertTrue(activity.getXboxController().isConnected());
    }

    @Test
    public void listsTheConsoleAndConnectsToATappedRow() throws Exception {
        MainActivity activity = openConnect();
        ListView devices = activity.findViewById(R.id.devices_list);
        // One answer is expected, and it reaches the list only after discovery's 1500 ms receive
        // timeout ends the search.
        waitUntil(() -> devices.getCount() == 1);
        // Measured and laid out by hand so that the rows exist as child views; without this,
        // getChildAt(0) and the shown texts would find no rows.
        devices.measure(0, 0);
        devices.layout(0, 0, 800, 600);
        assertTrue(shows(activity, "Test Console"));
        // The address shown comes from the sender of the answering datagram, here 127.0.0.1.
        assertTrue(shows(activity, "127.0.0.1"));

        devices.performItemClick(devices.getChildAt(0), 0, 0);
        assertOnRemote(activity);
        assertTrue(shows(activity, "Controller is now connected"));
        // The saved name is the tapped row's friendly name, not its address.
        assertEquals("127.0.0.1", prefs().getString("xboxAddress", ""));
        assertEquals("Test Console", prefs().getString("xboxDevicename", ""));
    }

    @Test
    public void connectsToATypedAddress() throws Exception {
        MainActivity activity = openConnect();
        connectTyped(activity, "127.0.0.1");
        assertOnRemote(activity);
        // Five is INITIAL_FRAMES_COUNT, and the first kept frame must contain an SPS NAL unit.
        waitUntil(() -> activity.getXboxController().getInitialStreamFrames().size() == 5);
        assertTrue(activity.getXboxController().getInitialStreamFrames().get(0).GetSpsDataPrefixed() != null);

        // Connect while connected goes back to Remote.
        activity.findViewById(R.id.navigation_connect_button).performClick();
        idle();
        assertTrue(shows(activity, "Controller already connected!"));
        assertEquals(R.id.navigation_remote, activity.getNavController().getCurrentDestination().getId());
    }

    @Test
    public void refusesAnInvalidAddress() {
        MainActivity activity = openConnect();
        // 300 is above 255, so validation fails and no connection is started.
        connectTyped(activity, "300.1.1.1");
        idle();
        assertTrue(shows(activity, "Please enter a valid IP address"));
        assertFalse(activity.getXboxController().isConnected());
        assertEquals(R.id.navigation_connect, activity.getNavController().getCurrentDestination().getId());
    }

    @Test
    public void showsTheFailureWhereNoConsoleAnswers() throws Exception {
        MainActivity activity = openConnect();
        connectTyped(activity, "127.0.0.2");
        waitUntil(() -> shows(activity, "Couldn't connect to controller. Please try again"));
        assertFalse(activity.getXboxController().isConnected());
        assertEquals(R.id.navigation_connect, activity.getNavController().getCurrentDestination().getId());
    }

    @Test
    public void autoConnectsOnceToTheSavedConsole() throws Exception {
        // Makes Robolectric report the active network as Wi-Fi, which onViewCreated requires
        // before it auto-connects.
        ConnectivityManager connectivity = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        // A saved address and name give Connect something to auto-connect to.
        prefs().edit().putString("xboxAddress", "127.0.0.1").putString("xboxDevicename", "Test Console").commit();

        MainActivity activity = launch();
        // Remote while disconnected redirects to Connect, whose onViewCreated then connects to the
        // saved console.
        activity.findViewById(R.id.navigation_remote_button).performClick();
        assertOnRemote(activity);
        assertTrue(activity.isTriedAutoConnect());

        activity.getXboxController().disconnect();
        // After a manual disconnect, reopening Connect must not retry, because the auto-connect
        // flag is already set.
        activity.findViewById(R.id.navigation_connect_button).performClick();
        // Gives an attempt that was wrongly started time to connect before the check.
        Thread.sleep(300);
        idle();
        assertFalse(activity.getXboxController().isConnected());
    }

    @Test
    public void disconnectsWhenWifiIsTurnedOffOrTheConsoleEndsTheStream() throws Exception {
        MainActivity activity = openConnect();
        connectTyped(activity, "127.0.0.1");
        assertOnRemote(activity);
        // Sends the Wi-Fi disabled broadcast; the app is expected to disconnect and to show a
        // message saying so.
        activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        idle();
        assertFalse(activity.getXboxController().isConnected());
        assertTrue(shows(activity, "Lost WiFi connection, disconnecting"));

        activity.findViewById(R.id.navigation_connect_button).performClick();
        idle();
        connectTyped(activity, "127.0.0.1");
        assertOnRemote(activity);
        // Stopping the console ends the stream from its side, so the read fails and endStream
        // disconnects and posts the snackbar, because the connection had been up.
        console.stop();
        waitUntil(() -> !activity.getXboxController().isConnected() && shows(activity, "The console ended the stream, please connect again"));
    }
}
