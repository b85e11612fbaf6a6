/*
 * Fluent builder for the ConfigReader.ConfigVertex of one vertex. The config holds the vertex's
 * name, type and code, its ordered parent list, and the sizes and flags for input and output. It
 * also holds per-parent index arrays that say where double and string columns come from and where
 * they go. Parents are fixed at creation, and dblFrom and strFrom address them by name, storing
 * arrays in the slot at that parent's position. build hands over the builder's own list, map and
 * arrays by reference, so changes made through the builder after build are visible in the built
 * config.
 */
package com.dorralin.general;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VertexConfigBuilder {
    private final Map<String, String> info;
    private final List<String> parents;
    /**
     * Maps each parent name to its position in parents. A name listed twice keeps its later
     * position.
     */
    private final Map<String, Integer> parentToIndex;

    /**
     * Each outer array has one slot per parent position. A slot stays null until dblFrom or
     * strFrom names that parent.
     */
    private final int[][] srcStartDouble;
    private final int[][] destStartDouble;
    private final int[][] srcStartString;
    private final int[][] destStartString;

    private int numDoubleOutput;
    private int numStringOutput;
    private boolean isSparseOutput;
    private boolean isSinglePrecisionOutput;

    private int numDoubleInput;
    private int numStringInput;
    private boolean isSparseInput;
    private boolean isSinglePrecisionInput;


    private VertexConfigBuilder(final String vertexName,
                                final String vertexType,
                                final String vertexCode,
                                final String... parents) {
        // Double-brace initialization creates an anonymous HashMap subclass that holds the
        // identity entries under the keys code, type and name.
        info = new HashMap<String, String>() {{
            put("code", vertexCode);
            put("type", vertexType);
            put("name", vertexName);
        }};
        // Arrays.asList gives a fixed-size list backed by the varargs array.
        this.parents = Arrays.asList(parents);
        parentToIndex = new HashMap<>();
        for (int i = 0; i < this.parents.size(); i++) {
            parentToIndex.put(this.parents.get(i), i);
        }

        srcStartDouble = new int[this.parents.size()][];
        destStartDouble = new int[this.parents.size()][];
        srcStartString = new int[this.parents.size()][];
        destStartString = new int[this.parents.size()][];
        setDefault();
    }

    /**
     * Sets three flags to false. The sizes and isSinglePrecisionOutput keep Java's zero and false
     * field defaults.
     */
    private void setDefault() {
        isSparseOutput = false;
        isSparseInput = false;
        isSinglePrecisionInput = false;
    }

    public static VertexConfigBuilder newInstance(final String vertexName,
                                                  final String vertexType,
                                                  final String vertexCode,
                                                  final String... parents) {
        return new VertexConfigBuilder(vertexName, vertexType, vertexCode, parents);
    }

    /**
     * Records which of the parent's double columns (srcIndexes) feed which start positions in this
     * vertex's input (destIndexes). Calling it again for the same parent replaces the earlier
     * arrays, and the arrays are stored by reference, not copied.
     */
    public VertexConfigBuilder dblFrom(final String parentName,
                                       final int[] srcIndexes,
                                       final int[] destIndexes) {
        if (!parentToIndex.containsKey(parentName)) {
            throw new IllegalArgumentException("Unknown parent name [" + parentName + "].");
        }
        final int index = parentToIndex.get(parentName);
        srcStartDouble[index] = srcIndexes;
        destStartDouble[index] = destIndexes;
        return this;
    }

    /**
     * String-column counterpart of dblFrom, with the same unknown-name check and the same
     * replace-on-repeat rule.
     */
    public VertexConfigBuilder strFrom(final String parentName,
                                       final int[] srcIndexes,
                                       final int[] destIndexes) {
        if (!parentToIndex.containsKey(parentName)) {
            throw new IllegalArgumentException("Unknown parent name [" + parentName + "].");
        }
        final int index = parentToIndex.get(parentName);
        srcStartString[index] = srcIndexes;
        destStartString[index] = destIndexes;
        return this;
    }

    public VertexConfigBuilder doubleOutputSize(final int size) {
        this.numDoubleOutput = size;
        return this;
    }

    public VertexConfigBuilder strOutputSize(final int size) {
        this.numStringOutput = size;
        return this;
    }

    public VertexConfigBuilder doubleInputSize(final int size) {
        this.numDoubleInput = size;
        return this;
    }

    public VertexConfigBuilder strInputSize(final int size) {
        this.numStringInput = size;
        return this;
    }

    public VertexConfigBuilder isSparseOutput(boolean isSparse) {
        this.isSparseOutput = isSparse;
        return this;
    }

    public VertexConfigBuilder isSparseInput(boolean isSparse) {
        this.isSparseInput = isSparse;
        return this;
    }

    public VertexConfigBuilder isSinglePrecisionInput(boolean isSinglePrecisionInput) {
        this.isSinglePrecisionInput = isSinglePrecisionInput;
        return this;
    }

    public VertexConfigBuilder isSinglePrecisionOutput(boolean isSinglePrecisionOutput) {
        this.isSinglePrecisionOutput = isSinglePrecisionOutput;
        return this;
    }

    /**
     * Can be called more than once. Each call creates new config objects, but they all share the
     * builder's parents, info and index arrays.
     */
    public ConfigReader.ConfigVertex build() {
        final ConfigReader.ConfigVertex configVertex = new ConfigReader.ConfigVertex();
        configVertex.parents = parents;
        configVertex.info = info;

        final ConfigReader.ConfigInput configInput = new ConfigReader.ConfigInput();
        configInput.numDouble = numDoubleInput;
        configInput.numString = numStringInput;
        configInput.isSparse = isSparseInput;
        configInput.isSinglePrecision = isSinglePrecisionInput;
        configInput.srcStartDouble = srcStartDouble;
        configInput.destStartDouble = destStartDouble;
        configInput.srcStartString = srcStartString;
        configInput.destStartString = destStartString;
        configVertex.configInput = configInput;

        final ConfigReader.ConfigOutput configOutput = new ConfigReader.ConfigOutput();
        configOutput.numDouble = numDoubleOutput;
        configOutput.numString = numStringOutput;
        configOutput.isSparse = isSparseOutput;
        configOutput.isSinglePrecision = isSinglePrecisionOutput;
        configVertex.configOutput = configOutput;

        return configVertex;
    }
}
