/*
 * Plays the system's part in service delivery with one AudioService instance per runner: every
 * bind is answered with that service's binder from the start, while start intents reach
 * onStartCommand only when run() is called.
 */
package com.dalveto.ringtonesmlhero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the real AudioService under Robolectric, where bindService and startService do not reach
 * a service by themselves.
 *
 * <pre>
 * ServiceRunner runner = new ServiceRunner();     // before the screen binds in onStart
 * Audio476308 screen = Robolectric.buildActivity(Audio476308.class).setup().get();
 * runner.run();                                   // connects the binding, plays what was started
 * assertTrue(runner.service.isPlaying());
 * </pre>
 *
 * The constructor creates the service, registers its ServiceBinder as the answer to every
 * bindService for AudioService, and gives every MediaPlayer data source a duration of
 * {@link #DURATION} ms (build a new runner in each test: Robolectric resets that between tests).
 * {@link #run()} hands each intent the app passed to startService for AudioService to the
 * service's onStartCommand, runs the main looper, and returns the started intents meant for
 * other services. Use shadowOf(Looper.getMainLooper()).idleFor(duration) to let the tracks play on.
 */
public class ServiceRunner {
    public static final int DURATION = 10000;

    public final AudioService service;
    /**
     * Start id passed to onStartCommand, counting up from 1 with each start this runner delivers.
     */
    private int startId;

    public ServiceRunner() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        Application application = RuntimeEnvironment.getApplication();
        // onBind is called once, with a null intent, and its binder answers every later bind.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, AudioService.class), service.onBind(null));
    }

    public List<Intent> run() {
        Application application = RuntimeEnvironment.getApplication();
        List<Intent> others = new ArrayList<>();
        // Idles first so work already posted to the main looper can queue its own startService
        // calls.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, ++startId);
            } else {
                others.add(intent);
            }
            // Idling after each start lets the service's reaction run and queue further starts,
            // which this loop then picks up too.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return others;
    }
}
