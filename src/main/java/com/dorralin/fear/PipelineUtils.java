/*
 * Rebuilds a feature pipeline from a binary stream whose fields must be read in one fixed order.
 * The method registers the target and, for multiseries data, the series id as graph nodes, then
 * the raw input features, then the common-event groups, then the derived transforms with their
 * parent names, and last the output layout with the naive-field map. Each branch must read exactly
 * the fields written for its type, or every later read shifts. Rolling-window transforms share the
 * date column, series id, common events and the unit of the time step through
 * RollingAggregatorInfo.
 */
package com.dorralin.fear;

import com.dorralin.common.DRDataInputStream;
import com.dorralin.common.time.CommonEvent;
import com.dorralin.common.time.DRTimeUnit;
import com.dorralin.common.tuple.Tuple;
import com.dorralin.fear.feature.DataStructureMetaInfo;
import com.dorralin.fear.feature.Feature;
import com.dorralin.fear.feature.FeatureFactory;
import com.dorralin.fear.feature.NumericFeature;
import com.dorralin.fear.rolling.AggregatorInfo;
import com.dorralin.fear.rolling.Execution;
import com.dorralin.fear.rolling.ExecutionParams;
import com.dorralin.fear.rolling.RollingAggregatorInfo;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class PipelineUtils {
    /**
     * dateFormat is not read from the stream and only reaches the rolling aggregators. Of timeStep
     * only the unit is used here. fdw gives the window size, second minus first, for SIMPLE_NAIVE,
     * TARGET_TREND and TRANSFORM. Both fdw and timeStep are also passed on to the Pipeline.
     */
    public static Pipeline initializeFromBinary(DRDataInputStream dis,
                                                String dateFormat,
                                                Tuple<Integer, Integer> fdw,
                                                Tuple<Integer, DRTimeUnit> timeStep) {
        try {
            FeatureFactory featureFactory = new FeatureFactory();
            FeatureExecutionGraph graph = new FeatureExecutionGraph();
            // The target name and the date column are always the first two strings, and the target
            // becomes a numeric target node.
            String targetName = dis.readString();
            String dateColumn = dis.readString();
            graph.add(targetName, featureFactory.getNumericTargetInitialization(targetName));
            // For single-series streams seriesIdName stays null, and that null is passed into
            // every RollingAggregatorInfo and into the output info.
            boolean isMultiseries = dis.readBoolean();
            String seriesIdName = null;
            if (isMultiseries) {
                seriesIdName = dis.readString();
                graph.add(seriesIdName, featureFactory.getSeriesIdInitialization(seriesIdName));
            }
            int rawFeatures = dis.readInt();
            for (int i = 0; i < rawFeatures; i++) {
                String name = dis.readString();
                int index = dis.readInt();
                // The type string must match a Feature.Type constant name exactly, because valueOf
                // throws IllegalArgumentException otherwise, and the IOException handler below
                // does not catch that. Only DATE and CURRENCY carry an extra string after the
                // type.
                Feature.Type type = Feature.Type.valueOf(dis.readString());
                switch (type) {
                    case LENGTH:
                        graph.add(name, featureFactory.getLengthFeatureInitialization(name, index));
                        break;
                    case PERCENTAGE:
                        graph.add(name, featureFactory.getPercentageFeatureInitialization(name, index));
                        break;
                    case DATE:
                        String format = dis.readString();
                        graph.add(name, featureFactory.getDateFeatureInitialization(name, index, format));
                        break;
                    case CURRENCY:
                        String currency = dis.readString();
                        graph.add(name, featureFactory.getCurrencyFeatureInitialization(name, index, currency));
                        break;
                    case NUMERIC:
                        graph.add(name, featureFactory.getNumericFeatureInitialization(name, index));
                        break;
                    case STRING:
                        graph.add(name, featureFactory.getStringFeatureInitialization(name, index));
                        break;
                    default:
                        throw new UnsupportedOperationException("Unknown type [" + type + "].");
                }
            }

            int commonEventsGroupsCount = dis.readInt();
            Map<String, List<CommonEvent>> commonEvents = new HashMap<>();
            for (int i = 0; i < commonEventsGroupsCount; i++) {
                String groupName = dis.readString();
                int commonEventsCount = dis.readInt();
                List<CommonEvent> events = new ArrayList<>(commonEventsCount);
                for (int j = 0; j < commonEventsCount; j++) {
                    // Java evaluates arguments left to right, so the three ints go to the
                    // constructor parameters in stream order.
                    events.add(new CommonEvent(dis.readInt(), dis.readInt(), dis.readInt()));
                }
                // A repeated group name replaces the earlier list. The one map is shared by every
                // rolling aggregator built below.
                commonEvents.put(groupName, events);
            }

            int transformsCount = dis.readInt();
            for (int i = 0; i < transformsCount; i++) {
                String name = dis.readString();
                // For every transform the parent list comes before any type-specific payload, so
                // each case below reads its payload only after the parents.
                FeatureTransformType transformName = FeatureTransformType.getEnum(dis.readString());
                int parentsCount = dis.readInt();
                String[] parents = new String[parentsCount];
                for (int j = 0; j < parentsCount; j++) {
                    parents[j] = dis.readString();
                }
                switch (transformName) {
                    case DATE_DERIVED_NUMERIC:
                        // The payload is a char followed by a long that is reinterpreted as double
                        // bits. Left-to-right argument evaluation keeps readChar ahead of
                        // readLong, and DATE_DERIVED_STRING uses the same layout.
                        graph.add(name, parents, featureFactory.getDateToDoubleTransform(name, dis.readChar(), Double.longBitsToDouble(dis.readLong())));
                        break;
                    case DATE_DERIVED_STRING:
                        graph.add(name, parents, featureFactory.getDateToStringTransform(name, dis.readChar(), Double.longBitsToDouble(dis.readLong())));
                        break;
                    case NUMERIC_TO_NUMERIC:
                        graph.add(name, parents, featureFactory.getNumericToNumericTransform(name));
                        break;
                    case NUMERIC_TO_STRING:
                        graph.add(name, parents, featureFactory.getDoubleToStringTransform(name));
                        break;
                    case INT_TO_STRING:
                        graph.add(name, parents, featureFactory.getIntToStringTransform(name));
                        break;
                    case STRING_TO_NUMERIC:
                        // The single double parameter is stored as raw long bits.
                        graph.add(name, parents, featureFactory.getStringToNumericTransform(name, Double.longBitsToDouble(dis.readLong())));
                        break;
                    case STRING_TO_INT_TO_STRING:
                        graph.add(name, parents, featureFactory.getStringToIntToStringTransform(name));
                        break;
                    case STRING_TO_STRING:
                        graph.add(name, parents, featureFactory.getStringToStringTransform(name));
                        break;
                    case UDT:
                        // The stream holds a pair count, then each pair as key then value, then
                        // one more string passed to getUserTransform. A repeated key keeps the
                        // last value.
                        int count = dis.readInt();
                        Map<String, String> varNamesMapping = new HashMap<>();
                        for (int index = 0; index < count; index++) {
                            varNamesMapping.put(dis.readString(), dis.readString());
                        }
                        graph.add(name, parents, featureFactory.getUserTransform(name, dis.readString(), varNamesMapping));
                        break;
                    case DATE_DURATION:
                        graph.add(name, parents, featureFactory.getDateDurationTransform(name));
                        break;
                    case INTERACTION:
                        graph.add(name, parents, featureFactory.getInteractionTransform(name, dis.readString()));
                        break;
                    case TEXT_SIMILARITY:
                        graph.add(name, parents, featureFactory.getTextSimilarity(name));
                        break;
                    case NUMERIC_STATS:
                        // Variables declared in this case are in scope for the rest of the switch,
                        // so the later rolling cases reuse them and must assign them before use.
                        int size;
                        ExecutionParams params;
                        String season;
                        boolean excludeUncommonEvents;
                        size = dis.readInt();
                        // The Execution constant name is read first and the boolean for asParams
                        // second.
                        params = Execution.valueOf(dis.readString()).asParams(dis.readBoolean());
                        season = dis.readString();
                        excludeUncommonEvents = dis.readBoolean();
                        // Rolling transforms pass their parents inside the aggregator info instead
                        // of directly to graph.add. The last flag stays false for every case
                        // except SIMPLE_NAIVE.
                        AggregatorInfo info = new RollingAggregatorInfo(transformName, parents, isMultiseries, seriesIdName, size, dateColumn, dateFormat, timeStep.getSecondItem(),
                                season, commonEvents, excludeUncommonEvents, false);
                        graph.add(name, info, featureFactory.getNumericRollingBasedFeature(name, params));
                        break;
                    // No payload follows, so nothing else is read for this type.
                    case PASS_THROUGH:
                        // pass-through features are not added to the graph
                        break;
                    case DIFFERENCE:
                        // No payload is read here. The value is the first parent minus the second,
                        // so parents 10 and 4 give 6, and at least two parents are needed. The
                        // intersection cast makes the lambda Serializable.
                        graph.add(name, parents, (Function<Feature[], Feature> & Serializable) features -> new NumericFeature(name, features[0].getDoubleValue() - features[1].getDoubleValue()));
                        break;
                    case KTH_LAG_EXTRACTOR:
                        // The window size comes before k, and k becomes the lag passed to
                        // asParams.
                        int windowSize = dis.readInt();
                        int k = dis.readInt();
                        season = dis.readString();
                        excludeUncommonEvents = dis.readBoolean();
                        params = Execution.LAG.asParams(k);
                        info = new RollingAggregatorInfo(transformName, parents, isMultiseries, seriesIdName, windowSize, dateColumn, dateFormat, timeStep.getSecondItem(),
                                season, commonEvents, excludeUncommonEvents, false);
                        graph.add(name, info, featureFactory.getNumericRollingBasedFeature(name, params));
                        break;
                    case AGGREGATED_BASELINE:
                        windowSize = dis.readInt();
                        params = Execution.valueOf(dis.readString()).asParams(dis.readBoolean());
                        season = dis.readString();
                        excludeUncommonEvents = dis.readBoolean();
                        info = new RollingAggregatorInfo(transformName, parents, isMultiseries, seriesIdName, windowSize, dateColumn, dateFormat, timeStep.getSecondItem(),
                                season, commonEvents, excludeUncommonEvents, false);
                        graph.add(name, info, featureFactory.getNumericRollingBasedFeature(name, params));
                        break;
                    case SIMPLE_NAIVE:
                        // SIMPLE_NAIVE reads only this flag, which becomes the final constructor
                        // argument, while excludeUncommonEvents is passed as false and the season
                        // as empty.
                        boolean removeUncommonEvents = dis.readBoolean();
                        // With fdw (1, 7) the window size is 7 - 1 = 6.
                        windowSize = fdw.getSecondItem() - fdw.getFirstItem();
                        params = Execution.LAG.asParams(1);
                        info = new RollingAggregatorInfo(transformName, parents, isMultiseries, seriesIdName, windowSize, dateColumn, dateFormat, timeStep.getSecondItem(),
                                "", commonEvents, false, removeUncommonEvents);
                        graph.add(name, info, featureFactory.getNumericRollingBasedFeature(name, params));
                        break;
                    case TARGET_TREND:
                        // The Execution name is read before the season, and asParams takes no
                        // argument here.
                        params = Execution.valueOf(dis.readString()).asParams();
                        windowSize = fdw.getSecondItem() - fdw.getFirstItem();
                        season = dis.readString();
                        excludeUncommonEvents = dis.readBoolean();
                        info = new RollingAggregatorInfo(transformName, parents, isMultiseries, seriesIdName, windowSize, dateColumn, dateFormat, timeStep.getSecondItem(),
                                season, commonEvents, excludeUncommonEvents, false);
                        graph.add(name, info, featureFactory.getNumericRollingBasedFeature(name, params));
                        break;
                    case BINARY_MEAN:
                        // The execution is fixed to MEAN, so only window size, season and the
                        // exclusion flag are read.
                        windowSize = dis.readInt();
                        season = dis.readString();
                        excludeUncommonEvents = dis.readBoolean();
                        params = Execution.MEAN.asParams();
                        info = new RollingAggregatorInfo(transformName, parents, isMultiseries, seriesIdName, windowSize, dateColumn, dateFormat, timeStep.getSecondItem(),
                                season, commonEvents, excludeUncommonEvents, false);
                        graph.add(name, info, featureFactory.getNumericRollingBasedFeature(name, params));
                        break;
                    case TRANSFORM:
                        // Only the Execution name is read. The season is empty and both flags are
                        // false.
                        params = Execution.valueOf(dis.readString()).asParams();
                        windowSize = fdw.getSecondItem() - fdw.getFirstItem();
                        info = new RollingAggregatorInfo(transformName, parents, isMultiseries, seriesIdName, windowSize, dateColumn, dateFormat, timeStep.getSecondItem(),
                                "", commonEvents, false, false);
                        graph.add(name, info, featureFactory.getNumericRollingBasedFeature(name, params));
                        break;
                    default:
                        // The message carries the feature name, not the transform type.
                        throw new UnsupportedOperationException("Unknown transform [" + name + "].");
                }
            }
            // The output layout is read only after all the transforms.
            DataStructureMetaInfo outputInfo = new DataStructureMetaInfo();
            outputInfo.seriesIdName = seriesIdName;
            outputInfo.targetName = targetName;
            outputInfo.timestampName = dateColumn;
            int numericCount = dis.readInt();
            outputInfo.doubleFeatureNames = new String[numericCount];
            for (int i = 0; i < numericCount; i++) {
                outputInfo.doubleFeatureNames[i] = dis.readString();
            }
            int stringCount = dis.readInt();
            outputInfo.stringFeatureNames = new String[stringCount];
            for (int i = 0; i < stringCount; i++) {
                outputInfo.stringFeatureNames[i] = dis.readString();
            }

            int naiveCount = dis.readInt();
            // Naive fields are read as key then value pairs, and a repeated key keeps the last
            // value.
            outputInfo.naiveFields = new HashMap<>();
            for (int i = 0; i < naiveCount; i++) {
                outputInfo.naiveFields.put(dis.readString(), dis.readString());
            }
            return new Pipeline(fdw, timeStep, graph, outputInfo);
        } catch (IOException e) {
            // Any IOException from the stream, such as one from a truncated input, is rethrown
            // unchecked, so no partial pipeline is returned.
            throw new RuntimeException(e);
        }
    }
}
