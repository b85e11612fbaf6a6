/*
 * Turns Score results into JSON strings with Gson, writing Explanation objects through a custom
 * adapter that emits a fixed set of flat string and number fields.
 */
package com.dorralin.prediction.simple;

import com.dorralin.prediction.Explanation;
import com.dorralin.prediction.Score;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;

/**
 * Encapsulates logic of serialization of prediction results to JSON.
 * Defines custom serializers for some types
 *
 */
class JsonSerializer {
    private final Gson gson;

    JsonSerializer() {
        // serializeSpecialFloatingPointValues lets Gson write NaN and infinite doubles as literals
        // instead of throwing, and the hierarchy adapter also covers subclasses of Explanation.
        GsonBuilder gsonBuilder = new GsonBuilder()
                .serializeSpecialFloatingPointValues()
                .registerTypeHierarchyAdapter(Explanation.class, new ExplanationAdapter());
        gson = gsonBuilder.create();
    }

    public <T> String serialize(Score<T> score) {
        return gson.toJson(score);
    }

    private static class ExplanationAdapter implements com.google.gson.JsonSerializer<Explanation> {
        /**
         * Builds the object by hand, so only these five properties appear; type and strength are
         * written as their toString text rather than as nested objects.
         */
        @Override public JsonElement serialize(Explanation explanation,
                Type type,
                JsonSerializationContext jsonSerializationContext) {
            JsonObject object = new JsonObject();
            object.addProperty("featureName", explanation.getFeatureName());
            object.addProperty("featureValue", explanation.getFeatureValue());
            object.addProperty("strengthScore", explanation.getStrengthScore());
            object.addProperty("type", explanation.getType().toString());
            object.addProperty("strength", explanation.getStrength().toString());
            return object;
        }
    }
}
