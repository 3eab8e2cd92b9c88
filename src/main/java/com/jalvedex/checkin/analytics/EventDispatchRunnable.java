/*
 * A Runnable that forwards every run to the one EventDispatcher given at construction and keeps no
 * state of its own.
 */
package com.jalvedex.checkin.analytics;

/**
 * Posted on the main-thread handler; each run lets the dispatcher hand over pending events.
 */
class EventDispatchRunnable implements Runnable {

    private final EventDispatcher dispatcher;

    EventDispatchRunnable(EventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        dispatcher.dispatch();
    }
}
