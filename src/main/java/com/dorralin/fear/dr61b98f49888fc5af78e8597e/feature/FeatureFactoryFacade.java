/*
 * Single entry point that forwards every request to one of two factories created with the facade.
 * Initialization getters pass their arguments to FeatureInitializationFactory unchanged. Transform
 * getters go to FeatureTransformFactory after unpacking the parents array into the separate parent
 * names each transform takes. Both factories are final instance fields, so each facade owns its
 * own pair and serializing the facade serializes them too.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.time.DRTimeUnit;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.CalendarEvents;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.FeatureTransformType;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.initialization.FeatureInitialization;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.initialization.FeatureInitializationFactory;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.transform.FeatureTransform;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.transform.FeatureTransformFactory;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class FeatureFactoryFacade implements Serializable {

    private final static long serialVersionUID = 1L;

    /**
     * Built once per facade and shared by all the initialization methods below.
     */
    private final FeatureInitializationFactory featureInitializationFactory = new FeatureInitializationFactory();
    private final FeatureTransformFactory featureTransformFactory = new FeatureTransformFactory();

    public FeatureInitialization getMissingFeatureInitialization(String name) {
        return featureInitializationFactory.getMissingFeatureInitialization(name);
    }

    /**
     * The index and name pass through as given; FeatureInitializationFactory alone decides how the
     * index is used, and the same holds for the other indexed getters.
     */
    public FeatureInitialization getNumericFeatureInitialization(String name, int index) {
        return featureInitializationFactory.getNumericFeatureInitialization(name, index);
    }

    public FeatureInitialization getStringFeatureInitialization(String name, int index) {
        return featureInitializationFactory.getStringFeatureInitialization(name, index);
    }

    /**
     * The format string is forwarded with the name and index, so date parsing rules live in the
     * factory rather than here.
     */
    public FeatureInitialization getDateFeatureInitialization(String name, int index, String format) {
        return featureInitializationFactory.getDateFeatureInitialization(name, index, format);
    }

    public FeatureInitialization getPercentageFeatureInitialization(String name, int index) {
        return featureInitializationFactory.getPercentageFeatureInitialization(name, index);
    }

    public FeatureInitialization getCurrencyFeatureInitialization(String name, int index, String format) {
        return featureInitializationFactory.getCurrencyFeatureInitialization(name, index, format);
    }

    public FeatureInitialization getLengthFeatureInitialization(String name, int index) {
        return featureInitializationFactory.getLengthFeatureInitialization(name, index);
    }

    public FeatureInitialization getNumericTargetInitialization(String name) {
        return featureInitializationFactory.getNumericTargetInitialization(name);
    }

    public FeatureInitialization getSeriesIdInitialization(String name) {
        return featureInitializationFactory.getSeriesIdInitialization(name);
    }

    public FeatureInitialization getWeightInitialization(String name) {
        return featureInitializationFactory.getWeightInitialization(name);
    }

    /**
     * The caller supplies the Function that builds the feature from a BaseDataStructure; the
     * declared type travels beside it unchecked here.
     */
    public FeatureInitialization getCustomInitialization(
            String name,
            Feature.Type type,
            Function<BaseDataStructure, Feature> initialization) {
        return featureInitializationFactory.getCustomInitialization(name, type, initialization);
    }

    /**
     * Single-parent transforms read only parents[0]. Any further entries are ignored, and an empty
     * array throws ArrayIndexOutOfBoundsException before the factory is reached.
     */
    public FeatureTransform getStringToNumericTransform(String name, String[] parents, double replacement) {
        return featureTransformFactory.getStringToNumericTransform(
                name,
                parents[0],
                replacement);
    }

    public FeatureTransform getNumericToNumericTransform(String name, String[] parents) {
        return featureTransformFactory.getNumericToNumericTransform(name, parents[0]);
    }

    public FeatureTransform getStringToStringTransform(String name, String[] parents) {
        return featureTransformFactory.getStringToStringTransform(name, parents[0]);
    }

    public FeatureTransform getDoubleToStringTransform(String name, String[] parents) {
        return featureTransformFactory.getDoubleToStringTransform(name, parents[0]);
    }

    /**
     * date_type and replacement pass through to the factory unchanged, in the same order as in
     * getDateToStringTransform.
     */
    public FeatureTransform getDateToDoubleTransform(
            String name,
            String[] parents,
            char date_type,
            double replacement) {
        return featureTransformFactory.getDateToDoubleTransform(name, parents[0], date_type, replacement);
    }

    public FeatureTransform getDateToStringTransform(
            String name,
            String[] parents,
            char date_type,
            double replacement) {
        return featureTransformFactory.getDateToStringTransform(name, parents[0], date_type, replacement);
    }

    public FeatureTransform getStringToIntToStringTransform(
            String name,
            String[] parents) {
        return featureTransformFactory.getStringToIntToStringTransform(name, parents[0]);
    }

    public FeatureTransform getIntToStringTransform(
            String name,
            String[] parents) {
        return featureTransformFactory.getIntToStringTransform(name, parents[0]);
    }

    /**
     * Takes no parents array; formula and the map from formula variables to feature names are
     * forwarded as given.
     */
    public FeatureTransform getUserTransform(
            String name,
            String formula,
            Map<String, String> formulaVarToVariable) {
        return featureTransformFactory.getUserTransform(name, formula, formulaVarToVariable);
    }

    /**
     * Needs at least two parents: a one-element array throws ArrayIndexOutOfBoundsException.
     */
    public FeatureTransform getTextSimilarity(
            String name,
            String[] parents) {
        // only the first two parents are used
        return featureTransformFactory.getTextSimilarity(
                name,
                parents[0],
                parents[1]);
    }

    /**
     * The separator reaches the factory ahead of both parents; only parents[0] and parents[1] are
     * read.
     */
    public FeatureTransform getInteractionTransform(
            String name,
            String separator,
            String[] parents) {
        return featureTransformFactory.getInteractionTransform(
                name,
                separator,
                parents[0],
                parents[1]);
    }

    /**
     * Keeps parent order, passing parents[0] first and parents[1] second, so swapping them in the
     * array swaps their roles.
     */
    public FeatureTransform getDiffTransform(String name, String[] parents) {
        return featureTransformFactory.getDiffTransform(
                name,
                parents[0],
                parents[1]);
    }

    /**
     * The time unit is passed before the two parents; as with the other two-parent getters, a
     * shorter array throws before delegation.
     */
    public FeatureTransform getDateDurationTransform(String name, DRTimeUnit timeUnit, String[] parents) {
        return featureTransformFactory.getDateDurationTransform(
                name,
                timeUnit,
                parents[0],
                parents[1]);
    }

    /**
     * No parents array here; the two calendar overloads differ only in whether numberOfDays is
     * passed on.
     */
    public FeatureTransform getCalendarTransform(
            String name,
            FeatureTransformType transformType,
            CalendarEvents calendarEvents,
            DRTimeUnit timeUnit,
            int numberOfDays) {
        return featureTransformFactory.getCalendarTransform(
                name,
                transformType,
                calendarEvents,
                timeUnit,
                numberOfDays);
    }

    public FeatureTransform getCalendarTransform(
            String name,
            FeatureTransformType transformType,
            CalendarEvents calendarEvents,
            DRTimeUnit timeUnit) {
        return featureTransformFactory.getCalendarTransform(
                name,
                transformType,
                calendarEvents,
                timeUnit);
    }

    /**
     * The only transform that forwards the whole parents array, so any number of parents reaches
     * the factory; the logic takes a FeatureSource and returns a Feature.
     */
    public FeatureTransform getCustomTransform(
            String name,
            Function<FeatureSource, Feature> logic,
            String... parents) {
        return featureTransformFactory.getCustomTransform(
                name,
                logic,
                parents);
    }

    /**
     * Only parents[0] is used; transformType and the set of inflated values go through unchanged.
     */
    public FeatureTransform getInflatedValuesTransform(
            String name,
            String[] parents,
            FeatureTransformType transformType,
            Set<Double> inflatedValues) {
        return featureTransformFactory.getInflatedValuesTransform(
                name,
                parents[0],
                transformType,
                inflatedValues);
    }
}
