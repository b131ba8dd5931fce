/*
 * Launches the app under Robolectric and checks what the start leaves behind: the application
 * class, the React host's DeviceModule and TutkCameraView, a licence initialisation that logs a
 * negative result, default back handling, and a broadcast on a configuration change. JsSide also
 * uses start(), so the JavaScript tests begin from the same launched activity.
 */
package com.tutk.kalay1;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;

import com.facebook.react.ReactApplication;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.utils.IOTCameraProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start: MainActivity launched as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Starts the app as Android does: its providers, then the launcher activity. */
    public static ActivityController<MainActivity> start() {
        // A new process: the SDK's native side starts uninitialised.
        IOTCAPIs.IOTC_DeInitialize();
        // Both native layers are reset before anything runs, so any initialisation the tests
        // observe comes from the app's own start.
        AVAPIs.avDeInitialize();
        Application app = RuntimeEnvironment.getApplication();
        // The provider is set up before the activity is built; the test then expects
        // IOTCameraProvider.context to carry the app's package name.
        Robolectric.setupContentProvider(IOTCameraProvider.class);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("the manifest names a launcher activity", launch);
        // setup() takes the activity through create, start, post-create and resume, and makes it
        // visible.
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    @Test
    public void startsBehindTheRefusedLicence() {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();

        assertTrue(activity.getApplication() instanceof MainApplication);
        assertEquals(activity.getPackageName(), IOTCameraProvider.context.getPackageName());
        ReactApplication host = (ReactApplication) activity.getApplication();
        assertNotNull(host.getReactNativeHost().getReactInstanceManager().getNativeModule("DeviceModule"));
        assertNotNull(host.getReactNativeHost().getReactInstanceManager().getViewManager("TutkCameraView"));
        assertEquals(activity, host.getReactNativeHost().getReactInstanceManager().getCurrentReactContext().getCurrentActivity());

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("IOTCamera");
        // The licence call must log a negative result, and the SDK then reports
        // IOTC_ER_NOT_INITIALIZED for a session id.
        assertTrue(logs.stream().anyMatch(item -> item.msg.startsWith("TK_initIOTCWithLicenseKey, result = -")));
        assertEquals(IOTCAPIs.IOTC_ER_NOT_INITIALIZED, IOTCAPIs.IOTC_Get_SessionID());
    }

    @Test
    public void backPressRunsTheDefaultBack() {
        MainActivity activity = start().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void configurationChangeIsBroadcast() {
        ActivityController<MainActivity> controller = start();
        Configuration changed = new Configuration(controller.get().getResources().getConfiguration());
        changed.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(changed);

        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the most recent broadcast is checked, so any broadcasts sent earlier during the
        // start do not matter.
        Intent sent = broadcasts.get(broadcasts.size() - 1);
        assertEquals("onConfigurationChanged", sent.getAction());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, ((Configuration) sent.getParcelableExtra("newConfig")).orientation);
    }
}
