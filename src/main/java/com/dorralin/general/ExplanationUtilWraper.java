/*
 * Calls static methods of com.dorralin.prediction.ExplanationUtil through reflection, so this code
 * has no compile-time dependency on that class. Each wrapper looks up the method by name and exact
 * parameter types on every call, invokes it with a null receiver and casts the result to the
 * expected type. A missing class or method, an access failure, or an exception thrown inside the
 * target all surface as UnsupportedOperationException carrying the cause.
 */
package com.dorralin.general;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.tuple.Tuple;
import com.dorralin.prediction.Explanation;
import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.Score;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * Wrapper that calls the Explanation Utility class reflectively, if it is available
 */
public final class ExplanationUtilWraper {
  private static final String EXPLANATION_UTIL_CLASS_NAME = "com.dorralin.prediction.ExplanationUtil";

  private ExplanationUtilWraper() {
  }

  /**
   * getMethod finds public methods only, and the parameter classes must match exactly, so
   * double.class does not match a Double parameter.
   */
  private static Method getExplanationMethod(String methodName, Class<?>... signature) {
    Class<?> explanationClass;
    try {
      explanationClass = Class.forName(EXPLANATION_UTIL_CLASS_NAME);
      return explanationClass.getMethod(methodName, signature);
    } catch (ClassNotFoundException | NoSuchMethodException e) {
      throw new UnsupportedOperationException("Prediction explanations are not supported by this model.", e);
    }
  }

  static List<Explanation> computeExplanations(List<BaseDataStructure> dpOutputs, List<Tuple<String, Double>> rawScores,
    ExplanationParams params) {
    try {
      Method method =
          getExplanationMethod("computeExplanations", List.class, List.class, ExplanationParams.class);
      // A null receiver works only because the target is static; primitive arguments are boxed for
      // invoke and unboxed again by reflection.
      return (List<Explanation>) method.invoke(null, dpOutputs, rawScores, params);
    } catch (IllegalAccessException | InvocationTargetException e) {
      throw new UnsupportedOperationException("Prediction Explanations are not supported.", e);
    }
  }

  static Score<Double> initializeRegressionScore(double score, List<Explanation> explanations) {
    try {
      Method method = getExplanationMethod("initializeRegressionScore", double.class, List.class);
      return (Score<Double>) method.invoke(null, score, explanations);
    } catch (IllegalAccessException | InvocationTargetException e) {
      throw new UnsupportedOperationException("Prediction Explanations are not supported.", e);
    }
  }

  static Score<Map<String, Double>> initializeClassificationScore(Map<String, Double> score,
    List<Explanation> explanations) {
    try {
      Method method = getExplanationMethod("initializeClassificationScore", Map.class, List.class);
      return (Score<Map<String, Double>>) method.invoke(null, score, explanations);
    } catch (IllegalAccessException | InvocationTargetException e) {
      throw new UnsupportedOperationException("Prediction Explanations are not supported.", e);
    }
  }

  static double computeScore(double originalPred, double[] synthPreds, double[] weights, boolean isBinary,
    String metric) {
    try {
      Method method = getExplanationMethod("computeScore", double.class, double[].class, double[].class,
          boolean.class, String.class);
      // The boxed Double result is unboxed on return, so a null from the target throws
      // NullPointerException.
      return (Double) method.invoke(null, originalPred, synthPreds, weights, isBinary, metric);
    } catch (IllegalAccessException | InvocationTargetException e) {
      throw new UnsupportedOperationException("Prediction Explanations are not supported.", e);
    }
  }

  static boolean performExplanation(List<BaseDataStructure> bsds, double pred, ExplanationParams params) {
    try {
      Method method =
          getExplanationMethod("performExplanation", List.class, double.class, ExplanationParams.class);
      // The Boolean result is unboxed in the same way as in computeScore, so a null result also
      // throws NullPointerException.
      return (Boolean) method.invoke(null, bsds, pred, params);
    } catch (IllegalAccessException | InvocationTargetException e) {
      throw new UnsupportedOperationException("Prediction Explanations are not supported.", e);
    }
  }

}
