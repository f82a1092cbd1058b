package com.welteren.interfaces.epc.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.welteren.interfaces.epc.epcService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Stands in for the parts of Android that keep the app running under Robolectric: the main looper
 * runs in step with real time, and since Robolectric only records each startService call, the
 * recorded intents go to one running epcService.
 */
public class AppHost {

    private final ServiceController<epcService> service = Robolectric.buildService(epcService.class).create();

    /** Runs the app until the condition holds (true) or the time is up (false). */
    public boolean runUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                service.withIntent(intent).startCommand(0, 0);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        return true;
    }
}
