/*
 * Builds a scoring facade from a configuration and chooses between three shapes. The plain facade
 * makes one TaskFactory per lid, adds every configured vertex chain to a pipeline builder and
 * keeps a default pipeline for stream input/output helpers and single-thread scoring. create
 * returns a router for COMBINED aggregation, which splits rows by segment and sends each group to
 * its own facade, or a decorator for FD_SPLITS aggregation, which asks every sub-model facade in
 * turn and concatenates the score lists. Both subclasses use the config-only constructor, so they
 * hold no blueprint or default pipeline of their own and rely on their overrides.
 */
package com.dorralin.general;

import com.dorralin.common.dr61b98f49888fc5af78e8597e.Constants;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.DRDataInputStream;
import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.Row;
import com.dorralin.prediction.Score;
import com.dorralin.prediction.TimeSeriesOptions;
import com.dorralin.prediction.TimeSeriesScore;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class BluePrintFacade <InputT, OutputT> implements Serializable {

    /**
     * A chain can be a blender only when it has one vertex, is the last chain and at least 3
     * chains exist in total.
     */
    private final static int MIN_BPS_COUNT_FOR_BLENDER = 3;

    protected final ConfigReader configReader;
    private final BluePrint<InputT, OutputT> bluePrint;
    private final VerticesPipeLine<InputT, OutputT> defaultVerticesPipeLine;

    /**
     * Used only in BluePrintFacadeRouter and BluePrintFacadeDecorator
     * @param configReader
     */
    public BluePrintFacade(ConfigReader configReader) {
        this.configReader = configReader;
        // Both stay null here; scoring then runs through the subclass score override.
        this.bluePrint = null;
        this.defaultVerticesPipeLine = null;
    }

    public BluePrintFacade(String config, boolean doConcurrently) throws IOException {
        this (new ConfigReader(config), doConcurrently);
    }

    @SuppressWarnings("unchecked")
    public BluePrintFacade(ConfigReader configReader, boolean doConcurrently) throws IOException {
        this.configReader = configReader;
        List<String> lidList = configReader.getConfigModel().lid;
        // Factory i is bound to lid i, so the lid list order fixes which resources each factory
        // reads.
        TaskFactory[] vertexFactories = new TaskFactory[lidList.size()];
        String subModelPath = null;

        // BluePrint with FD range reads its resources from a per-range sub-model path
        if (configReader.getConfigBluePrint().getFdRange() != null) {
            List<Integer> fdRange = configReader.getConfigBluePrint().getFdRange();
            // For example an FD range of [1, 7] gives the sub-model path "FD1_7"; without a range
            // the path stays null.
            subModelPath = String.format("FD%s_%s", fdRange.get(0), fdRange.get(1));
        }

        for (int i = 0; i < vertexFactories.length; i++) {
            final TaskFactory.ResourcePathStrategy resourcePathStrategy =  new TaskFactory.ResourcePathByString(lidList.get(i), subModelPath);
            vertexFactories[i] = new TaskFactory(resourcePathStrategy);
        }


        WrappedVerticesPipeLineBuilder<InputT, OutputT> wrappedVerticesPipeLineBuilder = new WrappedVerticesPipeLineBuilder<>(vertexFactories,
                configReader.getConfigModel(),
                configReader.getConfigColumnIndexes());
        ConfigReader.ConfigBluePrint configBluePrint = configReader.getConfigBluePrint();

        int bpsCount = configBluePrint.blueprints.size();
        // modelIndex identifies the chain that each of its vertices is added under.
        for (int modelIndex = 0; modelIndex < bpsCount; modelIndex++) {
            List<ConfigReader.ConfigVertex> configVertexList = configBluePrint.blueprints.get(modelIndex);

            final int bpLen = configVertexList.size();
            final boolean isLast = (modelIndex+1) == bpsCount;

            // With 3 chains whose last holds one vertex this is true for that last chain only;
            // with 2 chains it is false for all.
            final boolean canBeBlender = bpLen == 1 && isLast && bpsCount >= MIN_BPS_COUNT_FOR_BLENDER;
            for (ConfigReader.ConfigVertex configVertex: configVertexList)
                wrappedVerticesPipeLineBuilder.addVertex(modelIndex, configVertex, canBeBlender, configBluePrint);

            // Called once after all vertices of a chain are added, before the next chain begins.
            wrappedVerticesPipeLineBuilder.resetChainCounter();
        }
        this.bluePrint = wrappedVerticesPipeLineBuilder.build(configReader, doConcurrently);
        // Built once and reused by the stream helpers, predictor lookups and scoreNotThreadSafe.
        this.defaultVerticesPipeLine = createVerticesPipeLine();
    }

    public static <InputT, OutputT> BluePrintFacade<InputT, OutputT> create(String configPath, boolean doConcurrently) throws IOException {
        ConfigReader configReader = new ConfigReader(configPath);

        // A nested config may itself be COMBINED or FD_SPLITS, since the router builds its
        // segments through this method.
        if (configReader.getConfigModel().modelAggregationType == Constants.ModelAggregationType.COMBINED)
            return new BluePrintFacadeRouter<>(configReader, doConcurrently);
        else if(configReader.getConfigModel().modelAggregationType == Constants.ModelAggregationType.FD_SPLITS)
            return new BluePrintFacadeDecorator<>(configReader, doConcurrently);
        else
            return new BluePrintFacade<>(configReader, doConcurrently);
    }


    public InputT[] createInputs(int size) {
        // Delegates array creation to the input of the first input vertex in the default pipeline.
        return defaultVerticesPipeLine.inputs.getFirst().getVertexDataContainer().getInput().createInputs(size);
    }

    public OutputT[] createOutput(int size) {
        return defaultVerticesPipeLine.output.createOutputs(size);
    }

    public VerticesPipeLine<InputT, OutputT> createVerticesPipeLine() {
        return bluePrint.getPipeLineBuilder().build();
    }

    /**
     * Thread-safe score function.
     *
     * NOTE: A new instance of the VerticesPipeLine is needed for every thread that executes score routines!
     */
    public OutputT score(InputT input) {
        // Each call builds its own pipeline inside BluePrint.score, which is what allows
        // concurrent calls.
        return bluePrint.score(input);
    }

    public void setTsOptions(TimeSeriesOptions tsOptions) {
        configReader.getConfigBluePrint().getValidationInputParams().setTsOptions(tsOptions);
    }

    public Score<Double> scoreRegressionWithExplanations(InputT input, ExplanationParams params) {
        return bluePrint.scoreRegressionWithExplanations(input, params);
    }

    public Score<Map<String, Double>> scoreClassificationWithExplanations(InputT input, ExplanationParams params) {
        return bluePrint.scoreClassificationWithExplanations(input, params);
    }


    /**
     * Thread-safe score function.
     * <p>
     * NOTE: A new instance of the VerticesPipeLine is needed for every thread that executes score routines!
     */
    public OutputT score(InputT input, VerticesPipeLine<InputT, OutputT> verticesPipeLine) {
        return bluePrint.score(input, verticesPipeLine, null);
    }

    /**
     * Scores using the default VerticesPipeLine, so no VerticesPipeLine has to be created.
     * Not thread-safe.
     */
    public OutputT scoreNotThreadSafe(InputT input)  {
        // With no default pipeline (the config-only constructor) this falls back to score(input),
        // which the subclasses override.
        if (defaultVerticesPipeLine == null) return score(input);
        // Clearing the result map drops the previous call's vertex results before the shared
        // pipeline is reused.
        defaultVerticesPipeLine.allResult.clear();
        return bluePrint.score(input, defaultVerticesPipeLine, null);
    }

    public InputT readInputFromStream(DRDataInputStream dis) throws IOException {
        return defaultVerticesPipeLine.input.readFromStream(dis);
    }

    public void writeToStream(OutputT score, DataOutputStream dos) throws IOException {
        defaultVerticesPipeLine.output.writeToStream(dos, score);
    }

    public void checkEquality(OutputT a, OutputT b) {
        defaultVerticesPipeLine.output.checkEquality(a, b);
    }

    public ConfigReader getConfigReader() {
        return configReader;
    }

    public BluePrint<InputT, OutputT> getBluePrint() {
        return bluePrint;
    }

    public String[] getStringPredictors() { return defaultVerticesPipeLine.input.getStringPredictors(); }

    public String[] getDoublePredictors() {
        return defaultVerticesPipeLine.input.getDoublePredictors();
    }

    public Model<InputT, OutputT> getModel() {
        return new Model<InputT, OutputT>() {

            // Created once per Model, so repeated calls on one Model reuse one pipeline; it is
            // null when the facade has no blueprint.
            private final VerticesPipeLine<InputT, OutputT> pipeLine = bluePrint == null ? null : createVerticesPipeLine();

            @Override
            public OutputT score(InputT row) {
                // When there is no pipeline, the call goes through the facade's score(row), which
                // is virtual and so reaches a router or decorator override.
                return pipeLine == null ? BluePrintFacade.this.score(row) : BluePrintFacade.this.score(row, pipeLine);
            }

            @Override
            public BluePrintFacade<InputT, OutputT> getBluePrintFacade() {
                return BluePrintFacade.this;
            }
        };
    }

    /**
     * Facade combining the scores of sub-models split by forecast distance
     */
    public static class BluePrintFacadeDecorator<InputT, OutputT> extends BluePrintFacade<InputT, OutputT> {

        /**
         * Holds sub-model facades in the order their config paths are listed.
         */
        private final List<BluePrintFacade<InputT, OutputT>> blueprints;

        public BluePrintFacadeDecorator(ConfigReader configReader, boolean doConcurrently) throws IOException {
            super(configReader);
            this.blueprints = new ArrayList<>(configReader.getConfigBluePrint().getSubmodelsConfigs().size());
            for (String configPath : configReader.getConfigBluePrint().getSubmodelsConfigs())
                this.blueprints.add(new BluePrintFacade<>(new ConfigReader(configPath), doConcurrently));
        }

        @Override
        public OutputT score(InputT input) {
            ArrayList<TimeSeriesScore<Double>> result = new ArrayList<>();
            for (BluePrintFacade<InputT, OutputT> bp: blueprints)
                result.addAll((ArrayList<TimeSeriesScore<Double>>) bp.score(input));

            return (OutputT)result;
        }

        @Override
        public ConfigReader getConfigReader() {
            // Delegates to the first sub-model; with no sub-models get(0) throws
            // IndexOutOfBoundsException.
            return blueprints.get(0).getConfigReader();
        }

        @Override
        public BluePrint<InputT, OutputT> getBluePrint() {
            return blueprints.get(0).getBluePrint();
        }

        @Override
        public String[] getStringPredictors() {
            return blueprints.get(0).defaultVerticesPipeLine.input.getStringPredictors();
        }

        @Override
        public String[] getDoublePredictors() {
            return blueprints.get(0).defaultVerticesPipeLine.input.getDoublePredictors();
        }

        @Override
        public void setTsOptions(TimeSeriesOptions tsOptions) {
            // Options are pushed to every sub-model so they all score with the same settings.
            for (BluePrintFacade<InputT, OutputT> bp: blueprints)
                bp.setTsOptions(tsOptions);
        }
    }

    /**
     * Facade routing rows to per-segment models
     */
    public static class BluePrintFacadeRouter<InputT, OutputT> extends BluePrintFacade<InputT, OutputT> {

        /**
         * Maps a segment id to the facade that scores that segment's rows.
         */
        private final Map<String, BluePrintFacade<InputT, OutputT>> segmentIdToBluePrintFacade = new HashMap<>();

        public BluePrintFacadeRouter(ConfigReader configReader, boolean doConcurrently) throws IOException {
            super(configReader);
            Map<String, String> segmentToProjectMapping = configReader.getConfigBluePrint().segmentToProjectMapping;
            for (String configPath : configReader.getConfigBluePrint().getSubmodelsConfigs()) {
                // Built through create, so a segment's config may itself be a decorator or another
                // router.
                BluePrintFacade<InputT, OutputT> segmentFacade = BluePrintFacade.create(configPath, doConcurrently);
                // The segment id is looked up from the sub-model's pid; two sub-models mapped to
                // one id leave only the later facade.
                String segmentId = segmentToProjectMapping.get(segmentFacade.getConfigReader().getConfigBluePrint().pid);
                segmentIdToBluePrintFacade.put(segmentId, segmentFacade);
            }
        }

        @Override
        public OutputT score(InputT input) {
            List<Row> rows = (List<Row>) input;
            // The segment is the last value in each row's string array; rows ending in "A", "B",
            // "A" form group A with 2 rows and group B with 1.
            Map<String, List<Row>> dataGroupedBySegment = rows.stream().collect(Collectors.groupingBy(row -> (String) row.s[row.s.length - 1]));
            // A single unknown segment rejects the whole input before any segment is scored.
            if (!segmentIdToBluePrintFacade.keySet().containsAll(dataGroupedBySegment.keySet()))
                throw new IllegalStateException("Dataset contains unsupported segments");

            ArrayList<TimeSeriesScore<Double>> result = new ArrayList<>();
            // Scores are appended group by group, so they come out grouped by segment rather than
            // in input row order.
            for (Map.Entry<String, List<Row>> segmentToData : dataGroupedBySegment.entrySet()) {
                BluePrintFacade<InputT, OutputT> bluePrintFacade = segmentIdToBluePrintFacade.get(segmentToData.getKey());
                result.addAll((Collection<TimeSeriesScore<Double>>) bluePrintFacade.score((InputT) segmentToData.getValue()));
            }

            return (OutputT)result;
        }

        @Override
        public void setTsOptions(TimeSeriesOptions tsOptions) {
            for (BluePrintFacade<InputT, OutputT> bp: segmentIdToBluePrintFacade.values())
                bp.setTsOptions(tsOptions);
        }

        @Override
        public String[] getStringPredictors() {
            // Merges every segment's string predictors, adds the segment column and removes
            // duplicates, keeping each name's first occurrence.
            Stream<String> segmentStringPredictors = segmentIdToBluePrintFacade.values().stream()
                    .map(BluePrintFacade::getStringPredictors)
                    .flatMap(Stream::of);
            return Stream.concat(segmentStringPredictors, Stream.of(configReader.getConfigBluePrint().segmentColumn))
                    .distinct().toArray(String[]::new);
        }

        @Override
        public String[] getDoublePredictors() {
            // The union of all segments' double predictors, with duplicates removed.
            return segmentIdToBluePrintFacade.values().stream()
                    .map(BluePrintFacade::getDoublePredictors)
                    .flatMap(Stream::of)
                    .distinct()
                    .toArray(String[]::new);
        }
    }
}
