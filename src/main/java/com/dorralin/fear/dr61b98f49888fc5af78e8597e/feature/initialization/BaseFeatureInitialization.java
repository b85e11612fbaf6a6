/*
 * Serializable base for feature descriptors that holds only the feature name, which subclasses
 * return through getFeatureName.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.initialization;

import java.io.Serializable;

class BaseFeatureInitialization implements Serializable  {

    private final String name;

    BaseFeatureInitialization(String name)  {
        this.name = name;
    }

    protected String getFeatureName()   {
        return name;
    }

}
