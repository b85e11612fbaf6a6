/*
 * Rebuilds a prediction pipeline by reading, in a fixed order, a header (target, date, series id
 * and weight column names), calendar events, raw column features, named groups of common events, a
 * list of JSON-encoded transforms and finally output metadata from one binary stream. Each record
 * becomes a node in a FeatureExecutionGraph. Plain features and stateless transforms come from a
 * single FeatureFactoryFacade. Rolling aggregations are added as an ExecutionParams plus
 * AggregatorInfo pair, and createInitializer supplies the StatsFactory that builds their
 * per-window state. Fields are read purely by position, so any change to the read order must be
 * mirrored in whatever writes the stream, or every later field is misread.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e;

import com.dorralin.common.dr61b98f49888fc5af78e8597e.DRDataInputStream;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.time.CommonEvent;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.time.DRTimeUnit;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.DataStructureMetaInfo;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.DateFeature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.FeatureFactoryFacade;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.FeatureSource;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.MissingFeature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.StringFeature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.transform.FeatureTransform;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.AggregatorInfo;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.Execution;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.ExecutionParams;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.params.CategoricalStatsExecutionParams;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.params.NaiveExecutionParams;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.params.SimpleExecutionParams;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.stats.CategoricalStats;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.stats.CrossSeriesStats;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.stats.MixedStats;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.stats.NaivePrediction;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.stats.NumericStats;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.stats.SortedNumericStats;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.stats.StatsFactory;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.stats.TransformRollingFeature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.tuples.Tuples;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Stateless holder of static helpers; nothing is kept between calls, so concurrent calls share no
 * state here.
 */
public class PipelineUtils {

    /**
     * Creates new in-memory prediction pipeline from associated binary file
     * @param dis - DataInputStream pointing at beginning of binary record
     * @param dateFormat -- date format to use
     * @param fdw -- feature derivation window
     * @param effectiveFdw -- feature derivation window considering the extra history needed for rolling transformations
     * @param timeStep -- data granularity in forecasting time domain
     * @return recreated pipeline
     */
    public static Pipeline initializeFromBinary(DRDataInputStream dis, String dateFormat, Tuples.FDW fdw, Tuples.FDW effectiveFdw, Tuples.TimeStep timeStep) {
        // Any IOException from the stream is rethrown as an unchecked RuntimeException at the
        // bottom, so callers never receive a partly built pipeline. Exceptions such as
        // IllegalArgumentException from valueOf are not IOExceptions and pass through unwrapped.
        try {
            // A single factory instance serves every plain feature and transform added below.
            FeatureFactoryFacade featureFactory = new FeatureFactoryFacade();

            // An empty target name means the model has no target; turning it into null skips the
            // target initialization node and leaves outputInfo.targetName null.
            String targetName = dis.readString();
            if (targetName.isEmpty()) {
                targetName = null; // no target
            }
            // The date column is always present and is not checked for emptiness; it is reused as
            // the date feature of every rolling aggregator and as the second source of
            // DATE_DURATION.
            String dateColumn = dis.readString();

            // The series id name is only in the stream when this flag is true, so reading it
            // unconditionally would shift every later field by one string.
            boolean isMultiseries = dis.readBoolean();
            String seriesIdName = null;
            if (isMultiseries) {
                seriesIdName = dis.readString();
            }

            // The weight column is always written as a string, and an empty string means no
            // weights. Unlike the target, it stays an empty string and is tested with isEmpty here
            // and again for NUMERIC_STATS.
            String weightColumn = dis.readString();

            FeatureExecutionGraph graph = new FeatureExecutionGraph(dateColumn, seriesIdName, weightColumn.isEmpty() ? null : weightColumn);
            // Initialization nodes for target, series id and weight are added before any raw
            // feature or transform, so they are already in the graph when later nodes name them as
            // parents.
            if (targetName != null) {
                graph.add(featureFactory.getNumericTargetInitialization(targetName));
            }
            if (isMultiseries) {
                graph.add(featureFactory.getSeriesIdInitialization(seriesIdName));
            }
            if (!weightColumn.isEmpty()) {
                graph.add(featureFactory.getWeightInitialization(weightColumn));
            }

            // Calendar events come next in the stream and are parsed with the forecast time unit,
            // the second item of timeStep. The resulting object is shared by the naive prediction
            // stats and by every calendar transform below.
            CalendarEvents calendarEvents = CalendarEvents.initializeFromBinary(dis, timeStep.getSecondItem());

            // Each raw feature record holds a name, an integer index and a type name. DATE and
            // CURRENCY records carry one extra string, and MISSING still stores an index that is
            // read but not passed on.
            int rawFeatures = dis.readInt();
            for (int i = 0; i < rawFeatures; ++i) {
                String name = dis.readString();
                int index = dis.readInt();
                // valueOf needs the exact constant name; a name that matches no constant throws
                // IllegalArgumentException, which escapes the IOException handler unchanged.
                Feature.Type type = Feature.Type.valueOf(dis.readString());
                switch (type) {
                    case LENGTH:
                        graph.add(featureFactory.getLengthFeatureInitialization(name, index));
                        break;
                    case PERCENTAGE:
                        graph.add(featureFactory.getPercentageFeatureInitialization(name, index));
                        break;
                    case DATE:
                        String format = dis.readString();
                        graph.add(featureFactory.getDateFeatureInitialization(name, index, format));
                        break;
                    case CURRENCY:
                        String currency = dis.readString();
                        graph.add(featureFactory.getCurrencyFeatureInitialization(name, index, currency));
                        break;
                    case NUMERIC:
                        graph.add(featureFactory.getNumericFeatureInitialization(name, index));
                        break;
                    case STRING:
                        graph.add(featureFactory.getStringFeatureInitialization(name, index));
                        break;
                    case MISSING:
                        graph.add(featureFactory.getMissingFeatureInitialization(name));
                        break;
                    // Reached only for Feature.Type constants with no branch above; the error
                    // stops pipeline creation instead of silently skipping a column.
                    default:
                        throw new UnsupportedOperationException("Unknown type [" + type + "].");
                }
            }

            // Common events are grouped by name; each group holds a count followed by that many
            // triples of ints. A repeated group name replaces the earlier list, because put
            // overwrites the entry.
            int commonEventsGroupsCount = dis.readInt();
            // This one map instance is handed to every AggregatorInfo built in the transform loop.
            Map<String, List<CommonEvent>> commonEvents = new HashMap<>();

            for (int i = 0; i < commonEventsGroupsCount; i++) {
                String groupName = dis.readString();
                int commonEventsCount = dis.readInt();
                List<CommonEvent> events = new ArrayList<>(commonEventsCount);
                for (int j = 0; j < commonEventsCount; j++) {
                    // Java evaluates arguments left to right, so the three ints are consumed in
                    // stream order and passed to the constructor's parameters in that same order.
                    events.add(new CommonEvent(dis.readInt(), dis.readInt(), dis.readInt()));
                }
                commonEvents.put(groupName, events);
            }

            // The transform list follows. Each entry is one JSON string, so the transforms
            // themselves need no positional parsing.
            int transformsCount = dis.readInt();
            // These three values build up across the whole loop and are handed to the Pipeline or
            // outputInfo afterwards.
            Set<String> endOfMonthFeatures = new HashSet<>();
            boolean hasCrossSeries = false;
            String targetScaleFeature = null;
            for (int i = 0; i < transformsCount; ++i) {
                TransformJson transformJson = TransformJson.parseString(dis.readString());
                String targetFeatureName = transformJson.getName();
                FeatureTransformType transformName = transformJson.getType();
                String[] sourceNames = transformJson.getParents();
                // This check runs before the switch, so any transform type, even PASS_THROUGH, can
                // become the target scale feature. If several transforms set the flag, the last
                // one wins.
                if(transformJson.getArgumentAsBoolean("target_scaling", false)) {
                    targetScaleFeature =  targetFeatureName;
                }
                switch (transformName) {
                    // Both date-derived kinds read a single-character date attribute and a numeric
                    // replacement from the params; they differ only in the factory method used.
                    case DATE_DERIVED_NUMERIC:
                        graph.add(featureFactory.getDateToDoubleTransform(targetFeatureName, sourceNames,
                                transformJson.getParamAsChar("date_attr"), transformJson.getParamAsDouble("replacement")));
                        break;
                    case DATE_DERIVED_STRING:
                        graph.add(featureFactory.getDateToStringTransform(targetFeatureName, sourceNames,
                                transformJson.getParamAsChar("date_attr"), transformJson.getParamAsDouble("replacement")));
                        break;
                    // NUMERIC_STATS and AGGREGATED_BASELINE share this path. The window comes from
                    // the JSON and not from the fdw.
                    case NUMERIC_STATS:
                    case AGGREGATED_BASELINE: {
                        int windowSize = transformJson.getWindowSize();
                        boolean logTransform = transformJson.getArgumentAsBoolean("log_transform", false);
                        String season = transformJson.getArgumentAsString("matching_season", "");
                        boolean excludeUncommonEvents = transformJson.getParamAsBoolean("exclude_uncommon_events", false);
                        // Weights are used only for NUMERIC_STATS and only when a weight column
                        // exists. AGGREGATED_BASELINE never weights, even with a weight column.
                        boolean useWeight = false;
                        if (!weightColumn.isEmpty() && FeatureTransformType.NUMERIC_STATS.equals(transformName)) {
                            useWeight = true;
                        }

                        // The JSON method string must match an Execution constant name exactly.
                        // The chosen execution then decides in createInitializer whether sorted,
                        // mixed or plain numeric stats back this feature.
                        ExecutionParams params = Execution.valueOf(transformJson.getMethod())
                                .asLogNumericParams(targetFeatureName, logTransform, useWeight);
                        AggregatorInfo info = new AggregatorInfo.Builder()
                                .setName(transformName)
                                .setSeriesIdFeature(seriesIdName)
                                .setWindowSize(windowSize)
                                .setDateFeature(dateColumn)
                                .setDateFormat(dateFormat)
                                .setTimeUnit(timeStep.getSecondItem())
                                .setSeason(season)
                                .setCommonEvents(commonEvents)
                                .setExcludeUncommonEvents(excludeUncommonEvents)
                                .setAggregatorInitialization(createInitializer(transformName, params, windowSize, sourceNames, calendarEvents, null))
                                .buildCommonRollingAggregatorInfo();
                        graph.add(params, info);
                        break;
                    }
                    // Data-quality flags always aggregate with MAX, whatever method the JSON
                    // names, so createInitializer always gives them SortedNumericStats over the
                    // JSON window.
                    case DATA_QUALITY_AFFECTED: {
                        int windowSize = transformJson.getWindowSize();
                        String season = transformJson.getArgumentAsString("matching_season", "");
                        boolean excludeUncommonEvents = transformJson.getParamAsBoolean("exclude_uncommon_events", false);
                        ExecutionParams params = Execution.MAX
                                .asNumericParams(targetFeatureName, transformJson.getParamAsChar("output_vartype"));
                        AggregatorInfo info = new AggregatorInfo.Builder()
                                .setName(transformName)
                                .setSeriesIdFeature(seriesIdName)
                                .setWindowSize(windowSize)
                                .setDateFeature(dateColumn)
                                .setDateFormat(dateFormat)
                                .setTimeUnit(timeStep.getSecondItem())
                                .setSeason(season)
                                .setCommonEvents(commonEvents)
                                .setExcludeUncommonEvents(excludeUncommonEvents)
                                .setAggregatorInitialization(createInitializer(transformName, params, windowSize, sourceNames, calendarEvents, null))
                                .buildCommonRollingAggregatorInfo();

                        graph.add(params, info);
                        break;
                    }
                    // Nothing is added to the graph, but a pass-through entry can still set
                    // targetScaleFeature above.
                    case PASS_THROUGH:
                        break;
                    case DIFFERENCE:
                        graph.add(featureFactory.getDiffTransform(targetFeatureName, sourceNames));
                        break;

                    // The lag depth k is a required argument, and the window comes from the JSON.
                    // In createInitializer this type always gets MixedStats.
                    case KTH_LAG_EXTRACTOR: {
                        int windowSize = transformJson.getWindowSize();
                        int k = transformJson.getArgumentAsInt("k");
                        String season = transformJson.getArgumentAsString("matching_season", "");
                        boolean excludeUncommonEvents = transformJson.getParamAsBoolean("exclude_uncommon_events", false);
                        ExecutionParams params = Execution.LAG.asLagParams(targetFeatureName, k);
                        AggregatorInfo info = new AggregatorInfo.Builder()
                                .setName(transformName)
                                .setSeriesIdFeature(seriesIdName)
                                .setWindowSize(windowSize)
                                .setDateFeature(dateColumn)
                                .setDateFormat(dateFormat)
                                .setTimeUnit(timeStep.getSecondItem())
                                .setSeason(season)
                                .setCommonEvents(commonEvents)
                                .setExcludeUncommonEvents(excludeUncommonEvents)
                                .setAggregatorInitialization(createInitializer(transformName, params, windowSize, sourceNames, calendarEvents, null))
                                .buildCommonRollingAggregatorInfo();
                        graph.add(params, info);
                        break;
                    }
                    // Features that ask for end-of-month handling are collected into a set passed
                    // to the Pipeline, not stored on the aggregator.
                    case SIMPLE_NAIVE: {
                        boolean handle_end_of_month = transformJson.getArgumentAsBoolean("handle_end_of_month", false);
                        if(handle_end_of_month) {
                            endOfMonthFeatures.add(targetFeatureName);
                        }
                        boolean removeUncommonEvents = transformJson.getArgumentAsBoolean("remove_uncommon_events", false);
                        // The naive window is the width of the feature derivation window, start
                        // minus end. For example, a start of 35 and an end of 7 give a window of
                        // 28.
                        int windowSize = fdw.getStart().intValue() - fdw.getEnd().intValue();
                        boolean extractFalgs = transformJson.getArgumentAsBoolean("extract_flags", false);
                        ExecutionParams params;
                        // A short period is optional. When present, its unit count and time unit
                        // are passed along; otherwise the plain naive params are used.
                        boolean hasShortPeriod = transformJson.hasArgument("short_period");
                        if (hasShortPeriod) {
                            Tuples.TimeStep shortPeriod = transformJson.getArgumentAsTimeStep("short_period");
                            params = Execution.NAIVE.asNaiveParams(targetFeatureName, shortPeriod.getUnitCount().intValue(), shortPeriod.getTimeUnit(), extractFalgs);
                        } else {
                            params = Execution.NAIVE.asNaiveParams(targetFeatureName, extractFalgs);
                        }
                        AggregatorInfo info = new AggregatorInfo.Builder()
                                .setName(transformName)
                                .setSeriesIdFeature(seriesIdName)
                                .setWindowSize(windowSize)
                                .setDateFeature(dateColumn)
                                .setDateFormat(dateFormat)
                                .setTimeUnit(timeStep.getSecondItem())
                                .setCommonEvents(commonEvents)
                                .setRemoveUncommonEvents(removeUncommonEvents)
                                .setAggregatorInitialization(createInitializer(transformName, params, windowSize, sourceNames, calendarEvents, null))
                                .buildCommonRollingAggregatorInfo();
                        graph.add(params, info);
                        break;
                    }
                    // The seasonal naive merge needs both a tolerance and a period argument, and
                    // its window is the fdw width computed as in SIMPLE_NAIVE.
                    case SEASONAL_NAIVE_ITERATIVE_MERGE: {
                        int windowSize = fdw.getStart().intValue() - fdw.getEnd().intValue();
                        double tolerance = transformJson.getArgumentAsDouble("tolerance");
                        Tuples.TimeStep period = transformJson.getArgumentAsTimeStep("period");
                        // The intramonth method is looked up from a fixed empty string, so it
                        // never varies with the JSON. Flag extraction is fixed to false, and
                        // uncommon events are never removed here.
                        String intramonth_methodStr = "";
                        NaiveExecutionParams.INTRAMONTH_METHOD intramonth_method = NaiveExecutionParams.INTRAMONTH_METHOD.getEnum(intramonth_methodStr);
                        ExecutionParams params = Execution.NAIVE.asNaiveParams(targetFeatureName, period.getUnitCount().intValue(), period.getTimeUnit(), tolerance, intramonth_method, false);
                        AggregatorInfo info = new AggregatorInfo.Builder()
                                .setName(transformName)
                                .setSeriesIdFeature(seriesIdName)
                                .setWindowSize(windowSize)
                                .setDateFeature(dateColumn)
                                .setDateFormat(dateFormat)
                                .setTimeUnit(timeStep.getSecondItem())
                                .setCommonEvents(commonEvents)
                                .setRemoveUncommonEvents(false)
                                .setAggregatorInitialization(createInitializer(transformName, params, windowSize, sourceNames, calendarEvents, null))
                                .buildCommonRollingAggregatorInfo();
                        graph.add(params, info);
                        break;
                    }
                    case TARGET_TREND: {
                        // The method string picks an Execution by exact constant name, as for the
                        // numeric stats.
                        ExecutionParams params = Execution.valueOf(transformJson.getMethod()).asNumericParams(targetFeatureName);
                        int windowSize = fdw.getStart().intValue() - fdw.getEnd().intValue();
                        // For example, a step of 7 units and an fdw width of 5 give max(28, 5) =
                        // 28, while a width of 40 would be kept as 40.
                        windowSize = Math.max(4 * timeStep.getFirstItem().intValue(), windowSize); //at least 4 points in history
                        String season = transformJson.getArgumentAsString("matching_season", "");
                        boolean excludeUncommonEvents = transformJson.getParamAsBoolean("exclude_uncommon_events", false);
                        AggregatorInfo info = new AggregatorInfo.Builder()
                                .setName(transformName)
                                .setSeriesIdFeature(seriesIdName)
                                .setWindowSize(windowSize)
                                .setDateFeature(dateColumn)
                                .setDateFormat(dateFormat)
                                .setTimeUnit(timeStep.getSecondItem())
                                .setSeason(season)
                                .setCommonEvents(commonEvents)
                                .setExcludeUncommonEvents(excludeUncommonEvents)
                                .setAggregatorInitialization(createInitializer(transformName, params, windowSize, sourceNames, calendarEvents, null))
                                .buildCommonRollingAggregatorInfo();
                        graph.add(params, info);
                        break;
                    }
                    // The presence flag lets the params tell an absent compared label from a
                    // supplied one. The label itself is read without a default.
                    case BINARY_MEAN: {
                        boolean isComparedLabelPresent = transformJson.hasArgument("compared_label");
                        String comparedString = transformJson.getArgumentAsString("compared_label");
                        ExecutionParams params = Execution.BINARY_MEAN.asFractionalComparedParams(targetFeatureName, isComparedLabelPresent, comparedString);
                        int windowSize = transformJson.getWindowSize();
                        String season = transformJson.getArgumentAsString("matching_season", "");
                        boolean excludeUncommonEvents = transformJson.getParamAsBoolean("exclude_uncommon_events", false);
                        AggregatorInfo info = new AggregatorInfo.Builder()
                                .setName(transformName)
                                .setSeriesIdFeature(seriesIdName)
                                .setWindowSize(windowSize)
                                .setDateFeature(dateColumn)
                                .setDateFormat(dateFormat)
                                .setTimeUnit(timeStep.getSecondItem())
                                .setSeason(season)
                                .setCommonEvents(commonEvents)
                                .setExcludeUncommonEvents(excludeUncommonEvents)
                                .setAggregatorInitialization(createInitializer(transformName, params, windowSize, sourceNames, calendarEvents, null))
                                .buildCommonRollingAggregatorInfo();
                        graph.add(params, info);
                        break;
                    }
                    // TRANSFORM covers per-row rolling transforms chosen by the method name. Only
                    // SEASONAL_DIFF takes extra arguments; every other execution gets
                    // SimpleExecutionParams.
                    case TRANSFORM: {
                        Execution execution = Execution.valueOf(transformJson.getMethod());
                        ExecutionParams params;
                        if (execution == Execution.SEASONAL_DIFF) {
                            boolean firstSeasonalReplacement = transformJson.getArgumentAsBoolean("first_seasonal_replacement", false);
                            // Tolerance and period are optional and arrive as null when absent.
                            // Reading them without the hasArgument guard would not allow that.
                            Double tolerance = transformJson.hasArgument("tolerance") ? transformJson.getArgumentAsDouble("tolerance") : null;
                            Tuples.TimeStep period = transformJson.hasArgument("period") ? transformJson.getArgumentAsTimeStep("period") : null;
                            params = execution.asSeasonalDiffParams(targetFeatureName, period, firstSeasonalReplacement, tolerance, timeStep);
                        } else {
                            params = new SimpleExecutionParams(targetFeatureName, execution);
                        }
                        int windowSize = fdw.getStart().intValue() - fdw.getEnd().intValue();
                        // A sequential difference needs at least two steps of history. With a step
                        // of 1 unit and an fdw width of 0, the window becomes max(0, 2) = 2.
                        if (params.getExecution() == Execution.SEQ_DIFF) {
                            windowSize = Math.max(windowSize, 2 * timeStep.getFirstItem().intValue());
                        }
                        AggregatorInfo info = new AggregatorInfo.Builder()
                                .setName(transformName)
                                .setSeriesIdFeature(seriesIdName)
                                .setWindowSize(windowSize)
                                .setDateFeature(dateColumn)
                                .setDateFormat(dateFormat)
                                .setTimeUnit(timeStep.getSecondItem())
                                .setCommonEvents(commonEvents)
                                .setAggregatorInitialization(createInitializer(transformName, params, windowSize, sourceNames, calendarEvents, null))
                                .buildCommonRollingAggregatorInfo();
                        graph.add(params, info);
                        break;
                    }
                    // Text counting looks only at the current row, so the window is fixed at 1.
                    case TEXT_COUNT: {
                        int windowSize = 1;
                        // The comparison is exact and case-sensitive: only the method "CHAR"
                        // selects character counting, and any other method string counts
                        // otherwise.
                        boolean isCharCounter = transformJson.getMethod().equals("CHAR");
                        ExecutionParams params = Execution.TEXT_COUNT.asTextCountParams(targetFeatureName, isCharCounter);
                        AggregatorInfo info = new AggregatorInfo.Builder()
                                .setName(transformName)
                                .setSeriesIdFeature(seriesIdName)
                                .setWindowSize(windowSize)
                                .setDateFeature(dateColumn)
                                .setDateFormat(dateFormat)
                                .setTimeUnit(timeStep.getSecondItem())
                                .setCommonEvents(commonEvents)
                                .setAggregatorInitialization(createInitializer(transformName, params, windowSize, sourceNames, calendarEvents, null))
                                .buildCommonRollingAggregatorInfo();
                        graph.add(params, info);
                        break;
                    }
                    case CATEGORICAL_STATS: {
                        int windowSize = transformJson.getWindowSize();
                        Execution execution = Execution.valueOf(transformJson.getMethod());
                        // The scheme name defaults to "NONE" and is upper-cased before valueOf, so
                        // a lower-case name in the JSON still resolves.
                        CategoricalStatsExecutionParams.MostFrequentScheme mostFrequentScheme = CategoricalStatsExecutionParams.MostFrequentScheme.valueOf(transformJson.getArgumentAsString("most_frequent_scheme", "NONE").toUpperCase());
                        ExecutionParams params = new CategoricalStatsExecutionParams(targetFeatureName, execution, mostFrequentScheme);

                        AggregatorInfo info = new AggregatorInfo.Builder()
                                .setName(transformName)
                                .setSeriesIdFeature(seriesIdName)
                                .setWindowSize(windowSize)
                                .setDateFeature(dateColumn)
                                .setDateFormat(dateFormat)
                                .setTimeUnit(timeStep.getSecondItem())
                                .setCommonEvents(commonEvents)
                                .setAggregatorInitialization(createInitializer(transformName, params, windowSize, sourceNames, calendarEvents, null))
                                .buildCommonRollingAggregatorInfo();
                        graph.add(params, info);
                        break;
                    }
                    // All six event-calendar transforms share one factory call that differs only
                    // by transform type. Each reads its time unit from the JSON and uses the
                    // shared calendar events.
                    case DURATION_FROM_PREVIOUS_EVENT:
                    case DURATION_TO_NEXT_EVENT:
                    case NEXT_EVENT_TYPE:
                    case PREVIOUS_EVENT_TYPE:
                    case EVENT_TYPE:
                    case EVENT_FLAG:
                        DRTimeUnit timeUnit = DRTimeUnit.getEnum(transformJson.getArgumentAsString("time_unit"));
                        graph.add(featureFactory.getCalendarTransform(targetFeatureName, transformName, calendarEvents, timeUnit));
                        break;
                    // Same as the calendar transforms above, plus a required integer argument "N"
                    // passed to the factory.
                    case EVENT_TYPE_NDAYS_FROM_CURRENT_DATE: {
                        DRTimeUnit eventTimeUnit = DRTimeUnit.getEnum(transformJson.getArgumentAsString("time_unit"));
                        int numberOfDays = transformJson.getArgumentAsInt("N");
                        graph.add(featureFactory.getCalendarTransform(targetFeatureName, transformName, calendarEvents, eventTimeUnit, numberOfDays));
                        break;

                    }
                    // Cross-series aggregation marks the whole pipeline through hasCrossSeries. It
                    // uses a window of 0 and sets no series id on its AggregatorInfo.
                    case CROSS_SERIES:
                    {
                        hasCrossSeries = true;
                        int windowSize = 0;
                        boolean isComparedLabelPresent = transformJson.hasArgument("compared_label");
                        String comparedString = null;
                        if(isComparedLabelPresent)
                        {
                            comparedString = transformJson.getArgumentAsString("compared_label");
                        }
                        // The aggregation argument is upper-cased and must then name an Execution
                        // constant. A missing compared label stays null and is paired with a false
                        // presence flag.
                        ExecutionParams params = Execution.valueOf(transformJson.getArgumentAsString("aggregation").toUpperCase()).asFractionalComparedParams(targetFeatureName, isComparedLabelPresent, comparedString);
                        // The empty default tells createInitializer to build ungrouped
                        // cross-series stats.
                        String groupByColumn = transformJson.getArgumentAsString("group_by_column", "");
                        AggregatorInfo info = new AggregatorInfo.Builder()
                                .setName(transformName)
                                .setWindowSize(windowSize)
                                .setDateFeature(dateColumn)
                                .setDateFormat(dateFormat)
                                .setTimeUnit(timeStep.getSecondItem())
                                .setCommonEvents(commonEvents)
                                .setAggregatorInitialization(createInitializer(transformName, params, windowSize, sourceNames, calendarEvents, groupByColumn))
                                .buildCommonRollingAggregatorInfo();
                        graph.add(params, info);
                        break;
                    }
                    // Both inflated-value transforms take the set of inflated numbers from the
                    // JSON and differ only by the transform type passed to the factory.
                    case INFLATED_VALUES:
                    case MASK_INFLATED_VALUES:
                    {
                        graph.add(featureFactory.getInflatedValuesTransform(targetFeatureName, sourceNames, transformName, transformJson.getArgumentAsDoubleSet("inflated_values")));
                        break;
                    }
                    case DATE_DURATION:
                    {
                        DRTimeUnit dateUnit = DRTimeUnit.getEnum(transformJson.getArgumentAsString("time_unit"));
                        // Only the first parent is used; the pipeline's date column is always
                        // supplied as the second source, whatever other parents the JSON lists.
                        FeatureTransform durationFeature = featureFactory.getDateDurationTransform(targetFeatureName, dateUnit, new String[] {sourceNames[0], dateColumn});
                        graph.add(durationFeature);
                        break;
                    }
                    case HOUR_BASED_FEATURE:
                    {
                        // Any cycle other than "week", including the null default, yields the
                        // plain hour of day.
                        final String cycle = transformJson.getArgumentAsString("cycle", null); //hour, week
                        // The lambda is cast to the intersection type Function & Serializable so
                        // that the compiled lambda itself is serializable. It captures
                        // targetFeatureName and cycle.
                        FeatureTransform hour = featureFactory.getCustomTransform(targetFeatureName, (Function<FeatureSource, Feature> & Serializable) features -> {
                            // A missing date produces a MissingFeature under the target name
                            // instead of failing the cast below.
                            if(features.get(0).isMissingValue())
                            {
                                return new MissingFeature(targetFeatureName);
                            }
                            DateFeature date = (DateFeature)features.get(0);
                            int value = date.getHourOfDay();
                            if("week".equals(cycle))
                            {
                                // In week mode each day adds 24, so an hour of 5 on day-of-week 2
                                // gives 5 + 2 * 24 = 53. The result is emitted as a string, so it
                                // acts as a category rather than a number.
                                value += date.getDayOfWeek()*24;
                            }
                            return new StringFeature(targetFeatureName, Integer.toString(value));
                        }, sourceNames);
                        graph.add(hour);
                        break;
                    }
                    // The message names the transform's target feature rather than its type, so
                    // the failing JSON entry can be found by name.
                    default:
                        throw new UnsupportedOperationException("Unknown transform [" + targetFeatureName + "].");
                }
            }

            // Output metadata takes the header names gathered above. readParameters then consumes
            // the rest of the record, so it must remain the last read from the stream.
            DataStructureMetaInfo outputInfo = new DataStructureMetaInfo();
            outputInfo.seriesIdName = seriesIdName;
            outputInfo.targetName = targetName;
            outputInfo.timestampName = dateColumn;
            outputInfo.targetScaleFeature = targetScaleFeature;
            outputInfo.readParameters(dis);

            // Built from fdw rather than effectiveFdw. The end-of-month set and the cross-series
            // flag collected in the loop are handed over here.
            return new Pipeline(fdw, timeStep, graph, outputInfo, endOfMonthFeatures, hasCrossSeries);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a factory, not a stats object. Each call to the returned lambda builds fresh stats
     * for the first parent only, so parents must have at least one entry, or the failure appears
     * only when the factory is later invoked. windowSize is used only by SortedNumericStats,
     * calendarEvents only by NaivePrediction and groupByFeatureName only for CROSS_SERIES.
     */
    private static StatsFactory createInitializer(FeatureTransformType featureTransformType,
                                                  ExecutionParams params, int windowSize, String[] parents, CalendarEvents calendarEvents, String groupByFeatureName)
    {
        switch (featureTransformType)
        {
            case NUMERIC_STATS:
            case AGGREGATED_BASELINE:
            case DATA_QUALITY_AFFECTED:
            case TARGET_TREND:
                // Order-based executions (min, max and their second variants, median) get
                // SortedNumericStats bounded by the window. LAG gets MixedStats, and every other
                // execution gets plain NumericStats.
                switch (params.getExecution())
                {
                    case MIN:
                    case MIN2:
                    case MAX:
                    case MAX2:
                    case MEDIAN:
                        return () -> new SortedNumericStats(parents[0], windowSize);
                    case LAG:
                        return () -> new MixedStats(parents[0]);
                    default:
                        return () -> new NumericStats(parents[0]);
                }
            // Lag extraction and binary means always use MixedStats, whatever execution their
            // params carry.
            case KTH_LAG_EXTRACTOR:
            case BINARY_MEAN:
                return () -> new MixedStats(parents[0]);
            // Both naive kinds share the calendar events so their stats can consult them.
            case SIMPLE_NAIVE:
            case SEASONAL_NAIVE_ITERATIVE_MERGE:
                return () -> new NaivePrediction(parents[0], calendarEvents);
            case TRANSFORM:
                return () -> new TransformRollingFeature(parents[0]);
            case TEXT_COUNT:
            case CATEGORICAL_STATS:
                return () -> new CategoricalStats(parents[0]);
            case CROSS_SERIES:
                // A null or empty grouping column yields ungrouped stats; a non-empty name groups
                // the cross-series aggregation by that feature.
                if (null != groupByFeatureName && !groupByFeatureName.isEmpty())
                {
                    return () -> new CrossSeriesStats(parents[0], groupByFeatureName);
                }
                else
                {
                    return () -> new CrossSeriesStats(parents[0]);
                }
            // Each rolling case in initializeFromBinary maps to a branch above, so this error
            // fires only for transform types passed from elsewhere.
            default:
                throw new UnsupportedOperationException(String.format("The requested stats for transformation %s is not supported yet", featureTransformType));
        }
    }

}
