/*
 * Holds a built, runnable vertex graph as ordered levels of Vertex objects. The first level
 * supplies the entry vertices, and the single vertex of the last level supplies the output.
 * Builder turns the wrapped levels from WrappedVerticesPipeLineBuilder into real vertices. It
 * hands every vertex one shared allResult map. The constructor then chooses the pipeline input and
 * checks the offset and exposure column indexes against that input's double predictors.
 */
package com.dorralin.general;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class VerticesPipeLine<InputT, OutputT> implements Serializable {

    /**
     * Levels in execution order; index 0 holds the entry vertices.
     */
    final LinkedList<LinkedList<Vertex<InputT, OutputT>>> verticesPipeLineList;
    final VertexOutput<OutputT> output;
    final LinkedList<Vertex<InputT, OutputT>> inputs;
    /**
     * The same map object handed to every Vertex during build, so all vertices of one pipeline see
     * each other's entries.
     */
    final Map<String, VertexDataContainer<InputT, OutputT>> allResult;
    Map<String, Object> overrideParams;
    VertexInput<InputT> input = null;

    private VerticesPipeLine(LinkedList<LinkedList<Vertex<InputT, OutputT>>> verticesPipeLineList,
                             Map<String, VertexDataContainer<InputT, OutputT>> allResult,
                             ConfigReader.ConfigColumnIndexes columnIndexes, boolean isBlender) {

        this.verticesPipeLineList = verticesPipeLineList;
        inputs = verticesPipeLineList.getFirst();
        // In a blender pipeline the last level is the blender list, so output comes from the
        // blender vertex.
        VertexDataContainer<InputT, OutputT> lastVertexDataContainer =
                verticesPipeLineList.getLast().getLast().getVertexDataContainer();
        output = lastVertexDataContainer.getOutput();

        // For a blender, the pipeline input is the blender's input. Each entry vertex's input is
        // then replaced by the result of merging it with that blender input.
        if (isBlender) {
            input = lastVertexDataContainer.getInput();
            for (Vertex<InputT, OutputT> vertex : inputs) {
                vertex.getVertexDataContainer().setInput(vertex.getVertexDataContainer().getInput().merge(input));
            }
        } else {
            // Without a blender, the first entry vertex's input serves as the pipeline input.
            input = inputs.getFirst().getVertexDataContainer().getInput();
        }

        this.allResult = allResult;
        // Must run after input is assigned, since it reads the input's double predictors.
        checkConsistency(columnIndexes);
    }

    /**
     * Offset and exposure indexes must point inside doublePredictors. With 3 double predictors, an
     * offset list whose maximum is 3 throws, while a maximum of 2 passes. Negative indexes are not
     * checked.
     */
    private void checkConsistency(final ConfigReader.ConfigColumnIndexes columnIndexes) {
        String[] doublePredictors = input.getDoublePredictors();
        // Skipped when empty because Collections.max throws NoSuchElementException on an empty
        // collection.
        if (columnIndexes.offset.size() > 0) {
            int maxIndex = Collections.max(columnIndexes.offset);
            if (maxIndex >= doublePredictors.length) {
                throw new RuntimeException("The wrong index for offset");
            }
        }

        if (columnIndexes.hasExposure()) {
            if (columnIndexes.exposure >= doublePredictors.length) {
                throw new RuntimeException("The wrong index for exposure");
            }
        }
    }

    /**
     * Keeps the wrapped levels so that vertices are created only when build is called.
     */
    static class Builder<InputT, OutputT> implements Serializable {

        private final ConfigReader.ConfigColumnIndexes configColumnIndexes;
        private final boolean isBlender;
        private final LinkedList<LinkedList<WrappedVerticesPipeLineBuilder.VertexInstance<InputT, OutputT>>> wrappedVerticesPipeLine;

        Builder(final LinkedList<LinkedList<WrappedVerticesPipeLineBuilder.VertexInstance<InputT, OutputT>>> wrappedVerticesPipeLine,
                final ConfigReader.ConfigColumnIndexes columnIndexes, final boolean isBlender) {
            this.wrappedVerticesPipeLine = wrappedVerticesPipeLine;
            this.configColumnIndexes = columnIndexes;
            this.isBlender = isBlender;
        }

        VerticesPipeLine<InputT, OutputT> build() {
            // Each build call starts a new map, so pipelines from separate builds share no results
            // map.
            Map<String, VertexDataContainer<InputT, OutputT>> allResult = new HashMap<>();

            LinkedList<LinkedList<Vertex<InputT, OutputT>>> tasksPipelineList = new LinkedList<>();
            for (List<WrappedVerticesPipeLineBuilder.VertexInstance<InputT, OutputT>> oneLevelTask : wrappedVerticesPipeLine) {
                LinkedList<Vertex<InputT, OutputT>> vertices = new LinkedList<>();
                for (WrappedVerticesPipeLineBuilder.VertexInstance<InputT, OutputT> wrappedTask : oneLevelTask) {
                    // Every vertex receives the same allResult map, and apply gives it a new
                    // Vertex over a copy of its data container.
                    Vertex<InputT, OutputT> vertex = wrappedTask.apply(allResult);
                    vertices.add(vertex);
                }
                tasksPipelineList.add(vertices);
            }

            return new VerticesPipeLine<>(tasksPipelineList, allResult, configColumnIndexes, isBlender);
        }
    }
}
