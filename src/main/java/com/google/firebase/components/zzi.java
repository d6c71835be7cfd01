/*
 * Wraps one map entry and one event in a Runnable so delivery can run later on an executor; run
 * passes both, unchanged, to zzh.access$500.
 */
package com.google.firebase.components;

import com.google.firebase.events.Event;

import java.util.Map;

/**
 * The task zzh hands to a handler's executor: delivers one event to the handler of one entry.
 */
final class zzi implements Runnable {
    private final Map.Entry entry;
    private final Event event;

    private zzi(Map.Entry entry, Event event) {
        this.entry = entry;
        this.event = event;
    }

    /**
     * The only way to create the task, since the constructor is private.
     */
    static Runnable zza(Map.Entry entry, Event event) {
        return new zzi(entry, event);
    }

    @Override
    public final void run() {
        zzh.access$500(entry, event);
    }
}
