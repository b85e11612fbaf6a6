/*
 * Wraps a parsed JSON object that describes a single transform and gives typed access to its
 * fields. Top-level fields are "name", "transform" and "parents". Settings live under "params",
 * and an optional nested "arguments" object holds further values. Getters without a default
 * require the element to be present. Getters with a default return it when the element is absent
 * or JSON null.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e;

import com.dorralin.common.dr61b98f49888fc5af78e8597e.time.DRTimeUnit;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.tuples.Tuples;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashSet;
import java.util.Set;

public class TransformJson {
  private final JsonObject transformJson;

  private TransformJson(JsonObject transformJson) {
    this.transformJson = transformJson;
  }

  public static TransformJson parseString(String json) {
    // Throws IllegalStateException from getAsJsonObject if the parsed JSON is not an object.
    return new TransformJson(JsonParser.parseString(json).getAsJsonObject());
  }

  private JsonObject getParams() {
    return transformJson.getAsJsonObject("params");
  }

  /**
   * Returns null when "params" has no "arguments" object or the key is absent. It can also return
   * a JsonNull element, which callers treat as absent through isNullOrNotExist.
   */
  private JsonElement getArgument(String argument) {
    JsonObject result = getParams();
    if (result.has("arguments")) {
      result = result.getAsJsonObject("arguments");
      return result.get(argument);
    }
    return null;
  }

  private JsonElement getParam(String param) {
    return getParams().get(param);
  }

  public String getName() {
    return transformJson.get("name").getAsString();
  }

  public FeatureTransformType getType() {
    // The "transform" string is mapped through FeatureTransformType.getEnum, so both identifiers
    // and raw constant names are accepted.
    return FeatureTransformType.getEnum(transformJson.get("transform").getAsString());
  }

  public String[] getParents() {
    // Keeps the order of the JSON array.
    JsonArray parentsJson = transformJson.get("parents").getAsJsonArray();
    String[] parents = new String[parentsJson.size()];
    for (int i = 0; i < parentsJson.size(); i++) {
      parents[i] = parentsJson.get(i).getAsString();
    }
    return parents;
  }

  public int getWindowSize() {
    return getArgumentAsInt("window");
  }

  public String getMethod() {
    // toUpperCase without a Locale uses the JVM default locale.
    return getArgumentAsString("method").toUpperCase();
  }

  public boolean hasArgument(String argument) {
    JsonElement result = getArgument(argument);
    // An argument that is present but explicitly null counts as missing.
    return !isNullOrNotExist(result);
  }

  private boolean isNullOrNotExist(JsonElement result) {
    return result == null || result.isJsonNull();
  }

  public String getArgumentAsString(String argument) {
    // Throws NullPointerException when the argument is absent, because getArgument returns null.
    return getArgument(argument).getAsString();
  }

  public int getArgumentAsInt(String argument) {
    return getArgument(argument).getAsInt();
  }

  public boolean getArgumentAsBoolean(String argument, boolean defaultValue) {
    JsonElement result = getArgument(argument);
    return isNullOrNotExist(result) ? defaultValue : result.getAsBoolean();
  }

  public String getArgumentAsString(String argument, String defaultValue) {
    JsonElement result = getArgument(argument);
    return isNullOrNotExist(result) ? defaultValue : result.getAsString();
  }

  /**
   * Expects an array with a count first and a time unit name second. For example, [3, unit] gives
   * TimeStep(3, DRTimeUnit.getEnum(unit)).
   */
  public Tuples.TimeStep getArgumentAsTimeStep(String argument) {
    JsonArray array = getArgument(argument).getAsJsonArray();
    return new Tuples.TimeStep(array.get(0).getAsInt(), DRTimeUnit.getEnum(array.get(1).getAsString()));
  }

  public double getArgumentAsDouble(String argument) {
    return getArgument(argument).getAsDouble();
  }

  public Set<Double> getArgumentAsDoubleSet(String argument) {
    // Repeated numbers collapse in the HashSet, so [1, 1, 2] gives a set of two values.
    JsonArray argumentJson = getArgument(argument).getAsJsonArray();
    Set<Double> result = new HashSet<>();
    for (JsonElement jsonElement : argumentJson) {
      result.add(jsonElement.getAsDouble());
    }
    return result;
  }

  /**
   * Reads directly from "params", not from "arguments", despite the parameter name.
   */
  public boolean getParamAsBoolean(String argument, boolean defaultValue) {
    JsonElement result = getParam(argument);
    return isNullOrNotExist(result) ? defaultValue : result.getAsBoolean();
  }

  public String getParamAsString(String param) {
    return getParam(param).getAsString();
  }

  public char getParamAsChar(String param) {
    // Only the first character is kept. An empty string throws StringIndexOutOfBoundsException.
    return getParam(param).getAsString().charAt(0);
  }

  public double getParamAsDouble(String param) {
    return getParam(param).getAsDouble();
  }

  @Override
  public String toString() {
    return transformJson.toString();
  }
}
