/*
 * Sends each published event to the handlers registered for its class, and each handler runs on
 * the executor it was registered with. Until zza() is called, published events are queued instead
 * of delivered. zza() takes the queue under the lock, clears the field and republishes each held
 * event, so from then on publish delivers at once. Subscribe, unsubscribe and handler lookup
 * synchronize on this instance. Each type's handlers sit in a ConcurrentHashMap, so publish can
 * iterate them outside the lock while handlers are added or removed.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class zzh implements Publisher, Subscriber {
    private final Executor zzc;
    /**
     * Keyed by the exact class that Event.getType() returns; a type's map is removed when its last
     * handler unsubscribes.
     */
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> zza = new HashMap();
    // Events published before zza() is called are held here; null once they have been delivered.
    private Queue<Event<?>> zzb = new ArrayDeque();

    zzh(Executor executor) {
        this.zzc = executor;
    }

    static void access$500(Map.Entry entry, Event event) {
        ((EventHandler) entry.getKey()).handle(event);
    }

    @Override // com.google.firebase.events.Publisher
    public void publish(Event<?> event) {
        Preconditions.checkNotNull(event);
        synchronized (this) {
            // Checking and enqueueing under the lock keeps an event from being added after zza()
            // has taken the queue.
            if (this.zzb != null) {
                this.zzb.add(event);
                return;
            }
        }
        // Delivery runs outside the lock; every handler gets the event through its own executor.
        for (Map.Entry<EventHandler<Object>, Executor> value : zza(event)) {
            value.getValue().execute(zzi.zza(value, event));
        }
    }

    @Override // com.google.firebase.events.Subscriber
    public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
        subscribe(type, this.zzc, handler);
    }

    @Override // com.google.firebase.events.Subscriber
    public synchronized <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        Preconditions.checkNotNull(executor);
        if (!this.zza.containsKey(type)) {
            this.zza.put(type, new ConcurrentHashMap<>());
        }
        // Subscribing the same handler again replaces its executor instead of adding a second
        // entry.
        this.zza.get(type).put((EventHandler<Object>) handler, executor);
    }

    @Override // com.google.firebase.events.Subscriber
    public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        if (!this.zza.containsKey(type)) {
            return;
        }
        ConcurrentHashMap<EventHandler<Object>, Executor> handlers = this.zza.get(type);
        handlers.remove(handler);
        if (handlers.isEmpty()) {
            this.zza.remove(type);
        }
    }

    private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> zza(Event<?> event) {
        // Matching uses the exact type, so handlers subscribed to a supertype or interface of the
        // event's type are not found.
        Map<EventHandler<Object>, Executor> handlers = this.zza.get(event.getType());
        if (handlers == null) {
            return Collections.emptySet();
        }
        return handlers.entrySet();
    }

    // Stops queueing and delivers the events held so far.
    final void zza() {
        Queue<Event<?>> queue;
        synchronized (this) {
            queue = null;
            if (this.zzb != null) {
                queue = this.zzb;
                // Once the field is null, publish skips queueing, so the republish loop below
                // delivers each event straight to handlers.
                this.zzb = null;
            }
        }
        if (queue != null) {
            for (Event<?> event : queue) {
                publish(event);
            }
        }
    }
}
