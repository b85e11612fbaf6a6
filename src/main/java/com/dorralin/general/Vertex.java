/*
 * Runs one graph node as a Callable. It collects the containers of its dependencies from a
 * name-to-container map shared with other vertices, copies their data into its own container, runs
 * that container and returns it. Parent containers therefore have to be in the shared map before
 * call runs, and they are passed to copyFrom in dependency order.
 */
package com.dorralin.general;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.Callable;

public class Vertex<InputT, OutputT> implements Callable<VertexDataContainer<InputT, OutputT>>, Serializable {
    private final Map<String, VertexDataContainer<InputT, OutputT>> allResult;
    private final VertexDataContainer<InputT, OutputT> vertexDataContainer;

    @Override
    public VertexDataContainer<InputT, OutputT> call() {
        VertexDataContainer[] parents = getParentResults();
        vertexDataContainer.copyFrom(parents);
        vertexDataContainer.run();
        return vertexDataContainer;
    }

    VertexDataContainer<InputT, OutputT> getVertexDataContainer() {
        return vertexDataContainer;
    }

    Vertex(Map<String, VertexDataContainer<InputT, OutputT>> allResult, VertexDataContainer<InputT, OutputT> container) {
        this.allResult = allResult;
        this.vertexDataContainer = container;
    }

    /**
     * Builds one slot per dependency name, in the order getDependencies returns them, filling each
     * from the shared map by that name.
     */
    private VertexDataContainer[] getParentResults() {
        final VertexDataContainer[] vertexDataContainers = new VertexDataContainer[vertexDataContainer.getDependencies().length];
        for (int i = 0; i < vertexDataContainer.getDependencies().length; i++) {
            final String dependency = vertexDataContainer.getDependencies()[i];
            vertexDataContainers[i] = allResult.get(dependency);
        }
        return vertexDataContainers;
    }
}
