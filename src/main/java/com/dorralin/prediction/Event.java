/*
 * Publish point for one event info type: handlers subscribe, unsubscribe and are listed as a set.
 */
package com.dorralin.prediction;

import java.util.Set;

public interface Event<T extends EventInfo> {

    void subscribe(EventHandler<T> eventHandler);

    boolean unsubscribe(EventHandler<T> eventHandler);

    Set<EventHandler<T>> getSubscribers();
}
