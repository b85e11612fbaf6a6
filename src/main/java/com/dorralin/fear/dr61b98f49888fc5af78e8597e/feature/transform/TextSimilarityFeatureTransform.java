/*
 * Scores how alike two parent texts are with the cosine similarity of their word counts. Each text
 * is split into words by the regex and counted into a map. The dot product of the two maps is then
 * divided by the product of their Euclidean norms. Counts are never negative, so the score stays
 * between 0 and 1, and it is 0 when the texts share no word.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.transform;

import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.FeatureSource;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.NumericFeature;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class TextSimilarityFeatureTransform
        extends BaseFeatureTransform
        implements FeatureTransform {

    // words of at least 2 letters, digits or underscores
    private static final Pattern WORD_TOKENIZER_PATTERN = Pattern.compile("[\\p{L}\\p{N}\\_]{2,}");

    TextSimilarityFeatureTransform(String name, String firstFeature, String secondFeature) {
        super(name, firstFeature, secondFeature);
    }

    @Override
    public String getName() {
        return getFeatureName();
    }

    @Override
    public String[] getParents() {
        return super.getParents();
    }

    @Override
    public Feature transform(FeatureSource features) {
        // Matching is case-sensitive, so "Cat" and "cat" are different words, and single-character
        // tokens never match the pattern.
        Function<String, Map<String, Integer>> tokenize = text -> {
            Matcher m = WORD_TOKENIZER_PATTERN.matcher(text);
            Map<String, Integer> tokens = new HashMap<>();
            while (m.find()) {
                String word = m.group();
                tokens.put(word, tokens.getOrDefault(word, 0) + 1);
            }
            return tokens;
        };
        Function<Map<String, Integer>, Double> getSquaredSum = map -> {
            double sum = 0.;
            for (Map.Entry<String, Integer> e: map.entrySet()) {
                sum += Math.pow(e.getValue(), 2.);
            }
            return sum;
        };

        String l = features.get(0).getStringValue();
        Map<String, Integer> first = tokenize.apply(l);
        String r = features.get(1).getStringValue();
        Map<String, Integer> second = tokenize.apply(r);
        double numerator = 0.;
        for (String key: first.keySet()) {
            numerator += first.get(key) * second.getOrDefault(key, 0);
        }
        double result;
        // No shared word, or an empty text, skips the norms entirely, which also avoids dividing
        // zero by zero.
        if (numerator == 0.) {
            result =  0.;
        } else {
            // Example: "aa aa bb" versus "aa cc" gives counts {aa:2, bb:1} and {aa:1, cc:1}. The
            // numerator is 2*1 = 2 and the denominator is sqrt(5*2) ≈ 3.162, so the result is ≈
            // 0.632.
            double denominator = Math.sqrt(getSquaredSum.apply(first) * getSquaredSum.apply(second));
            if (denominator < 1e-12) {
                result = 0.;
            } else {
                result = numerator / denominator;
            }
        }
        return new NumericFeature(getFeatureName(), result);
    }

    @Override
    public String toString() {
        return String.format("%s - TEXT_SIMILARITY(%s, %s)", getFeatureName(), getParents()[0], getParents()[1]);
    }
}
