/*
 * Turns transform identifiers into constants: the dotted names listed in the switch map to fixed
 * constants, with single-series and multiseries variants sharing one constant, and any other
 * string must equal a constant's name exactly.
 */
package com.dorralin.fear;

public enum FeatureTransformType {
    DATE_DERIVED_NUMERIC, DATE_DERIVED_STRING, NUMERIC_TO_NUMERIC,
    NUMERIC_TO_STRING, INT_TO_STRING, STRING_TO_NUMERIC, STRING_TO_INT_TO_STRING, STRING_TO_STRING, UDT, DATE_DURATION,
    INTERACTION, TEXT_SIMILARITY, NUMERIC_STATS, PASS_THROUGH, DIFFERENCE, KTH_LAG_EXTRACTOR, AGGREGATED_BASELINE,
    SIMPLE_NAIVE, TARGET_TREND, BINARY_MEAN, TRANSFORM;

    /**
     * Example: "statistics.BinaryMeanMultiseries" gives BINARY_MEAN and "NUMERIC_TO_STRING" falls
     * through to valueOf; an unmatched string makes valueOf throw IllegalArgumentException, and a
     * null value throws NullPointerException from the string switch.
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
            case "naive_prediction.NaivePredictionsV2":
                return SIMPLE_NAIVE;
            case "target_trend.TargetTrend":
                return TARGET_TREND;
            case "statistics.BinaryMean":
            case "statistics.BinaryMeanMultiseries":
                return BINARY_MEAN;
            case "transform.Transform":
                return TRANSFORM;
            default:
                return FeatureTransformType.valueOf(value);
        }
    }

}
