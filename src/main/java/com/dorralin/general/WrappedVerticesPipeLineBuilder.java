/*
 * Collects configured vertices one at a time and sorts them into levels that
 * VerticesPipeLine.Builder later turns into vertices. Level 0 is created in the constructor and
 * takes data-processing and single-node-model vertices. Any other vertex goes one level past the
 * deepest level among its dependencies, and a new level is appended when none exists yet. A
 * blender goes into its own list, appended as the final level, and blocks further additions.
 * allVertices and allParents map vertex names to levels for those lookups. build validates the
 * layout and wraps it in a BluePrint.
 */
package com.dorralin.general;

import com.dorralin.common.dr61b98f49888fc5af78e8597e.Constants;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class WrappedVerticesPipeLineBuilder<InputT, OutputT> implements Serializable {
    /**
     * Vertex name to level index; each add method here writes the same entry to both maps, and a
     * blender is recorded in neither.
     */
    private final Map<String, Integer> allVertices = new HashMap<>();
    private final Map<String, Integer> allParents = new HashMap<>();
    private final LinkedList<LinkedList<VertexInstance<InputT, OutputT>>> wrappedVerticesPipeLine;
    /**
     * Level 0 list, inserted by the constructor so it is always the first level.
     */
    private final LinkedList<VertexInstance<InputT, OutputT>> wrappedDpVertices;
    /**
     * Holds at most one blender, since checkAbilityToAddTask rejects any vertex added after it.
     */
    private final LinkedList<VertexInstance<InputT, OutputT>> wrappedBlender;
    private final TaskFactory[] taskFactory;
    private final ConfigReader.ConfigModel configModel;
    private final ConfigReader.ConfigColumnIndexes columnIndexes;
    // counter to track the chains count in the blueprint. Everytime when we find in config a new chain,
    // we increase the counter.
    private int chainCounter = 0;

    WrappedVerticesPipeLineBuilder(final TaskFactory[] taskFactory, final ConfigReader.ConfigModel configModel,
                                   final ConfigReader.ConfigColumnIndexes columnIndexes) {
        this.wrappedVerticesPipeLine = new LinkedList<>();
        this.wrappedDpVertices = new LinkedList<>();
        this.wrappedBlender = new LinkedList<>();
        this.taskFactory = taskFactory;
        this.configModel = configModel;
        this.columnIndexes = columnIndexes;
        wrappedVerticesPipeLine.add(wrappedDpVertices);
    }

    void addVertex(final int modelIndex, final ConfigReader.ConfigVertex configVertex, final boolean canBeBlender,
                   final ConfigReader.ConfigBluePrint configBluePrint) throws IOException {
        // Must come first: once a blender exists, every further vertex is rejected before any task
        // is built.
        checkAbilityToAddTask();

        TaskFactory.BaseTask baseTask =
                getTask(modelIndex, configVertex, configBluePrint != null && configBluePrint.isTS);

        Constants.Model model = configModel.type;
        VertexDataContainer<InputT, OutputT> vertexDataContainer = VertexDataContainer
                .createVertexDataContainer(baseTask, model,
                        Constants.Action.fromString(configVertex.info.get("type")), configVertex,
                        columnIndexes, configModel.classLabels,
                        taskFactory[modelIndex].getResourcePathStrategy(), canBeBlender, configBluePrint);

        // Data-processing and single-node-model vertices take priority over the blender check and
        // always go to level 0.
        if (vertexDataContainer.isDP() || vertexDataContainer.isSingleNodeModel()) {
            addDPToPipeLine(vertexDataContainer);
        } else {
            if (vertexDataContainer.isBlender()) {
                addBlenderToPipeLine(vertexDataContainer);
            } else {
                addToPipeLine(vertexDataContainer);
            }
        }
    }

    public LinkedList<LinkedList<VertexInstance<InputT, OutputT>>> getWrappedVerticesPipeLine() {
        return wrappedVerticesPipeLine;
    }

    BluePrint<InputT, OutputT> build(final ConfigReader config, final boolean doConcurrently) {
        checkConsistency();
        return new BluePrint<>(config, doConcurrently,
                new VerticesPipeLine.Builder(wrappedVerticesPipeLine, columnIndexes, wrappedBlender.size() > 0));
    }

    protected TaskFactory.BaseTask getTask(final int modelIndex, final ConfigReader.ConfigVertex configVertexConfig,
                                           final boolean isTS) {

        return taskFactory[modelIndex].buildTask(
                configVertexConfig.info.get("name"), configVertexConfig.info.get("code"),
                configVertexConfig.info.get("type"), isTS);
    }

    protected void addDPToPipeLine(final VertexDataContainer<InputT, OutputT> vertexDataContainer) {
        VertexInstance<InputT, OutputT> wrappedVertex = createWrappedTask(vertexDataContainer);
        wrappedDpVertices.add(wrappedVertex);
        // Records the counter's current value, not 0, so a vertex added after chains exist is
        // mapped to the newest chain level.
        getAllVertices().put(vertexDataContainer.getVertexName(), getChainCounter());
        getAllParents().put(vertexDataContainer.getVertexName(), getChainCounter());
    }

    protected void addToPipeLine(final VertexDataContainer<InputT, OutputT> vertexDataContainer) {
        // retrieve the parent index. If there is no any parent, it will return -1
        int parentChainIndex = retrieveParentChainIndex(vertexDataContainer);
        LinkedList<VertexInstance<InputT, OutputT>> currentChain;
        // One level past the deepest dependency. Parents at levels 0 and 2 give level 3, and no
        // dependencies give -1 + 1 = 0, the level 0 list.
        int currentIndex = parentChainIndex + 1;

        // Reuses an existing level if one is at that index. With levels 0 and 1 (counter 1) and a
        // parent at level 1, index 2 exists in neither check, so a new level is appended and the
        // counter becomes 2.
        if ((currentIndex <= getChainCounter()) || (currentIndex < getWrappedVerticesPipeLine().size())) {
            currentChain = getWrappedVerticesPipeLine().get(currentIndex);
        } else {
            currentChain = new LinkedList<>();
            incrementChainCounter();
            getWrappedVerticesPipeLine().add(currentChain);
        }

        // Stores the vertex's level so that its children are placed one level deeper.
        getAllParents().put(vertexDataContainer.getVertexName(), currentIndex);
        VertexInstance<InputT, OutputT> wrappedTask = createWrappedTask(vertexDataContainer);
        getAllVertices().put(vertexDataContainer.getVertexName(), currentIndex);
        currentChain.add(wrappedTask);
    }

    private void addBlenderToPipeLine(final VertexDataContainer<InputT, OutputT> vertexDataContainer) {
        VertexInstance<InputT, OutputT> wrappedVertex = createWrappedTask(vertexDataContainer);
        wrappedBlender.add(wrappedVertex);
        // Appended once, because a second blender fails the check in addVertex before reaching
        // here.
        getWrappedVerticesPipeLine().addLast(wrappedBlender);
    }

    /**
     * Returns the highest level among the dependencies, or -1 when there are none. allParents is
     * consulted first, and a name found in neither map is a config error.
     */
    private int retrieveParentChainIndex(final VertexDataContainer<InputT, OutputT> vertexDataContainer) {
        int currentParentIndex = -1;
        int parentIndex;

        for (String parentVertexName : vertexDataContainer.getDependencies()) {
            if (!getAllParents().containsKey(parentVertexName)) {
                parentIndex = getAllVertices().getOrDefault(parentVertexName, -1);
                if (parentIndex == -1) {
                    throw new RuntimeException("Config error. The parent vertex has to be represented among all vertices");
                }
            } else {
                parentIndex = getAllParents().get(parentVertexName);
            }
            currentParentIndex = Math.max(currentParentIndex, parentIndex);
        }

        return currentParentIndex;
    }

    static <InputT, OutputT> VertexInstance<InputT, OutputT> createWrappedTask(
            final VertexDataContainer<InputT, OutputT> vertexDataContainer) {
        return new VertexInstance<>(vertexDataContainer);
    }

    static class VertexInstance<InputT, OutputT> implements Serializable {
        private final VertexDataContainer<InputT, OutputT> vertexDataContainer;

        VertexInstance(final VertexDataContainer<InputT, OutputT> vertexDataContainer) {
            this.vertexDataContainer = vertexDataContainer;
        }

        /**
         * Each call yields a new Vertex over a fresh copy of the container, so several builds
         * never share one container instance.
         */
        public Vertex<InputT, OutputT> apply(
                final Map<String, VertexDataContainer<InputT, OutputT>> stringVertexDataContainerMap) {
            return new Vertex<InputT, OutputT>(
                    stringVertexDataContainerMap, vertexDataContainer.copy());
        }
    }

    public ConfigReader.ConfigModel getConfigModel() {
        return configModel;
    }

    Map<String, Integer> getAllVertices() {
        return allVertices;
    }

    Map<String, Integer> getAllParents() {
        return allParents;
    }

    TaskFactory[] getTaskFactory() {
        return taskFactory;
    }

    int getChainCounter() {
        return chainCounter;
    }

    void incrementChainCounter() {
        chainCounter++;
    }

    void resetChainCounter() {
        chainCounter = 0;
    }

    private void checkAbilityToAddTask() {
        if (wrappedBlender.size() > 0) {
            throw new RuntimeException("Wrong configuration for blender");
        }
    }

    private void checkConsistency() {
        if (wrappedVerticesPipeLine.size() < 1) {
            throw new RuntimeException("Count of tasks in the model could not be less than 1");
        }
        // If no vertex was added, level 0 is empty and getFirst throws NoSuchElementException.
        LinkedList<VertexInstance<InputT, OutputT>> dpNodes = wrappedVerticesPipeLine.getFirst();
        // A single-level model runs alone, so its first vertex may not depend on anything.
        if ((wrappedVerticesPipeLine.size() == 1) &&
                (dpNodes.getFirst().vertexDataContainer.getDependencies().length > 0)) {
            throw new RuntimeException("The single node model does not have to have parent's relation");
        }

        // VerticesPipeLine reads its output from the last vertex of the last level, so that level
        // must hold exactly one vertex.
        if (wrappedVerticesPipeLine.getLast().size() != 1) {
            throw new RuntimeException("The last list in the chain has to contain single element");
        }

        // More than one level-0 vertex needs a blender to combine them.
        if ((dpNodes.size() > 1) && (wrappedBlender.size() == 0)) {
            throw new RuntimeException(
                    "The blender node has to be added as a final vertex for the blender model");
        }
    }
}
