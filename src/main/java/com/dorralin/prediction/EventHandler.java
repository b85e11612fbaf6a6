/*
 * Callback that receives one event info; as a functional interface it can be a lambda.
 */
package com.dorralin.prediction;

@FunctionalInterface
public interface EventHandler<T extends EventInfo> {

    void handle(T eventInfo);
}
