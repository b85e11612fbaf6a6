/*
 * Runs a scoring graph, optionally in parallel, and builds explanation scores on top of it. A
 * VerticesPipeLine holds the input vertices, ordered stages of vertices, a result map and the
 * output; score pushes the input into every input vertex, runs the stages in order and reads the
 * final result. The explanation methods score once for the baseline, then score again with one
 * feature at a time overridden, and hand the baseline and the altered scores to
 * ExplanationUtilWraper. Every scoring pass uses a freshly built pipeline so no result map is
 * carried over between passes.
 */
package com.dorralin.general;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.tuple.Tuple;
import com.dorralin.prediction.Explanation;
import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.Score;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;

public class BluePrint<InputT, OutputT> implements Serializable {

    private final ConfigReader config;
    private final boolean doConcurrently;
    /**
     * Static, so one cached thread pool serves every BluePrint instance in the process.
     */
    private static final ExecutorService executorService = Executors.newCachedThreadPool();
    private final VerticesPipeLine.Builder<InputT, OutputT> pipeLineBuilder;

    BluePrint(ConfigReader config, boolean doConcurrently, VerticesPipeLine.Builder<InputT, OutputT> pipeLineBuilder) {
        this.config = config;
        this.doConcurrently = doConcurrently;
        this.pipeLineBuilder = pipeLineBuilder;
    }

    BluePrint(boolean doConcurrently, VerticesPipeLine.Builder<InputT, OutputT> pipeLineBuilder) {
        this(null, doConcurrently, pipeLineBuilder);
    }

    @SuppressWarnings("unchecked")
    public OutputT score(InputT input) {
        // Builds a new pipeline on each call, so concurrent callers never share vertex state or
        // results.
        return score(input, pipeLineBuilder.build(), null);
    }

    @SuppressWarnings("unchecked")
    public OutputT score(InputT input, VerticesPipeLine<InputT, OutputT> verticesPipeLine, Map<String, Object> overrideDpFeatures) {
        for (Vertex<InputT, OutputT> vertex : verticesPipeLine.inputs) {
            // The override map, null for plain scoring, is passed to every input vertex together
            // with the input.
            vertex.getVertexDataContainer().getInput().set(input, overrideDpFeatures);
        }

        try {
            // Each inner list is one stage; a stage finishes completely before the next one
            // starts, whether or not it runs in parallel.
            for (List<Vertex<InputT, OutputT>> vertices : verticesPipeLine.verticesPipeLineList) {
                if (doConcurrently && vertices.size() > 1) {
                    // invokeAll blocks until every vertex of the stage has finished; get() then
                    // rethrows a vertex failure as an ExecutionException.
                    List<Future<VertexDataContainer<InputT, OutputT>>> futures = executorService.invokeAll(vertices);
                    for (Future<VertexDataContainer<InputT, OutputT>> future : futures) {
                        VertexDataContainer<InputT, OutputT> vertexDataContainer = future.get();
                        // Results are keyed by vertex name, so two vertices with the same name
                        // would leave only the later result.
                        verticesPipeLine.allResult.put(vertexDataContainer.getVertexName(), vertexDataContainer);
                    }
                } else {
                    for (Callable<VertexDataContainer<InputT, OutputT>> resultCallable : vertices) {
                        VertexDataContainer<InputT, OutputT> vertexDataContainer = resultCallable.call();
                        verticesPipeLine.allResult.put(vertexDataContainer.getVertexName(), vertexDataContainer);
                    }
                }
            }
            return verticesPipeLine.output.getResult();
        } catch (Exception e) {
            // Any checked or unchecked failure from a vertex is rethrown wrapped in a
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("all")
    public Score<Double> scoreRegressionWithExplanations(InputT input, ExplanationParams explanationParams) {
        VerticesPipeLine<InputT, OutputT> verticesPipeLine = pipeLineBuilder.build();
        // The cast unboxes the output as a Double, so this path only fits pipelines whose output
        // is a single regression value.
        double score = (double) score(input, verticesPipeLine, null);
        List<Explanation> explanations = scoreWithExplanations(input, false, o -> (double) o, explanationParams);
        return ExplanationUtilWraper.initializeRegressionScore(score, explanations);
    }

    public Score<Map<String, Double>> scoreClassificationWithExplanations(InputT input, ExplanationParams explanationParams) {
        // Reads the class labels from config, so this needs an instance built with a ConfigReader;
        // exactly two labels take the binary path.
        if (config.getConfigModel().classLabels.size() == 2)
            return scoreBinaryWithExplanations(input, explanationParams);
        return scoreMulticlassWithExplanations(input, explanationParams);
    }

    @SuppressWarnings("all")
    private Score<Map<String, Double>> scoreBinaryWithExplanations(InputT input, ExplanationParams explanationParams) {
        VerticesPipeLine<InputT, OutputT> verticesPipeLine = pipeLineBuilder.build();
        Map<String, Double> score = (Map<String, Double>) score(input, verticesPipeLine, null);
        List<Explanation> explanations = scoreWithExplanations(input, true,
                o -> ((Map<String, Double>) o).get(config.getConfigModel().classLabels.get(0)), explanationParams);
        return ExplanationUtilWraper.initializeClassificationScore(score, explanations);
    }

    @SuppressWarnings("unchecked")
    private Score<Map<String, Double>> scoreMulticlassWithExplanations(InputT input, ExplanationParams explanationParams) {
        throw new UnsupportedOperationException("Multiclass prediction explanations are not supported.");
    }

    private List<Explanation> scoreWithExplanations(InputT input, boolean isBinary, Function<OutputT, Double> toScore,
                                                    ExplanationParams explanationParams) {
        VerticesPipeLine<InputT, OutputT> verticesPipeLine = pipeLineBuilder.build();
        // The baseline pass; its pipeline is kept so the first stage's outputs can be read from
        // its result map.
        double originalScore = toScore.apply(score(input, verticesPipeLine, null));
        List<BaseDataStructure> dpOutputs = new ArrayList<>();
        // Only the first stage's vertex outputs are gathered and cast to BaseDataStructure.
        for (Vertex<InputT, OutputT> v: verticesPipeLine.verticesPipeLineList.get(0))
            dpOutputs.add((BaseDataStructure) verticesPipeLine.allResult.get(v.getVertexDataContainer().getVertexName()).getOutput().getOutputData());

        boolean performExplanations = ExplanationUtilWraper.performExplanation(dpOutputs, originalScore, explanationParams);
        if (!performExplanations)
            return null;

        String metric = config.getConfigBluePrint().metaInfo.get("Metric");
        List<Tuple<String, Double>> scores = new ArrayList<>(explanationParams.getFeatureImpact().size());
        for (String feature : explanationParams.getFeatureImpact().keySet()) {
            ExplanationParams.FeatureImpact<?> featureImpact = explanationParams.getFeatureImpact().get(feature);
            double[] synthPreds = new double[featureImpact.getFeatureValues().length];
            // One extra scoring pass per candidate value, so a feature with 3 values costs 3
            // passes on top of the baseline.
            for (int i = 0; i < featureImpact.getFeatureValues().length; i++) {
                Object featureValue = featureImpact.getFeatureValues()[i];
                Map<String, Object> overrideDpOutput = new HashMap<>();
                overrideDpOutput.put(feature, featureValue);
                // A new pipeline per pass keeps the result map of one override from leaking into
                // the next.
                verticesPipeLine = pipeLineBuilder.build();
                synthPreds[i] = toScore.apply(score(input, verticesPipeLine, overrideDpOutput));
            }
            // The baseline score, the per-value predictions, the weights, the binary flag and the
            // metric read from metaInfo are combined into one impact number for the feature.
            double score = ExplanationUtilWraper.computeScore(originalScore, synthPreds, featureImpact.getWeights(), isBinary, metric);
            scores.add(Tuple.create(feature, score));
        }
        return ExplanationUtilWraper.computeExplanations(dpOutputs, scores, explanationParams);
    }

    public VerticesPipeLine.Builder<InputT, OutputT> getPipeLineBuilder() {
        return pipeLineBuilder;
    }
}
