/*
 * Maps transform identifier strings to enum constants so that transform descriptions can be
 * classified by kind. Several identifiers collapse onto one constant, such as a plain and a
 * Multiseries variant of the same statistic. Any string without a case falls back to matching the
 * constant name exactly.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e;

public enum FeatureTransformType {
  /**
   * DATE_DERIVED_NUMERIC and DATE_DERIVED_STRING have no identifier case below, so getEnum returns
   * them only when the input is exactly the constant name.
   */
  DATE_DERIVED_NUMERIC,
  DATE_DERIVED_STRING,
  NUMERIC_STATS,
  PASS_THROUGH,
  DIFFERENCE,
  KTH_LAG_EXTRACTOR,
  AGGREGATED_BASELINE,
  SIMPLE_NAIVE,
  SEASONAL_NAIVE_ITERATIVE_MERGE,
  TARGET_TREND,
  BINARY_MEAN,
  TRANSFORM,
  TEXT_COUNT,
  CATEGORICAL_STATS,
  DURATION_FROM_PREVIOUS_EVENT,
  DURATION_TO_NEXT_EVENT,
  NEXT_EVENT_TYPE,
  PREVIOUS_EVENT_TYPE,
  EVENT_TYPE,
  EVENT_TYPE_NDAYS_FROM_CURRENT_DATE,
  EVENT_FLAG,
  CROSS_SERIES,
  INFLATED_VALUES,
  MASK_INFLATED_VALUES,
  DATA_QUALITY_AFFECTED,
  DATE_DURATION,
  HOUR_BASED_FEATURE;

  /**
   * Matches the exact, case-sensitive input against the listed identifiers. For example,
   * "lag_extractor.KthLagExtractorMultiseries" and "lag_extractor.KthLagExtractor" both yield
   * KTH_LAG_EXTRACTOR. A null value throws NullPointerException, because a switch on a null String
   * throws.
   */
  public static FeatureTransformType getEnum(String value) {
    switch (value) {
      case "statistics.NumericStats":
      case "statistics.NumericStatsMultiseries":
        return NUMERIC_STATS;
      case "pass_through.PassThrough":
        return PASS_THROUGH;
      case "postprocessing.Difference":
        return DIFFERENCE;
      case "lag_extractor.KthLagExtractor":
      case "lag_extractor.KthLagExtractorMultiseries":
        return KTH_LAG_EXTRACTOR;
      case "statistics.AggregatedBaseline":
      case "statistics.AggregatedBaselineMultiseries":
        return AGGREGATED_BASELINE;
      case "naive_prediction.SimpleNaive":
      // NaivePredictionsV2 is grouped with SimpleNaive, so callers cannot tell the two apart after
      // mapping.
      case "naive_prediction.NaivePredictionsV2":
        return SIMPLE_NAIVE;
      case "naive_prediction.SeasonalNaiveIterativeMerge":
        return SEASONAL_NAIVE_ITERATIVE_MERGE;
      case "target_trend.TargetTrend":
        return TARGET_TREND;
      case "statistics.BinaryMean":
      case "statistics.BinaryMeanMultiseries":
      // Naive binary predictors share BINARY_MEAN with the binary-mean statistics.
      case "naive_prediction.NaiveBinary":
      case "naive_prediction.NaiveBinaryMultiseries":
        return BINARY_MEAN;
      case "transform.Transform":
        return TRANSFORM;
      case "text.TextCount":
        return TEXT_COUNT;
      case "statistics.CategoricalStats":
      case "statistics.CategoricalStatsMultiseries":
        return CATEGORICAL_STATS;
      case "calendar.DurationFromPreviousEvent":
        return DURATION_FROM_PREVIOUS_EVENT;
      case "calendar.DurationToNextEvent":
        return DURATION_TO_NEXT_EVENT;
      case "calendar.NextEventType":
        return NEXT_EVENT_TYPE;
      case "calendar.PreviousEventType":
        return PREVIOUS_EVENT_TYPE;
      case "calendar.CalendarType":
        return EVENT_TYPE;
      case "calendar.EventTypeNDaysFromCurrentDate":
        return EVENT_TYPE_NDAYS_FROM_CURRENT_DATE;
      case "calendar.CalendarFlag":
        return EVENT_FLAG;
      case "cross_series.CrossSeriesPreprocessor":
      case "cross_series.CrossSeriesBinaryPreprocessor":
      case "cross_series.CrossSeriesValidationPreprocessor":
        return CROSS_SERIES;
      case "inflated_values.InflatedValuesPreprocessor":
        return INFLATED_VALUES;
      case "inflated_values.MaskInflatedValuesPreprocessor":
        return MASK_INFLATED_VALUES;
      case "statistics.DataQualityAffected":
        return DATA_QUALITY_AFFECTED;
      case "date.Duration":
        return DATE_DURATION;
      case "date.HourBasedFeatures":
        return HOUR_BASED_FEATURE;
      default:
        // The fallback accepts raw constant names such as "DIFFERENCE". Any other unknown string
        // throws IllegalArgumentException from valueOf instead of returning null.
        return FeatureTransformType.valueOf(value);
    }
  }
}
