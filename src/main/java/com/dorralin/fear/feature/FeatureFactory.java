package com.dorralin.fear.feature;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.fear.rolling.ExecutionParams;
import com.dorralin.fear.rolling.HistoryAggregator;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.operator.Operator;

/**
 * Class that holds functions for different feature types
 */

public class FeatureFactory implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Pattern WORD_TOKENIZER_PATTERN = Pattern.compile("[\\p{L}\\p{N}\\_]{2,}");

    /**
     * Function for creation of the NumericFeature from given BaseDataStructure
     *
     * @param name name of the feature
     * @param index index of the values in the BaseDataStructure
     * @return Initialization Function
     */
    public Function<BaseDataStructure, Feature> getNumericFeatureInitialization(String name, int index) {
        // The intersection cast makes the lambda itself serializable. Without it, serializing the
        // returned function fails even though this class is Serializable.
        return (Function<BaseDataStructure, Feature> & Serializable) bsd -> new NumericFeature(name, bsd.d.get(index));
    }

    /**
     * Function for creation of the StringFeature from given BaseDataStructure
     *
     * @param name name of the feature
     * @param index index of the values in the BaseDataStructure
     * @return Initialization Function
     */
    public Function<BaseDataStructure, Feature> getStringFeatureInitialization(String name, int index) {
        return (Function<BaseDataStructure, Feature> & Serializable) bsd -> new StringFeature(name, bsd.s[index]);
    }

    /**
     * Function for creation of the DateFeature from given BaseDataStructure
     *
     * @param name name of the feature
     * @param index index of the values in the BaseDataStructure
     * @param format format of the given date
     * @return Initialization Function
     */
    public Function<BaseDataStructure, Feature> getDateFeatureInitialization(String name, int index, String format) {
        return (Function<BaseDataStructure, Feature> & Serializable) bsd -> new DateFeature(name, bsd.s[index], format);
    }

    /**
     * Function for creation of the PercentageFeature from given BaseDataStructure
     *
     * @param name name of the feature
     * @param index index of the values in the BaseDataStructure
     * @return Initialization Function
     */
    public Function<BaseDataStructure, Feature> getPercentageFeatureInitialization(String name, int index) {
        return (Function<BaseDataStructure, Feature> & Serializable) bsd -> new PercentageFeature(name, bsd.s[index]);
    }

    /**
     * Function for creation of the CurrencyFeature from given BaseDataStructure
     *
     * @param name name of the feature
     * @param index index of the values in the BaseDataStructure
     * @param format format of the given currency
     * @return Initialization Function
     */
    public Function<BaseDataStructure, Feature> getCurrencyFeatureInitialization(String name, int index, String format) {
        return (Function<BaseDataStructure, Feature> & Serializable) bsd -> new CurrencyFeature(name, bsd.s[index], format);
    }

    /**
     * Function for creation of the LengthFeature from given BaseDataStructure
     *
     * @param name name of the feature
     * @param index index of the values in the BaseDataStructure
     * @return Initialization Function
     */
    public Function<BaseDataStructure, Feature> getLengthFeatureInitialization(String name, int index) {
        return (Function<BaseDataStructure, Feature> & Serializable) bsd -> new LengthFeature(name, bsd.s[index]);
    }

    /**
     * Function for creation of the NumericFeature from given BaseDataStructure.
     * This feature will contain the target values for prediction.
     *
     * @param name name of the feature
     * @return Initialization Function
     */
    public Function<BaseDataStructure, Feature> getNumericTargetInitialization(String name) {
        // A null target becomes NaN. A target holding anything other than a Double, such as a
        // String, throws ClassCastException on unboxing.
        return (Function<BaseDataStructure, Feature> & Serializable) bsd -> new NumericFeature(name, (bsd.target != null ? (double) bsd.target : Double.NaN));
    }

    /**
     * Function for creation of the StringFeature from given BaseDataStructure.
     * This feature will contain the series info.
     *
     * @param name name of the feature
     * @return Initialization Function
     */
    public Function<BaseDataStructure, Feature> getSeriesIdInitialization(String name) {
        return (Function<BaseDataStructure, Feature> & Serializable) bsd -> new StringFeature(name, bsd.seriesId);
    }

    /*
        Transformations
     */

    /**
     * Function for transforming StringFeature to NumericFeature
     *
     * @param name name of the feature
     * @param replacement value that will be used in case of unsuccessful cast
     * @return Transform Function
     */
    public Function<Feature[], Feature> getStringToNumericTransform(String name, double replacement) {
        return  (Function<Feature[], Feature> & Serializable)features -> {
            if(features == null || features.length != 1) throw new IllegalArgumentException("This transform could handle exactly one Feature.");
            Feature f = features[0];
            double value;
            String s = f.getStringValue();

            // Empty text gives NaN, while unparseable text gives the replacement, so missing and
            // malformed values stay distinguishable.
            if(s.length()==0) {
                value = Double.NaN;
            } else {
                try {
                    value = Double.parseDouble(s);
                } catch (Exception e) {
                    value = replacement;
                }
            }
            return new NumericFeature(name, value);
        };
    }

    /**
     * Function for transforming NumericFeature to NumericFeature
     *
     * @param name name of the feature
     * @return Transform Function
     */
    public Function<Feature[], Feature> getNumericToNumericTransform(String name) {
        return  (Function<Feature[], Feature> & Serializable)features -> {
            if(features == null || features.length != 1) throw new IllegalArgumentException("This transform could handle exactly one Feature.");
            Feature f = features[0];
            return new NumericFeature(name, f.getDoubleValue());
        };
    }

    /**
     * Function for transforming StringFeature to StringFeature
     *
     * @param name name of the feature
     * @return Transform Function
     */
    public Function<Feature[], Feature> getStringToStringTransform(String name) {
        return  (Function<Feature[], Feature> & Serializable)features -> {
            if(features == null || features.length != 1) throw new IllegalArgumentException("This transform could handle exactly one Feature.");
            Feature f = features[0];
            return new StringFeature(name, f.getStringValue());
        };
    }

    /**
     * Function for transforming NumericFeature to StringFeature
     *
     * @param name name of the feature
     * @return Transform Function
     */
    public Function<Feature[], Feature> getDoubleToStringTransform(String name) {
        return  (Function<Feature[], Feature> & Serializable)features -> {
            if(features == null || features.length != 1) throw new IllegalArgumentException("This transform could handle exactly one Feature.");
            Feature f = features[0];
            double d = f.getDoubleValue();
            String value;
            // NaN becomes "", and whole numbers drop the ".0": 3.0 gives "3", 2.5 gives "2.5".
            if (Double.isNaN(d)) {
                value = "";
            } else if (d == Math.floor(d)) {
                value = Long.toString((long)d);
            } else {
                value = Double.toString(d);
            }
            return new StringFeature(name, value);
        };
    }

    /**
     * Function for transforming DateFeature to NumericFeature
     *
     * @param name name of the feature
     * @param date_type code of date type (e.g. mm/dd. mm->date_type)
     * @param replacement value that will be used in case of unsuccessful cast
     * @return Transform Function
     */
    public Function<Feature[], Feature> getDateToDoubleTransform(String name, char date_type, double replacement) {
        return  (Function<Feature[], Feature> & Serializable)features -> {
            if(features == null || features.length != 1) throw new IllegalArgumentException("This transform could handle exactly one Feature.");
            // The cast sits outside the try, so a non-date feature throws ClassCastException.
            // Parse errors inside the getters and unknown codes yield the replacement instead.
            DateFeature f = (DateFeature) features[0];
            double value;
            try {
                switch (date_type) {
                    case 'A':
                        value = f.getDayOfWeek(); break;
                    case 'Y':
                        value = f.getYear(); break;
                    case 'm':
                        value = f.getMonth(); break;
                    case 'U':
                        value = f.getWeek(); break;
                    case 'd':
                        value = f.getDayOfMonth(); break;
                    case 'j':
                        value = f.getDayOfYear(); break;
                    case 'H':
                        value = f.getHourOfDay(); break;
                    default:
                        value = replacement;
                }
            } catch (Exception e) {
                value = replacement;
            }
            return new NumericFeature(name, value);
        };
    }

    /**
     * Function for transforming DateFeature to StringFeature
     *
     * @param name name of the feature
     * @param date_type code of date type (e.g. mm/dd. mm->date_type)
     * @param replacement value that will be used in case of unsuccessful cast
     * @return Transform Function
     */
    public Function<Feature[], Feature> getDateToStringTransform(String name, char date_type, double replacement) {
        return  (Function<Feature[], Feature> & Serializable)features -> {
            // Reuses the numeric transform and captures this factory, which is why the factory
            // must be serializable.
            Feature feature = this.getDateToDoubleTransform(name, date_type, replacement).apply(features);
            double v = feature.getDoubleValue();

            String result;
            if (Double.isNaN(v)) {
                result = "";
            } else {
                result = Integer.toString((int)v);
                // Week numbers 0 to 9 are padded to two digits: 5 gives "05". A non-NaN
                // replacement is printed truncated to int.
                if (date_type == 'U' && v < 10  && v >= 0){
                    result = "0" + result;
                }
            }
            return new StringFeature(name, result);
        };
    }

    /**
     * Function for transforming StringFeature to StringFeature.
     * First tries to cast a number, and if successful transforms it to integer.
     *
     * @param name name of the feature
     * @return Transform Function
     */
    public Function<Feature[], Feature> getStringToIntToStringTransform(String name) {
        return  (Function<Feature[], Feature> & Serializable)features -> {
            if(features == null || features.length != 1) throw new IllegalArgumentException("This transform could handle exactly one Feature.");
            Feature f = features[0];
            String result;
            String v = f.getStringValue();
            try {
                // Truncates toward zero: "3.7" gives "3", "-3.7" gives "-3". Text that cannot be
                // parsed gives "".
                double d = Double.parseDouble(v);
                if (Double.isNaN(d)) {
                    result = "";
                } else {
                    result = Long.toString((long)d);
                }
            } catch (Exception e) {
                result = "";
            }
            return new StringFeature(name, result);
        };
    }

    /**
     * Function for transforming NumericFeature to StringFeature.
     *
     * @param name name of the feature
     * @return Transform Function
     */
    public Function<Feature[], Feature> getIntToStringTransform(String name) {
        return  (Function<Feature[], Feature> & Serializable)features -> {
            if(features == null || features.length != 1) throw new IllegalArgumentException("This transform could handle exactly one Feature.");
            Feature f = features[0];
            double d = f.getDoubleValue();
            String result;
            if (Double.isNaN(d)) {
                result = "";
            } else {
                // The cast truncates toward zero, so -2.9 gives "-2".
                result = Long.toString((long)d);
            }
            return new StringFeature(name, result);
        };
    }

    /**
     * Function for transforming any Features in set of NumericFeature
     *
     * @param name name of the feature
     * @param formula formula in the FEAR-syntax format
     * @param formulaVarToVariable map of replacements for variables in formulas. ({var: feature_name})
     * @return Transform Function
     */
    public Function<Feature[], Feature> getUserTransform(String name, String formula, Map<String, String> formulaVarToVariable) {
        return  (Function<Feature[], Feature> & Serializable)features -> {
            // Features are looked up by name; when two share a name, the last one wins.
            Map<String, Feature> featuresMap = new HashMap<>();
            for(Feature f : features) {
                featuresMap.put(f.getName(), f);
            }

            // Comparisons return 1 or 0 and bind just below addition, so "a + b > c" compares the
            // sum with c.
            Operator gteq = new Operator(">=", 2, true, Operator.PRECEDENCE_ADDITION - 1) {
                @Override
                public double apply(double[] values) {
                    if(values[0] >= values[1]) return 1;
                    else return 0;
                }
            };

            Operator noteq = new Operator("!=", 2, true, Operator.PRECEDENCE_ADDITION - 1) {
                @Override
                public double apply(double[] values) {
                    if(values[0] != values[1]) return 1;
                    else return 0;
                }
            };

            Operator eq = new Operator("==", 2, true, Operator.PRECEDENCE_ADDITION - 1) {
                @Override
                public double apply(double[] values) {
                    if(values[0] == values[1]) return 1;
                    else return 0;
                }
            };

            Operator gt = new Operator(">", 2, true, Operator.PRECEDENCE_ADDITION - 1) {
                @Override
                public double apply(double[] values) {
                    if(values[0] > values[1]) return 1;
                    else return 0;
                }
            };

            Operator ls = new Operator("<", 2, true, Operator.PRECEDENCE_ADDITION - 1) {
                @Override
                public double apply(double[] values) {
                    if(values[0] < values[1]) return 1;
                    else return 0;
                }
            };

            Operator lseq = new Operator("<=", 2, true, Operator.PRECEDENCE_ADDITION - 1) {
                @Override
                public double apply(double[] values) {
                    if(values[0] <= values[1]) return 1;
                    else return 0;
                }
            };

            // "**" is power with precedence one step below the built-in power operator.
            Operator pow = new Operator("**", 2, true, Operator.PRECEDENCE_POWER - 1) {
                @Override
                public double apply(double[] values) {
                    return Math.pow(values[0], values[1]);
                }
            };

            Operator division = new Operator("/", 2, true, Operator.PRECEDENCE_DIVISION) {
                @Override
                public double apply(double[] values) {
                    return values[0] / values[1];
                }
            };

            // The operators and the expression are rebuilt on every call, so nothing parsed is
            // shared between rows.
            Expression expresssion = new ExpressionBuilder(formula)
                    .operator(gteq).operator(gt).operator(eq).operator(noteq).operator(ls).operator(division).operator(lseq).operator(pow)
                    .function(new net.objecthunter.exp4j.function.Function("where", 3) {
                        @Override
                        public double apply(double... doubles) {
                            return doubles[0] == 1 ? doubles[1] : doubles[2];
                        }
                    })
                    .variables(formulaVarToVariable.keySet()).build();

            // Every formula variable must map to a feature present in the input; otherwise the
            // lookup returns null and this throws NullPointerException.
            for(String varName : formulaVarToVariable.keySet()) {
                expresssion.setVariable(varName, featuresMap.get(formulaVarToVariable.get(varName)).getDoubleValue());
            }

            double output = expresssion.evaluate();
            // Infinite results such as 1/0 become NaN, so callers see a single missing-value
            // marker.
            if (Double.isInfinite(output)) output = Double.NaN;
            return new NumericFeature(name, output);
        };
    }

    /**
     * Function to calculate text-similarity between two StringFeatures.
     *
     * @param name name of the feature
     * @return Transform Function
     */
    public Function<Feature[], Feature> getTextSimilarity(String name) {
        // Cosine similarity of word-count vectors over the first two features. Tokens are runs of
        // two or more letters, digits or underscores, matched case-sensitively. For "red car" and
        // "red red car", the numerator is 1*2+1*1=3 and the denominator is sqrt(2*5)≈3.162, giving
        // ≈0.949.
        return  (Function<Feature[], Feature> & Serializable)features -> {
            Function<String, Map<String, Integer>> tokenize = text -> {
                Matcher m = WORD_TOKENIZER_PATTERN.matcher(text);

                Map<String, Integer> tokens = new HashMap<>();
                while(m.find()) {
                    String word = m.group();
                    tokens.put(word, tokens.getOrDefault(word, 0) + 1);
                }
                return tokens;
            };

            Function<Map<String, Integer>, Double> getSquaredSum = map -> {
                double sum = 0;
                for(Map.Entry<String, Integer> e : map.entrySet()) sum += Math.pow(e.getValue(), 2);
                return sum;
            };

            String l = features[0].getStringValue();
            Map<String, Integer> first = tokenize.apply(l);
            String r = features[1].getStringValue();
            Map<String, Integer> second = tokenize.apply(r);

            double numerator = 0;
            for(String key : first.keySet()) {
                numerator += first.get(key)*second.getOrDefault(key, 0);
            }

            double result;
            // No shared token gives 0 without computing norms. Counts are never negative, so
            // results fall between 0 and 1.
            if(numerator == 0) {
                result = 0;
            } else {
                double denominator = Math.sqrt(getSquaredSum.apply(first) * getSquaredSum.apply(second));
                if (denominator < 1e-12) {
                    result = 0;
                } else {
                    result = numerator / denominator;
                }
            }

            return new NumericFeature(name, result);
        };
    }

    /**
     * Function to concatenate StringFeatures with given separator.
     *
     * @param name name of the feature
     * @param separator separator for features concatenation
     * @return Transform Function
     */
    public Function<Feature[], Feature> getInteractionTransform(String name, String separator) {
        return  (Function<Feature[], Feature> & Serializable)features -> {
            // Only the first two features are used; any extra ones are ignored.
            String result = features[0].getStringValue() + separator + features[1].getStringValue();
            return new StringFeature(name, result);
        };
    }

    /**
     * Function to create numeric feature from subtraction of two date feature values.
     *
     * @param name name of the feature
     * @return Transform Function
     */
    public Function<Feature[], Feature> getDateDurationTransform(String name) {
        return  (Function<Feature[], Feature> & Serializable)features -> {
            DateFeature first = (DateFeature) features[0];
            DateFeature second = (DateFeature) features[1];

            long firstMillis = first.getMilliseconds();
            long secondMillis = second.getMilliseconds();

            long diff = firstMillis - secondMillis;
            double value;
            // When both formats contain 'm', the result is seconds with fraction. Otherwise it is
            // whole days, for example 36 hours gives 1 and -36 hours gives -1.
            if(first.getFormat().contains("m") && second.getFormat().contains("m")) {
                value = diff / 1000.0;
            } else {
                long dayMillis = 1000 * 60 * 60 * 24;
                value = diff / dayMillis; // the return value should have all fraction part thrown.
            }
            return new NumericFeature(name, value);
        };
    }

    /**
     * Function to create numeric feature from rolling aggregation
     *
     * @param name name of the feature
     * @param params {@link ExecutionParams} - parameters for the rolling
     * @return Transform Function
     */
    public BiFunction<BaseDataStructure, HistoryAggregator, Feature> getNumericRollingBasedFeature(String name, ExecutionParams params) {
        return (BiFunction<BaseDataStructure, HistoryAggregator, Feature> & Serializable)(bsd, aggregator) -> {
            // The aggregator is queried by this row's series id and timestamp, and its result is
            // renamed to this feature.
            Feature f = aggregator.execute(bsd.seriesId, bsd.timestamp, params);
            return new NumericFeature(name, f.getDoubleValue());
        };
    }
}
