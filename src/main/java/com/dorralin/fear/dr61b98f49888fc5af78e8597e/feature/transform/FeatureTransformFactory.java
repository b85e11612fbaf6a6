/*
 * Holds no state and builds a new transform instance on every call. This gives callers outside the
 * package a way to obtain the package-private transform classes. Arguments are passed straight to
 * the matching constructor. Several methods reorder them on the way, and several map their parent
 * and reference arguments onto the first and second parents.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.transform;

import com.dorralin.common.dr61b98f49888fc5af78e8597e.time.DRTimeUnit;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.CalendarEvents;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.FeatureTransformType;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.FeatureSource;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Utility class for interacting with feature transformations.
 */
public class FeatureTransformFactory {

    /**
     * The replacement value is handed on unchanged to the string-to-numeric transform.
     */
    public FeatureTransform getStringToNumericTransform(String name, String parent, double replacement) {
        return new StringToNumericFeatureTransform(name, parent, replacement);
    }

    public FeatureTransform getNumericToNumericTransform(String name, String parent) {
        return new NumericToNumericFeatureTransform(name, parent);
    }

    public FeatureTransform getStringToStringTransform(String name, String parent) {
        return new StringToStringFeatureTransform(name, parent);
    }

    /**
     * Returns the numeric-to-string transform, which prints whole values without a fractional
     * part.
     */
    public FeatureTransform getDoubleToStringTransform(String name, String parent) {
        return new NumericToStringFeatureTransform(name, parent);
    }

    /**
     * The factory takes date_type before replacement, but the constructor expects replacement
     * first. This method swaps them, so keep the order straight if either signature changes.
     */
    public FeatureTransform getDateToDoubleTransform(String name, String parent, char date_type, double replacement) {
        return new DateToNumericFeatureTransform(name, parent, replacement, date_type);
    }

    /**
     * The argument order is swapped here in the same way as in getDateToDoubleTransform.
     */
    public FeatureTransform getDateToStringTransform(String name, String parent, char date_type, double replacement) {
        return new DateToStringFeatureTransform(name, parent, replacement, date_type);
    }

    public FeatureTransform getStringToIntToStringTransform(String name, String parent) {
        return new StringToIntToStringFeatureTransform(name, parent);
    }

    public FeatureTransform getIntToStringTransform(String name, String parent) {
        return new IntToStringFeatureTransform(name, parent);
    }

    /**
     * The formula and the variable map are passed through as given.
     */
    public FeatureTransform getUserTransform(String name,
                                             String formula,
                                             Map<String, String> formulaVarToVariable) {
        return new UserDefinedFeatureTransform(name, formula, formulaVarToVariable);
    }

    public FeatureTransform getTextSimilarity(String name, String parent, String reference) {
        return new TextSimilarityFeatureTransform(name, parent, reference);
    }

    /**
     * Parent and reference become the first and second parents, so the result is the parent value,
     * then the separator, then the reference value.
     */
    public FeatureTransform getInteractionTransform(String name, String separator, String parent, String reference) {
        return new InteractionFeatureTransform(name, separator, parent, reference);
    }

    /**
     * The result is the parent value minus the reference value.
     */
    public FeatureTransform getDiffTransform(String name, String parent, String reference) {
        return new DiffFeatureTransform(name, parent, reference);
    }

    /**
     * The time unit moves from the second argument to the constructor's second slot. The duration
     * is parent minus reference, floored in that unit.
     */
    public FeatureTransform getDateDurationTransform(String name, DRTimeUnit timeUnit, String parent, String reference) {
        return new DateDurationFeatureTransform(name, timeUnit, parent, reference);
    }

    public FeatureTransform getCalendarTransform(String name, FeatureTransformType transformType,
                                          CalendarEvents calendarEvents, DRTimeUnit timeUnit, int numberOfDays) {
        return new CalendarTransform(name, transformType, calendarEvents, timeUnit, numberOfDays);
    }

    /**
     * This overload passes zero as the number of days. The transform types that ignore
     * numberOfDays can use it.
     */
    public FeatureTransform getCalendarTransform(String name, FeatureTransformType transformType,
                                                 CalendarEvents calendarEvents, DRTimeUnit timeUnit) {
        return new CalendarTransform(name, transformType, calendarEvents, timeUnit);
    }

    /**
     * The parent names are only recorded. The function receives the whole FeatureSource.
     */
    public FeatureTransform getCustomTransform(String name, Function<FeatureSource, Feature> logic, String... parents) {
        return new CustomFeatureTransform(name, logic, parents);
    }

    /**
     * The set is stored by reference, so its contents are read on each transform call.
     */
    public FeatureTransform getInflatedValuesTransform(String name, String parent, FeatureTransformType transformType,
                                                       Set<Double> inflatedValues) {
        return new InflatedValuesTransform(name, parent, transformType, inflatedValues);
    }


}
