/*
 * Evaluates named features as a dependency graph in which each name maps to its parent names, and
 * a feature with no parents is computed either from the input row alone or from the row plus a
 * history aggregator. Requests recurse depth-first through parents and cache results in a map that
 * lives for one call, so a shared parent is computed once; cycles and unknown names are rejected.
 * update evaluates the features each aggregator lists and pushes them into it, building the
 * history that historical features read on later calls. copy reuses the same definition maps,
 * while limitTo builds new maps holding only the features reachable from a request; both take
 * their aggregators anew from initialize().
 */
package com.dorralin.fear;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.fear.feature.Feature;
import com.dorralin.fear.rolling.AggregatorInfo;
import com.dorralin.fear.rolling.HistoryAggregator;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

public class FeatureExecutionGraph implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Feature name to parent names; it also serves as the registry of known names, and an empty
     * array marks a leaf that must be found in origins or historicalFeatures.
     */
    private final Map<String, String[]> tree;
    /**
     * Combining functions for features with parents, applied to parent values in the same order as
     * the tree array.
     */
    private final Map<String, Function<Feature[], Feature>> executions;
    private final Map<String, Function<BaseDataStructure, Feature>> origins;
    private final Map<String, BiFunction<BaseDataStructure, HistoryAggregator, Feature>> historicalFeatures;
    /**
     * Several historical features with equal AggregatorInfo keys resolve to one shared aggregator
     * in historyAggregators.
     */
    private final Map<String, AggregatorInfo> featureToAggregator;
    /**
     * Linked map, so update pushes into aggregators in the order their infos were first
     * registered.
     */
    private final Map<AggregatorInfo, HistoryAggregator> historyAggregators;

    public FeatureExecutionGraph() {
        this.tree = new HashMap<>();
        this.executions = new HashMap<>();
        this.origins = new HashMap<>();
        this.historicalFeatures = new HashMap<>();
        this.featureToAggregator = new HashMap<>();
        this.historyAggregators = new LinkedHashMap<>();
    }

    /**
     * Adopts the given maps as they are; copy and limitTo build graphs through this constructor.
     */
    FeatureExecutionGraph(Map<String, String[]> tree,
                          Map<String, Function<Feature[], Feature>> executions,
                          Map<String, Function<BaseDataStructure, Feature>> origins,
                          Map<String, BiFunction<BaseDataStructure, HistoryAggregator, Feature>> historicalFeatures,
                          Map<String, AggregatorInfo> featureToAggregator,
                          Map<AggregatorInfo, HistoryAggregator> aggregators) {
        this.tree = tree;
        this.executions = executions;
        this.origins = origins;
        this.historicalFeatures = historicalFeatures;
        this.featureToAggregator = featureToAggregator;
        this.historyAggregators = aggregators;
    }


    /**
     * The cache is new on each call, so nothing computed here carries over to the next call.
     */
    public Feature get(BaseDataStructure data, String name) {
        Map<String, Feature> calculated = new HashMap<>();
        evaluate(data, name, new LinkedHashSet<>(), calculated);
        return calculated.get(name);
    }

    /**
     * One cache is shared by all names, so common ancestors are computed once per call, while each
     * name starts with an empty path; a repeated name simply rewrites the same result.
     */
    public Map<String, Feature> get(BaseDataStructure data, Iterable<String> names) {
        Map<String, Feature> result = new HashMap<>();
        Map<String, Feature> calculated = new HashMap<>();
        for (String name : names) {
            evaluate(data, name, new LinkedHashSet<>(), calculated);
            result.put(name, calculated.get(name));
        }
        return result;
    }

    /**
     * For each aggregator, its aggregate features are evaluated against data and pushed as an
     * array in the same index order as getAggregates(); the cache is shared across aggregators
     * within this call.
     */
    public void update(BaseDataStructure data) {
        Map<String, Feature> calculated = new HashMap<>();
        for (HistoryAggregator aggregator : historyAggregators.values()) {
            Feature[] features = new Feature[aggregator.getAggregates().length];
            for (int i = 0; i < features.length; i++) {
                String name = aggregator.getAggregates()[i];
                evaluate(data, name, new LinkedHashSet<>(), calculated);
                features[i] = calculated.get(name);
            }
            aggregator.push(features);
        }
    }

    /**
     * path holds the features on the current recursion stack, in insertion order for the error
     * text; calculated is the cache the caller reads the result from.
     */
    private void evaluate(BaseDataStructure data, String root, Set<String> path,
                          Map<String, Feature> calculated) {
        // Example: a depends on b and b on a; evaluating a adds a, recursing into b adds b,
        // recursing into a finds a in the path and throws with path [a, b] and [a].
        if (path.contains(root)) {
            throw new IllegalArgumentException("Cycle detected, current path "
                    + Arrays.toString(path.toArray()) + " and [" + root + "] "
                    + "requested.");
        }
        if (!tree.containsKey(root)) {
            throw new IllegalArgumentException("Unknown feature [" + root + "]. "
                    + "Current path " + Arrays.toString(path.toArray()));
        }
        // The cache is checked only after the cycle and name checks, so an unknown name fails even
        // when calls are repeated.
        if (calculated.containsKey(root)) {
            return;
        }

        // Origins are checked before historical features, so a name registered both ways is
        // computed from the row alone.
        if (tree.get(root).length == 0) {
            if (origins.containsKey(root)) {
                Feature value = origins.get(root).apply(data);
                calculated.put(root, value);
                return;
            } else if (historicalFeatures.containsKey(root)) {
                HistoryAggregator historyFeature = historyAggregators.get(featureToAggregator.get(root));
                Feature value = historicalFeatures.get(root).apply(data, historyFeature);
                calculated.put(root, value);
                return;
            } else {
                throw new IllegalArgumentException("Feature execution of [" + root + "] is undefined.");
            }

        }

        // Only features with parents enter the path; a leaf cannot lead back to anything, so it
        // needs no cycle tracking.
        path.add(root);

        String[] parents = tree.get(root);
        Feature[] parentValues = new Feature[parents.length];
        for (int parentIndex = 0; parentIndex < parents.length; parentIndex++) {
            String parent = parents[parentIndex];
            evaluate(data, parent, path, calculated);
            parentValues[parentIndex] = calculated.get(parent);
        }
        Feature value = executions.get(root).apply(parentValues);
        calculated.put(root, value);
        // Removing the node after success lets a sibling branch reach it again (a diamond) without
        // a false cycle report.
        path.remove(root);
    }

    /**
     * Re-adding an existing name replaces its tree entry; entries it had in other maps stay but
     * are not reached once the tree gives it parents.
     */
    public FeatureExecutionGraph add(String name, String[] parentFeatures, Function<Feature[], Feature> execution) {
        tree.put(name, parentFeatures);
        executions.put(name, execution);
        return this;
    }

    public FeatureExecutionGraph add(String name, Function<BaseDataStructure, Feature> execution) {
        tree.put(name, new String[0]);
        origins.put(name, execution);
        return this;
    }

    /**
     * An aggregator is created only for the first feature carrying a given info; later features
     * with an equal info reuse it.
     */
    public FeatureExecutionGraph add(String name, AggregatorInfo info,
                                     BiFunction<BaseDataStructure, HistoryAggregator, Feature> execution) {
        tree.put(name, new String[0]);
        historicalFeatures.put(name, execution);
        featureToAggregator.put(name, info);
        if (!historyAggregators.containsKey(info)) {
            historyAggregators.put(info, info.initialize());
        }
        return this;
    }

    /**
     * Only the aggregators are rebuilt; the definition maps are the same objects, so add on the
     * copy also changes this graph's definitions.
     */
    public FeatureExecutionGraph copy() {
        Map<AggregatorInfo, HistoryAggregator> cleanAggregators = new LinkedHashMap<>();
        for (Map.Entry<AggregatorInfo, HistoryAggregator> entry : historyAggregators.entrySet()) {
            cleanAggregators.put(entry.getKey(), entry.getKey().initialize());
        }
        return new FeatureExecutionGraph(tree, executions, origins, historicalFeatures, featureToAggregator,
                cleanAggregators);
    }

    /**
     * True when the feature or any ancestor reachable through the tree is historical; unknown
     * names and other leaves give false. Example: c = f(a, b) with b historical returns true and
     * stops at b.
     */
    public boolean isHistorical(String featureName) {
        if (historicalFeatures.containsKey(featureName)) {
            return true;
        }
        String[] parents = tree.get(featureName);
        if (parents == null || parents.length == 0) {
            return false;
        }
        boolean result = false;
        for (String parent : parents) {
            result = isHistorical(parent);
            if (result) {
                break;
            }
        }
        return result;
    }

    /**
     * Names must be registered, since traverse walks tree.get(name) directly and a missing name
     * has no parent array.
     */
    public FeatureExecutionGraph limitTo(Iterable<String> features) {
        Map<String, String[]> limitedTree = new HashMap<>();
        Map<String, Function<Feature[], Feature>> limitedExecutions = new HashMap<>();
        Map<String, Function<BaseDataStructure, Feature>> limitedOrigins = new HashMap<>();
        Map<String, BiFunction<BaseDataStructure, HistoryAggregator, Feature>> limitedHistoricalFeatures =
                new HashMap<>();
        Map<String, AggregatorInfo> limitedFeatureToAggregator = new HashMap<>();
        Map<AggregatorInfo, HistoryAggregator> limitedHistoryAggregators = new LinkedHashMap<>();

        // Shared across all requested features so each node is handled once.
        Set<String> visited = new HashSet<>();
        for (String feature : features) {
            traverse(feature, visited, (f, g) -> {
                limitedTree.put(f, tree.get(f));
                if (executions.containsKey(f)) {
                    limitedExecutions.put(f, executions.get(f));
                }
                if (origins.containsKey(f)) {
                    limitedOrigins.put(f, origins.get(f));
                }
                if (historicalFeatures.containsKey(f)) {
                    limitedHistoricalFeatures.put(f, historicalFeatures.get(f));
                    AggregatorInfo info = featureToAggregator.get(f);
                    limitedFeatureToAggregator.put(f, info);
                    // A repeated info is put again with a newly initialized aggregator; the linked
                    // map keeps its first position, leaving one aggregator per info.
                    limitedHistoryAggregators.put(info, info.initialize());
                }
            });
        }
        return new FeatureExecutionGraph(limitedTree, limitedExecutions, limitedOrigins, limitedHistoricalFeatures,
                limitedFeatureToAggregator, limitedHistoryAggregators);
    }

    // Topology sorting.
    private void traverse(String root, Set<String> visited, BiConsumer<String, FeatureExecutionGraph> nodeHandler) {
        // Marking before recursion stops a cycle instead of looping; the handler runs after all
        // parents, so each node is emitted after its dependencies.
        if (visited.contains(root)) {
            return;
        }
        visited.add(root);
        String[] parents = tree.get(root);
        for (String p : parents) {
            traverse(p, visited, nodeHandler);
        }
        // A historical leaf also depends on the features its aggregator collects, since update
        // must be able to evaluate them in the limited graph.
        if (historicalFeatures.containsKey(root)) {
            for (String p : featureToAggregator.get(root).getAggregates()) {
                traverse(p, visited, nodeHandler);
            }
        }
        nodeHandler.accept(root, this);
    }
}
