/*
 * Counts down a fixed number of one-second steps on a libGDX Timer and notifies its listener
 * lists. start resets the count, reports the full count to tick listeners at once, and schedules a
 * task that first fires after one second and then every second; it also notifies start listeners.
 * Each run decrements the count and reports it; once the count drops below zero, the timer stops
 * and finish listeners run. stop clears the timer and notifies stop listeners only if a task was
 * scheduled.
 */
package app.network.jobs;

import com.badlogic.gdx.utils.Timer;

import java.util.LinkedList;
import java.util.List;

public final class RoundTimer {
    public final Timer timer;
    public final int totalSteps;
    public int remainingSteps;
    public List<FinishListener> finishListeners;
    public List<TickListener> tickListeners;
    public List<StartListener> startListeners;
    public List<StopListener> stopListeners;

    public RoundTimer(int steps) {
        this.totalSteps = steps;
        this.finishListeners = new LinkedList<FinishListener>();
        this.tickListeners = new LinkedList<TickListener>();
        this.startListeners = new LinkedList<StartListener>();
        this.stopListeners = new LinkedList<StopListener>();
        this.timer = new Timer();
    }

    public final void start() {
        // Restarting cancels any running countdown first, firing stop listeners, so only one task
        // ever counts down.
        this.stop();
        this.remainingSteps = this.totalSteps;
        for(TickListener tickListener : tickListeners) {
            tickListener.onTick(remainingSteps);
        }
        timer.scheduleTask(new com.badlogic.gdx.utils.Timer.Task() {
            @Override
            public void run() {
                // With totalSteps 3, ticks report 3 at start, then 2, 1 and 0 over the next three
                // seconds, and finish fires on the fourth second.
                remainingSteps--;
                if (remainingSteps < 0) {
                    // Stopping clears the task, so finish listeners fire once per start, and the stop
                    // listeners run as on any other stop.
                    RoundTimer.this.stop();
                    for(FinishListener finishListener : finishListeners) {
                        finishListener.onFinish();
                    }
                } else {
                    for(TickListener tickListener : tickListeners) {
                        tickListener.onTick(remainingSteps);
                    }
                }
            }
        }, 1f, 1f);
        this.timer.start();
        for(StartListener startListener : startListeners) {
            startListener.onStart();
        }
    }

    public final void stop() {
        // Stop listeners fire only when a task was pending, so stopping an idle timer does
        // nothing.
        if (!timer.isEmpty()) {
            timer.clear();

            for(StopListener stopListener : stopListeners) {
                stopListener.onStop();
            }
        }
    }

    public interface FinishListener {
        void onFinish();
    }

    public interface TickListener {
        void onTick(int seconds);
    }

    public interface StartListener {
        void onStart();
    }

    public interface StopListener {
         void onStop();
    }
}
