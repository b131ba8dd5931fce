/*
 * Plays the JavaScript side in tests. It launches the app through AppStartTest.start and reaches
 * the React host's native modules and view managers. It creates views, sets props, sends commands,
 * and reads back events from the calls the React context records. Each method that reads results
 * first idles the main looper, so work the app posted there has run. Tests call close at the end
 * to drop the views created.
 */
package com.tutk.kalay1;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.View;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.tutk.IOTC.SdkTestSupport;
import com.tutk.IOTC.VideoMonitor;

import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app as its JavaScript side does, through the running activity and the host. */
public class JsSide {
    public final ActivityController<MainActivity> controller;
    public final ReactInstanceManager host;
    public final ReactApplicationContext context;
    private final List<View> views = new ArrayList<>();

    public JsSide() {
        controller = AppStartTest.start();
        // initSdk must come after start, because start deinitialises the SDK's native side.
        SdkTestSupport.initSdk();
        host = ((ReactApplication) controller.get().getApplication()).getReactNativeHost().getReactInstanceManager();
        // Taken once after the launch; events reads every JavaScript call recorded on this
        // context.
        context = host.getCurrentReactContext();
    }

    public NativeModule module(String name) {
        return host.getNativeModule(name);
    }

    @SuppressWarnings("unchecked")
    public ViewManager<View> viewManager(String name) {
        return host.getViewManager(name);
    }

    /** Creates a view of the component, with its surface ready as the display would give it. */
    public View createView(String component) {
        View view = viewManager(component).createView(new ThemedReactContext(context, controller.get()));
        // Each view is kept so that close can drop it.
        views.add(view);
        if (view instanceof VideoMonitor) {
            SurfaceTexture texture = new SurfaceTexture(0);
            ((VideoMonitor) view).setSurfaceTexture(texture);
            ((VideoMonitor) view).getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 160, 120);
        }
        return view;
    }

    /** Drops every view created, as JavaScript does when its screen closes. */
    public void close() {
        for (View view : views) {
            // Every view is dropped through the TutkCameraView manager, whatever component it came
            // from.
            viewManager("TutkCameraView").onDropViewInstance(view);
        }
    }

    public void setProps(String component, View view, Object... keysAndValues) {
        viewManager(component).updateProperties(view, JavaOnlyMap.of(keysAndValues));
    }

    public void command(String component, View view, String name, Object... args) {
        ViewManager<View> manager = viewManager(component);
        // The command name is turned into its id through the manager's commands map, and the main
        // looper is idled so the command's posted work has run.
        manager.receiveCommand(view, manager.getCommandsMap().get(name), JavaOnlyArray.of(args));
        idle();
    }

    /** The bodies of the events JavaScript got under this name, in order. */
    public List<JavaOnlyMap> events(String name) {
        idle();
        List<JavaOnlyMap> found = new ArrayList<>();
        for (Object[] call : context.getJSCalls()) {
            // Only two-element calls whose first element is the name count; the second element is
            // the event body.
            if (call.length == 2 && name.equals(call[0])) found.add((JavaOnlyMap) call[1]);
        }
        return found;
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, running the main thread's work meanwhile. */
    public void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 10 seconds; on timeout, the failure message lists every call
        // JavaScript got.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        StringBuilder seen = new StringBuilder();
        for (Object[] call : context.getJSCalls()) seen.append(java.util.Arrays.toString(call));
        assertTrue("timed out waiting for " + what + "; JavaScript got " + seen, condition.getAsBoolean());
    }
}
