package com.privera.android.horque;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.privera.android.horque.stub.Engine;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the app as the launcher does, sends engine messages, and reads what the engine received. */
final class Horque {
    private Horque() {}

    static Intent launchIntent() {
        return new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), HorqueActivity.class);
    }

    static ActivityController<HorqueActivity> start() {
        return start(launchIntent());
    }

    /** Created, started, resumed and focused on a device with free storage. */
    static ActivityController<HorqueActivity> start(Intent intent) {
        // 1 << 20 is 1,048,576 blocks, given as total, free and available, so StatFs sees the data
        // directory with nothing used.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
        // Window focus is given only after setup() has created, started and resumed the activity.
        ActivityController<HorqueActivity> controller = Robolectric.buildActivity(HorqueActivity.class, intent).setup().windowFocusChanged(true);
        idle();
        return controller;
    }

    /** A message from the engine, run through the activity's message handler. */
    static void send(String what, Object... args) {
        NativeBindings.SendJavaMessage(what, args);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper with its clock moved on by {@code millis}. */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A 127.0.0.1 port that nothing listens on. */
    static int closedPort() throws IOException {
        // Port 0 lets the system pick a free port, and the socket closes on return, so nothing
        // listens there afterwards.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * An index into Engine.calls; since() with it returns only the calls recorded after it.
     */
    static int mark() {
        return Engine.calls.size();
    }

    static List<String> since(int mark) {
        return Engine.since(mark);
    }

    /** Waits up to ten seconds for background work, running the main looper meanwhile. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // That is 1000 rounds of 10 ms. It returns quietly if done never turns true, so callers
        // check the outcome themselves.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }
}
