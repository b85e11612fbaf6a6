/*
 * Computes statistics over a rolling window of string values, reading the first feature of each
 * source: text length or word count, most frequent value, entropy, and number of distinct values.
 * execute picks the calculation from the Execution in the params and casts the params to the
 * subclass that calculation expects. The most-frequent and entropy calculations share the counts
 * map: each refills it from the current window through doCounts and then reads it. The window
 * itself comes from the inherited values(), getLast() and isEmpty().
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.stats;

import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.FeatureSource;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.NumericFeature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.StringFeature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.ExecutionParams;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.RollingBasedFeature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.params.CategoricalStatsExecutionParams;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.params.TextCountExecutionParams;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CategoricalStats extends RollingFeature {

    private static final long serialVersionUID = 1;

    /**
     * Matches runs of two or more letters, digits or underscores. For "a bc d_e!", the matches are
     * "bc" and "d_e", so the word count is 2; single characters are skipped.
     */
    private final Pattern WORD_TOKENIZER_PATTERN = Pattern.compile("[\\p{L}\\p{N}\\_]{2,}");

    /**
     * Shared scratch state keyed by value. Keys stay in first-seen order across calls, because
     * doCounts zeroes counts instead of clearing the map.
     */
    LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();

    public CategoricalStats(final String parent) {

        setAggregates(parent);
    }

    /**
     * Returns the first feature's string value as is, which may be null; null then counts as a
     * category of its own.
     */
    private String getValue(FeatureSource features) {

        return features.get(0).getStringValue();
    }

    @Override
    public Feature execute(ExecutionParams params, FeatureSource features, Set<Long> outputMask) {

        // The params must be the subclass expected by the chosen case, or the cast throws
        // ClassCastException.
        switch (params.getExecution()) {
            case TEXT_COUNT:
                return new NumericFeature(params.getFeatureName(),
                        calculateTextCount((TextCountExecutionParams) params));
            case MOST_FREQUENT:
                return new StringFeature(params.getFeatureName(),
                        calculateMostFrequent((CategoricalStatsExecutionParams) params));
            case ENTROPY:
                return new NumericFeature(params.getFeatureName(), calculateEntropy((CategoricalStatsExecutionParams) params));
            case N_UNIQUE:
                return new NumericFeature(params.getFeatureName(), calculateUnique((CategoricalStatsExecutionParams) params));
            default:
                throw new IllegalArgumentException(
                        String.format("Unexpected execution: %s featureName: %s", params.getExecution(),
                                params.getFeatureName()));
        }
    }

    @Override
    public RollingBasedFeature copy() {

        // Rebuilds from the stored aggregate name, so the copy starts with an empty counts map.
        return new CategoricalStats(getAggregates()[0]);
    }

    /**
     * Picks the entry with the largest count. Because of >=, a tie goes to the later entry in
     * iteration order: with a=2, b=2, it returns b. Starting from 0 with >= means some entry is
     * always chosen when the set is non-empty, and zero-count keys lose to any positive count.
     */
    private static String maxEntry(Set<Map.Entry<String, Integer>> entrySet) {

        if (entrySet.isEmpty()) {
            throw new IllegalArgumentException("Trying to get max of empty entry set");
        }

        String maxKey = null;
        int maxValue = 0;

        for (Map.Entry<String, Integer> entry : entrySet) {
            if (entry.getValue() >= maxValue) {
                maxKey = entry.getKey();
                maxValue = entry.getValue();
            }
        }

        assert maxKey != null;
        return maxKey;
    }

    /**
     * Computes the entropy term -x·ln(x), using the natural log. x equal to 0 gives 0, the limit
     * of the term, and negative x gives negative infinity.
     */
    private static double entropy(double x) {

        if (x == 0) {
            return 0;
        }

        return x > 0 ? -x * Math.log(x) : Double.NEGATIVE_INFINITY;
    }

    /**
     * Looks only at the newest value in the window. Empty, null or wordless text gives NaN, never
     * 0.
     */
    private double calculateTextCount(TextCountExecutionParams params) {

        if (isEmpty()) {
            return Double.NaN;
        }
        String text = getValue(getLast());
        if (null == text) {
            return Double.NaN;
        }

        if (params.isCharCounter()) {
            return text.isEmpty() ? Double.NaN : text.length();
        } else {
            int wordCount = 0;

            Matcher wordMatcher = WORD_TOKENIZER_PATTERN.matcher(text);
            while (wordMatcher.find()) {
                wordCount++;
            }

            return wordCount == 0 ? Double.NaN : wordCount;
        }

    }

    /**
     * An empty window yields an empty string rather than null.
     */
    private String calculateMostFrequent(CategoricalStatsExecutionParams params) {

        if (isEmpty()) {
            return "";
        } else {
            doCounts();

            // Sorting by key (nulls last) before taking the maximum makes the choice among tied
            // counts follow key order, not the order in which values were first seen.
            if (params.getMostFrequentScheme() == CategoricalStatsExecutionParams.MostFrequentScheme.SORTED_ENCODING) {
                return counts.entrySet().stream().sorted(Map.Entry.comparingByKey(Comparator.nullsLast(Comparator.naturalOrder()))).max(Map.Entry.comparingByValue())
                        .get().getKey();
            } else {
                // Both NONE and LARGEST_INDEX end up here.
                return maxEntry(counts.entrySet());
            }
        }
    }

    /**
     * Zeroing keeps the keys of values that have left the window, still at count 0. Those keys add
     * 0 to entropy, and maxEntry can pick them only if every count is zero.
     */
    private void doCounts() {

        counts.replaceAll((k, v) -> 0);

        for (FeatureSource source : values()) {
            String s = getValue(source);

            int count = counts.getOrDefault(s, 0);
            counts.put(s, count + 1);
        }
    }

    private double calculateEntropy(CategoricalStatsExecutionParams params) {

        if (isEmpty()) {
            return Double.NaN;
        } else {
            doCounts();

            // The sum equals the number of values in the window, since zeroed keys add nothing.
            int countsSum = counts.values().stream().mapToInt(Integer::intValue).sum();

            double result = 0;
            for (Integer count : counts.values()) {
                // For example, counts a=2, b=1 and c=1 out of 4 give 0.3466 + 0.3466 + 0.3466,
                // which is about 1.04.
                result += entropy(count / (double) countsSum);
            }

            return result;
        }
    }

    /**
     * There is no empty-window check, so an empty window returns 0. A null value counts as one
     * distinct value.
     */
    private double calculateUnique(CategoricalStatsExecutionParams params) {

        Set<String> unique = new HashSet<>();

        for (FeatureSource source : values()) {
            String s = getValue(source);
            unique.add(s);
        }
        return unique.size();
    }
}
