/*
 * Serializable functional interface whose init method yields a RollingBasedFeature, so a lambda or
 * method reference can serve as a factory and be serialized with whatever holds it.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.stats;

import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.RollingBasedFeature;

import java.io.Serializable;

@FunctionalInterface
public interface StatsFactory extends Serializable {
    RollingBasedFeature init();
}
