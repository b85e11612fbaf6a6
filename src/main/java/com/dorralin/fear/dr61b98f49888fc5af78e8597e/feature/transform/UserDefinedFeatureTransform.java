/*
 * Evaluates a user formula over the numeric values of parent features using the exp4j expression
 * library. The constructor gets a map from formula variable names to feature names, and the map's
 * values become the parents. Each transform call first copies the inputs into a map keyed by
 * feature name. It then builds the expression with extra comparison operators, a "**" power
 * operator, its own division and a three-argument where function. Finally it binds every variable
 * to its feature's double value and evaluates, turning infinite results into NaN.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.transform;

import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.FeatureSource;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.NumericFeature;

import java.util.HashMap;
import java.util.Map;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.function.Function;
import net.objecthunter.exp4j.operator.Operator;

class UserDefinedFeatureTransform
        extends BaseFeatureTransform
        implements FeatureTransform {

    private final String formula;
    private final Map<String, String> varToFeature;

    UserDefinedFeatureTransform(String name, String formula, Map<String, String> varToFeature) {
        // Parents follow the map's value iteration order, and a feature bound to two variables is
        // listed twice.
        super(name, extractParents(varToFeature));
        this.formula = formula;
        this.varToFeature = varToFeature;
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
        // Keying by name lets each variable find its feature whatever order the source supplies
        // them in.
        Map<String, Feature> featuresMap = new HashMap<>();
        for (String f: features.getFeatureNames()) {
            featuresMap.put(f, features.get(f));
        }

        // add new operators and functions
        Operator gteq = new Operator(">=", 2, true, Operator.PRECEDENCE_ADDITION - 1){
            @Override
            public double apply(double[] values) {
                if (values[0] >= values[1]) {
                    return 1d;
                } else {
                    return 0d;
                }
            }
            };
        Operator noteq = new Operator("!=", 2, true, Operator.PRECEDENCE_ADDITION - 1){
            @Override
            public double apply(double[] values) {
                if (values[0] != values[1]) {
                    return 1d;
                } else {
                    return 0d;
                }
            }
            };
        Operator eq = new Operator("==", 2, true, Operator.PRECEDENCE_ADDITION - 1){
            @Override
            public double apply(double[] values) {
                if (values[0] == values[1]) {
                    return 1d;
                } else {
                    return 0d;
                }
            }
            };
        Operator gt = new Operator(">", 2, true, Operator.PRECEDENCE_ADDITION - 1){
            @Override
            public double apply(double[] values) {
                if (values[0] > values[1]) {
                    return 1d;
                } else {
                    return 0d;
                }
            }
            };
        Operator ls = new Operator("<", 2, true, Operator.PRECEDENCE_ADDITION - 1){
            @Override
            public double apply(double[] values) {
                if (values[0] < values[1]) {
                    return 1d;
                } else {
                    return 0d;
                }
            }
            };

        Operator lseq = new Operator("<=", 2, true, Operator.PRECEDENCE_ADDITION - 1) {
            @Override
            public double apply(double[] values) {
                if (values[0] <= values[1]) {
                    return 1d;
                } else {
                    return 0d;
                }
            }
        };

        // "**" is left-associative, so "2 ** 3 ** 2" is (2 ** 3) ** 2 = 64, and it binds one level
        // looser than exp4j's power precedence.
        Operator pow = new Operator("**", 2, true, Operator.PRECEDENCE_POWER - 1) {
            @Override
            public double apply(double[] values) {
                return Math.pow(values[0], values[1]);
            }
        };

        // Plain double division gives infinity for a nonzero value over zero and NaN for 0/0, with
        // no error raised. The infinity check after evaluation then turns such results into NaN.
        Operator division = new Operator("/", 2, true, Operator.PRECEDENCE_DIVISION) {
            @Override
            public double apply(double[] values) {
                return values[0]/ values[1];
            }
        };

        Expression expression = new ExpressionBuilder(formula).
            operator(gteq).operator(gt).operator(eq).operator(noteq).
            operator(ls).operator(division).operator(lseq).operator(pow).
            function(new Function("where", 3) {
                @Override
                public double apply(double... doubles) {
                    // Only a condition exactly equal to 1 picks the second argument. Any other
                    // value, including 2 or NaN, picks the third, so where(x > 3, x, 0) with x = 5
                    // gives 5.
                    return doubles[0] == 1. ? doubles[1] : doubles[2];
                }
            }).
            variables(varToFeature.keySet()).build();

        for (String varName: varToFeature.keySet()) {
            // Every mapped feature must be present among the inputs, since its value is read
            // straight from featuresMap.
            expression.setVariable(varName, featuresMap.get(varToFeature.get(varName)).getDoubleValue());
        }
        double output = expression.evaluate();
        // Infinite outputs become NaN, so callers see one missing-value marker. NaN outputs pass
        // through unchanged.
        if (Double.isInfinite(output)) {
            output = Double.NaN;
        }
        return new NumericFeature(getFeatureName(), output);
    }

    private static String[] extractParents(Map<String, String> varToFeature) {
        return varToFeature.values().toArray(new String[0]);
    }

    @Override
    public String toString() {
        return String.format("%s - %s", getFeatureName(), formula);
    }
}
