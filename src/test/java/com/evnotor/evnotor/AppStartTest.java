/*
 * Robolectric tests of application start. They check that the debug property in the assets'
 * config.properties decides whether logging turns on, and that the USB splash screen forwards to
 * the USB live view. Before each test, Host.prepare grants storage permissions and mounts external
 * storage.
 */
package com.evnotor.evnotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Environment;

import com.evnotor.media.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private Application app;

    @Before
    public void setUp() {
        app = Host.prepare();
    }

    /** The shipped property debug=false keeps the log off. */
    @Test
    public void debugPropertyFalseKeepsLoggerOff() {
        // The flag is set opposite to the expected result, so the assertion proves that onCreate
        // itself turned logging off.
        Logger.setDebugEnabled(true);
        app.onCreate();
        assertFalse(Logger.debugEnabled);
    }

    /** The property debug=true turns the log on and writes logcat into evnotor/Logcat. */
    @Test
    public void debugPropertyTrueStartsLogcatWriter() throws Exception {
        // This builds a temporary APK whose only asset is config.properties with debug=true, and
        // an AssetManager that reads it through addAssetPath, so the app sees these assets instead
        // of the shipped ones.
        File apk = File.createTempFile("debug-assets", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/config.properties"));
            zip.write("debug=true\n".getBytes(StandardCharsets.UTF_8));
        }
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        // getApplicationContext returns the wrapper itself, so code that asks for the application
        // context still reaches the replaced assets.
        Context phone = new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }

            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
        MyApplication debugApp = new MyApplication();
        // attachBaseContext is protected, so reflection attaches the wrapper as the new
        // application's base context before onCreate runs.
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(debugApp, phone);
        Logger.setDebugEnabled(false);
        debugApp.onCreate();
        try {
            assertTrue(Logger.debugEnabled);
            File logDir = new File(Environment.getExternalStorageDirectory(), "evnotor/Logcat");
            // The log writer works off the test thread, so the main looper runs for up to 3
            // seconds until the folder holds a file.
            assertTrue(Host.waitFor(() -> logDir.list() != null && logDir.list().length > 0, 3000));
        } finally {
            // Terminating the debug app and clearing the flag keep logging off for the tests that
            // follow.
            debugApp.onTerminate();
            Logger.setDebugEnabled(false);
        }
    }

    /** The USB splash opens the USB live view by itself. */
    @Test
    public void usbSplashOpensLiveView() throws Exception {
        Robolectric.buildActivity(SplashUSBActivity.class).setup();
        // The test waits up to 3 seconds for the splash to start its next activity and then checks
        // which class that activity names.
        assertEquals(USBLiveActivity.class.getName(), Host.nextStarted(3000).getComponent().getClassName());
    }
}
