/*
 * Covers the Wi-Fi entry path: SplashActivity checks the camera address set through Host and opens
 * MainActivity with the stream URL when a stream answers, or without it otherwise. With no stream
 * the splash turns Wi-Fi on and joins the network saved in the cameras_list preferences.
 * MainActivity forwards to LiveActivity, follows network broadcasts and exits on a second back
 * press. The splash's next screen is read through Host.nextStarted with a 10 s wait,
 * MainActivity's from the shadow application's queue.
 */
package com.evnotor.evnotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.HandlerThread;
import android.view.KeyEvent;
import android.widget.TextView;

import com.evnotor.evnotor.usb.R;
import com.evnotor.stubs.CameraServer;

import java.net.ServerSocket;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WifiEntryTest {
    private Application app;
    private ShadowApplication shadowApp;

    @Before
    public void setUp() {
        app = Host.prepare();
        shadowApp = shadowOf(app);
    }

    /** The camera answers with a stream: MainActivity opens with its values and forwards them. */
    @Test
    public void splashOpensMainWithCameraWhenStreamAnswers() throws Exception {
        try (CameraServer camera = new CameraServer(640, 480)) {
            Host.setStreamUrl(camera.streamUrl());
            Robolectric.buildActivity(SplashActivity.class).setup();
            Intent main = Host.nextStarted(10000);
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            // The found URL and the name WiFi Evnotor travel to MainActivity as extras.
            assertEquals(camera.streamUrl(), main.getStringExtra("INTENT_EXTRA_URL"));
            assertEquals("WiFi Evnotor", main.getStringExtra("INTENT_EXTRA_NAME"));

            // MainActivity given those extras goes straight on to LiveActivity, adding the
            // language extra.
            Robolectric.buildActivity(MainActivity.class, main).setup();
            Intent live = shadowApp.getNextStartedActivity();
            assertEquals(LiveActivity.class.getName(), live.getComponent().getClassName());
            assertEquals(camera.streamUrl(), live.getStringExtra("INTENT_EXTRA_URL"));
            assertEquals("简体中文", live.getStringExtra("language"));
        }
    }

    /** No camera: Wi-Fi is switched on, MainActivity opens and the saved network is joined. */
    @Test
    public void splashJoinsSavedNetworkWhenNoCamera() throws Exception {
        // A free port with no listener, so the splash's check is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Host.setStreamUrl("http://127.0.0.1:" + closedPort + "/?action=stream");
        // Keys are the camera name plus _ssid and _password; commit writes at once, before the
        // splash reads them.
        app.getSharedPreferences("cameras_list", Context.MODE_PRIVATE).edit()
                .putString("WiFi Evnotor_ssid", "EndoCam").putString("WiFi Evnotor_password", "secret").commit();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts off so the test can see the splash turn it on.
        wifi.setWifiEnabled(false);

        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent main = Host.nextStarted(10000);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertFalse(main.hasExtra("INTENT_EXTRA_URL"));
        assertTrue(wifi.isWifiEnabled());
        assertTrue(Host.waitFor(() -> !wifi.getConfiguredNetworks().isEmpty(), 5000));
        List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
        // The saved values come back in double quotes, as WifiConfiguration stores SSID and key,
        // with WPA_PSK set.
        assertEquals("\"EndoCam\"", networks.get(0).SSID);
        assertEquals("\"secret\"", networks.get(0).preSharedKey);
        assertTrue(networks.get(0).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
    }

    /** A camera address that answers with a page is no camera either; with no network saved the splash just ends. */
    @Test
    public void splashTreatsHtmlAnswerAsNoCamera() throws Exception {
        try (CameraServer camera = new CameraServer(640, 480)) {
            // Swapping the query for index.html gives an address the server answers with a page
            // rather than a stream.
            Host.setStreamUrl(camera.streamUrl().replace("?action=stream", "index.html"));
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
            Intent main = Host.nextStarted(10000);
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            assertFalse(main.hasExtra("INTENT_EXTRA_URL"));
            // mThread is read before destroy; it must have ended within 3 s after it.
            HandlerThread init = ReflectionHelpers.getField(splash.get(), "mThread");
            splash.pause().stop().destroy();
            init.join(3000);
            assertFalse(init.isAlive());
        }
    }

    /**
     * A network-state broadcast carrying a Wi-Fi NetworkInfo in the given state.
     */
    private static Intent networkState(NetworkInfo.State state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
    }

    /** The status follows Wi-Fi broadcasts, the button opens the live view, back twice exits. */
    @Test
    public void mainFollowsWifiOpensLiveAndExitsOnDoubleBack() throws Exception {
        // The URL only has to reach the live intent unchanged.
        Host.setStreamUrl("http://127.0.0.1:9/?action=stream");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        TextView status = main.findViewById(R.id.devices);

        NetworkInfo camera = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The extra info is the SSID in quotes as Android reports it; with this network active, a
        // CONNECTED broadcast sets wifi_device_found.
        camera.setExtraInfo("\"OpenWrt\"");
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(camera);
        main.sendBroadcast(networkState(NetworkInfo.State.CONNECTED));
        shadowOf(main.getMainLooper()).idle();
        assertEquals(main.getString(R.string.wifi_device_found), status.getText().toString());

        main.sendBroadcast(networkState(NetworkInfo.State.DISCONNECTED));
        shadowOf(main.getMainLooper()).idle();
        assertEquals(main.getString(R.string.no_device), status.getText().toString());

        main.findViewById(R.id.button_wifi_camera).performClick();
        Intent live = shadowApp.getNextStartedActivity();
        assertEquals(LiveActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/?action=stream", live.getStringExtra("INTENT_EXTRA_URL"));
        // Here the name extra is WiFi Endoscop, not the WiFi Evnotor the splash test sees.
        assertEquals("WiFi Endoscop", live.getStringExtra("INTENT_EXTRA_NAME"));

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press is consumed and only shows a toast.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(main.isFinishing());
        assertEquals(1, ShadowToast.shownToastCount());
        // the window closes after 2 s: the next press asks again
        shadowOf(main.getMainLooper()).idleFor(java.time.Duration.ofMillis(2100));
        // After 2.1 s of looper time this press only warns again; the press right after it
        // finishes the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
        controller.pause().stop().destroy();
    }
}
