/*
 * Holds a dependency graph of named features and computes them for a data row. A feature is either
 * a base feature read from the row by its initialization, a transform of its parent features, or a
 * historical feature that a HistoryAggregator, possibly shared by several features, computes from
 * its execution features with per-feature parameters. evaluate resolves a feature depth-first,
 * memoizing results in a per-call map and tracking the current path to reject cycles; every parent
 * lookup also evaluates the timestamp, series id and weight columns when they are set. update
 * feeds each row's aggregate inputs into every aggregator, while copy and limitTo build new graphs
 * whose aggregators come from info.initialize().
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.DateFeature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.Feature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.FeatureSource;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.initialization.FeatureInitialization;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.transform.FeatureTransform;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.AggregatorInfo;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.ExecutionParams;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.HistoryAggregator;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FeatureExecutionGraph implements Serializable {

    /**
     * Column names may be null; evaluate then leaves the matching FeatureSource field null.
     * Aggregators go in a LinkedHashMap, so update visits them in the order they were added.
     */
    public FeatureExecutionGraph(String timestampPartitionColumn, String seriesIdColumn, String weightColumn) {
	this(timestampPartitionColumn, seriesIdColumn, weightColumn, new HashMap<>(), new HashMap<>(),
		new HashMap<>(), new HashMap<>(), new HashMap<>(), new LinkedHashMap<>());
    }

    public FeatureExecutionGraph() {
	this(null, null, null);
    }

    /**
     * Stores the given maps without copying, which is why copy and limitTo pass in fresh maps.
     */
    FeatureExecutionGraph(String timestampPartitionColumn, String seriesIdColumn, String weightColumn,
	    Map<String, String[]> tree, Map<String, FeatureTransform> transforms,
	    Map<String, FeatureInitialization> baseFeatures, Map<String, ExecutionParams> historicalFeaturesParams,
	    Map<String, AggregatorInfo> featureToAggregator,
	    Map<AggregatorInfo, HistoryAggregator> aggregators) {
	super();
	this.timestampPartitionColumn = timestampPartitionColumn;
	this.seriesIdColumn = seriesIdColumn;
	this.weightColumn = weightColumn;
	this.tree = tree;
	this.transforms = transforms;
	this.initializations = baseFeatures;
	this.historicalFeaturesParams = historicalFeaturesParams;
	this.featureToAggregator = featureToAggregator;
	this.historyAggregators = aggregators;
    }

    private static final long serialVersionUID = 1L;

    /**
     * Used as the mask when callers give none; nothing in this class adds to it.
     */
    private final Set<Long> ignoreMaskDefault = new HashSet<>();

    private final String timestampPartitionColumn;
    private final String seriesIdColumn;
    private final String weightColumn;

    /**
     * Maps a feature name to its dependencies: parents for transforms, execution features for
     * historical features, and an empty array for base features. evaluate rejects any name missing
     * here.
     */
    private final Map<String, String[]> tree;
    // String node, FeatureTransform transform
    private final Map<String, FeatureTransform> transforms;
    // Feature name -> Feature init
    private final Map<String, FeatureInitialization> initializations;
    // Feature Name -> History feature execution params
    private final Map<String, ExecutionParams> historicalFeaturesParams;
    // Feature Name -> Aggregator info 
    private final Map<String, AggregatorInfo> featureToAggregator;
    // Aggregator info -> Aggregator (Could be one shared aggregator for many features)
    private final Map<AggregatorInfo, HistoryAggregator> historyAggregators;

    /**
     * Each call starts a fresh memo map, so nothing is reused across calls; this overload passes a
     * new empty mask.
     */
    public Feature get(BaseDataStructure data, String name) {
	Map<String, Feature> calculated = new HashMap<>();
	evaluate(data, new HashSet<>(), name, new LinkedHashSet<>(), calculated);
	return calculated.get(name);
    }

    public Feature get(BaseDataStructure data, String name, Set<Long> ignoreMask) {
	Map<String, Feature> calculated = new HashMap<>();
	evaluate(data, ignoreMask, name, new LinkedHashSet<>(), calculated);
	return calculated.get(name);
    }

    /**
     * All names share one memo map, so a parent common to several features is computed once; an
     * unknown name throws before any later name is computed.
     */
    public Map<String, Feature> get(BaseDataStructure data, Iterable<String> names) {
	Map<String, Feature> result = new HashMap<>();
	Map<String, Feature> calculated = new HashMap<>();
	for (String name : names) {
	    evaluate(data, ignoreMaskDefault, name, new LinkedHashSet<>(), calculated);
	    result.put(name, calculated.get(name));
	}
	return result;
    }

    public Map<String, Feature> get(BaseDataStructure data, Iterable<String> names, Set<Long> ignoreMask) {
	Map<String, Feature> result = new HashMap<>();
	Map<String, Feature> calculated = new HashMap<>();
	for (String name : names) {
	    evaluate(data, ignoreMask, name, new LinkedHashSet<>(), calculated);
	    result.put(name, calculated.get(name));
	}
	return result;
    }

    /**
     * Aggregators form the outer loop, so each one receives every row in list order before the
     * next starts. Per row, only that aggregator's aggregate features and the set key columns are
     * evaluated, with a fresh memo map, and the resulting FeatureSource is pushed.
     */
    public void update(List<BaseDataStructure> singleTimestampRows) {
	for (HistoryAggregator aggregator : historyAggregators.values()) {
	    for (BaseDataStructure row : singleTimestampRows) {
		Map<String, Feature> calculated = new HashMap<>();
		FeatureSource features = evaluate(row, ignoreMaskDefault, new LinkedHashSet<>(), calculated,
			aggregator.getAggregates());
		aggregator.push(features);
	    }
	}
    }

    public void update(List<BaseDataStructure> singleTimestampRows, Set<Long> ignoreMask) {
	for (HistoryAggregator aggregator : historyAggregators.values()) {
	    for (BaseDataStructure row : singleTimestampRows) {
		Map<String, Feature> calculated = new HashMap<>();
		FeatureSource features = evaluate(row, ignoreMask, new LinkedHashSet<>(), calculated,
			aggregator.getAggregates());
		aggregator.push(features);
	    }
	}
    }

    public void update(BaseDataStructure bsd) {
	update(Collections.singletonList(bsd));
    }

    public void update(BaseDataStructure bsd, Set<Long> ignoreMask) {
	update(Collections.singletonList(bsd), ignoreMask);
    }

    /**
     * Check order matters: the cycle test runs before the memo lookup, and the unknown-name test
     * before it. For a transform c with parents [a, b], the path becomes {c}, a and b are computed
     * and memoized, and then c is transformed; if b depended on c, b's parent lookup would find c
     * on the path and throw.
     */
    private void evaluate(BaseDataStructure data, Set<Long> ignoreMask, String root, Set<String> path,
	    Map<String, Feature> calculated) {
	if (path.contains(root)) {
	    throw new IllegalArgumentException(
		    "Cycle detected, current path " + Arrays.toString(path.toArray()) + " and [" + root + "] requested.");
	}
	if (!tree.containsKey(root)) {
	    throw new IllegalArgumentException("Unknown feature [" + root + "]. Current path " + Arrays.toString(path.toArray()));
	}
	if (calculated.containsKey(root))
	    return;

	// root stays on the path while its parents are evaluated and is removed once stored; otherwise
	// a sibling sharing that parent would hit the cycle test before reaching the memo.
	path.add(root);

	if (initializations.containsKey(root)) {
	    Feature baseFeature = initializations.get(root).initialize(data);
	    calculated.put(root, baseFeature);
	    path.remove(root);
	    return;
	}
	FeatureSource parentFeatures = evaluate(data, ignoreMask, path, calculated, tree.get(root));
	if (transforms.containsKey(root)) {
	    Feature transformedFeature = transforms.get(root).transform(parentFeatures);
	    calculated.put(root, transformedFeature);
	    path.remove(root);
	    return;
	}

	// Anything that is neither base nor transform is treated as historical: its aggregator is
	// found through its AggregatorInfo and given the per-feature params and the mask.
	HistoryAggregator stats = historyAggregators.get(featureToAggregator.get(root));
	ExecutionParams params = historicalFeaturesParams.get(root);

	Feature targetFeature = stats.execute(params, parentFeatures, ignoreMask);
	calculated.put(root, targetFeature);
	path.remove(root);
	return;
    }

    /**
     * Each add overwrites earlier entries with the same name and returns this for chaining.
     */
    public FeatureExecutionGraph add(FeatureTransform transform) {
	tree.put(transform.getName(), transform.getParents());
	transforms.put(transform.getName(), transform);
	return this;
    }

    public FeatureExecutionGraph add(FeatureInitialization initialization) {
	tree.put(initialization.getName(), new String[] {});
	initializations.put(initialization.getName(), initialization);
	return this;
    }

    /**
     * The execution features become the recorded parents. An AggregatorInfo already present keeps
     * its aggregator, so features sharing one info share one aggregator and its pushed history.
     */
    public FeatureExecutionGraph add(ExecutionParams params, AggregatorInfo info) {
	tree.put(params.getFeatureName(), info.getExecutionFeatures());
	historicalFeaturesParams.put(params.getFeatureName(), params);
	featureToAggregator.put(params.getFeatureName(), info);

	if (!historyAggregators.containsKey(info)) {
	    historyAggregators.put(info, info.initialize());
	}
	return this;
    }

    /**
     * The map copies are shallow: transforms, initializations, params and parent arrays are
     * shared, while each aggregator is replaced, in the same order, with what info.initialize()
     * returns.
     */
    public FeatureExecutionGraph copy() {
	Map<AggregatorInfo, HistoryAggregator> cleanAggregators = new LinkedHashMap<>();
	for(Map.Entry<AggregatorInfo, HistoryAggregator> entry : historyAggregators.entrySet()) {
	    cleanAggregators.put(entry.getKey(), entry.getKey().initialize());
	}
	return new FeatureExecutionGraph(timestampPartitionColumn, seriesIdColumn, weightColumn,
		new HashMap<>(tree), new HashMap<>(transforms), new HashMap<>(initializations),
		new HashMap<>(historicalFeaturesParams), new HashMap<>(featureToAggregator), cleanAggregators);
    }

    /**
     * Keeps the timestamp, series id and weight columns when present, with their initialization
     * entries, because evaluate needs them on every parent lookup. It then walks each requested
     * feature's dependencies and copies only the entries reached, re-creating aggregators through
     * info.initialize().
     */
    public FeatureExecutionGraph limitTo(Iterable<String> features) {
	Map<String, String[]> limitedTree = new HashMap<>();
	Map<String, FeatureInitialization> limitedInitializations = new HashMap<>();
	if (tree.containsKey(seriesIdColumn)) {
	    limitedTree.put(seriesIdColumn, tree.get(seriesIdColumn));
	    limitedInitializations.put(seriesIdColumn, initializations.get(seriesIdColumn));
	}
	if (tree.containsKey(timestampPartitionColumn)) {
	    limitedTree.put(timestampPartitionColumn, tree.get(timestampPartitionColumn));
	    limitedInitializations.put(timestampPartitionColumn, initializations.get(timestampPartitionColumn));
	}
	if (tree.containsKey(weightColumn)) {
	    limitedTree.put(weightColumn, tree.get(weightColumn));
	    limitedInitializations.put(weightColumn, initializations.get(weightColumn));
	}

	Map<String, FeatureTransform> limitedTransforms = new HashMap<>();
	Map<String, ExecutionParams> limitedHistoricalFeatureParams = new HashMap<>();
	Map<String, AggregatorInfo> limitedFeatureToAggregator = new HashMap<>();
	Map<AggregatorInfo, HistoryAggregator> limitedHistoryAggregators = new LinkedHashMap<>();
	Set<String> visited = new HashSet<>();
	
	for (String feature : features) {
	    traverse(feature, visited, (String f, FeatureExecutionGraph g) -> {
		limitedTree.put(f, tree.get(f));
		if (transforms.containsKey(f)) {
		    limitedTransforms.put(f, transforms.get(f));
		}
		if (initializations.containsKey(f)) {
		    limitedInitializations.put(f, initializations.get(f));
		}
		if (historicalFeaturesParams.containsKey(f)) {
		    limitedHistoricalFeatureParams.put(f, historicalFeaturesParams.get(f));
		    AggregatorInfo info = featureToAggregator.get(f);
		    limitedFeatureToAggregator.put(f, info);
		    limitedHistoryAggregators.put(info, info.initialize());
		}
	    });
	}
	return new FeatureExecutionGraph(this.timestampPartitionColumn, this.seriesIdColumn, this.weightColumn,
		limitedTree, limitedTransforms, limitedInitializations, limitedHistoricalFeatureParams,
		limitedFeatureToAggregator, limitedHistoryAggregators);
    }

    /**
     * Post-order walk: a node's parents, and for a historical feature its aggregator's aggregates
     * and execution features, are handled before the node itself.
     */
    private void traverse(String root, Set<String> visited, NodeHandler nodeHandler) {
	if (visited.contains(root))
	    return;
	String[] parents = tree.get(root);
	for (String p : parents) {
	    traverse(p, visited, nodeHandler);
	}
	if (historicalFeaturesParams.containsKey(root)) {
	    for (String p : historyAggregators.get(featureToAggregator.get(root)).getAggregates()) {
		traverse(p, visited, nodeHandler);
	    }
	    for (String p : historyAggregators.get(featureToAggregator.get(root)).getExecutionFeatures()) {
		traverse(p, visited, nodeHandler);
	    }
	}
	nodeHandler.run(root, this);
	nodeHandler.run(root, this);
    }

    /**
     * Builds the inputs for one feature or aggregator. The configured timestamp, series id and
     * weight columns are evaluated first, with the timestamp cast to DateFeature. Each named
     * feature is then stored by position, and indices maps each name to its position; a name
     * listed twice maps to its last one.
     */
    private FeatureSource evaluate(BaseDataStructure row, Set<Long> ignoreMask, Set<String> path,
	    Map<String, Feature> calculated, String[] featureNames) {

	Feature[] features = new Feature[featureNames.length];
	Map<String, Integer> indices = new HashMap<>();

	DateFeature dateFeature = null;
	if (timestampPartitionColumn != null) {
	    evaluate(row, ignoreMask, timestampPartitionColumn, path, calculated);
	    dateFeature = (DateFeature) calculated.get(timestampPartitionColumn);
	}

	Feature seriesId = null;
	if (seriesIdColumn != null) {
	    evaluate(row, ignoreMask, seriesIdColumn, path, calculated);
	    seriesId = calculated.get(seriesIdColumn);
	}

	Feature weight = null;
	if (weightColumn != null) {
	    evaluate(row, ignoreMask, weightColumn, path, calculated);
	    weight = calculated.get(weightColumn);
	}

	for (int i = 0; i < featureNames.length; i++) {
	    evaluate(row, ignoreMask, featureNames[i], path, calculated);
	    features[i] = calculated.get(featureNames[i]);
	    indices.put(featureNames[i], i);
	}

	return new FeatureSource(dateFeature, seriesId, weight, featureNames, indices, features);
    }

    @Override
    public String toString() {
	return toString(tree.keySet());
    }

    /**
     * Renders a numbered tree: top-level entries get "1. ", "2. " and so on, and each dependency
     * level is indented four spaces and marked "* ". A shared dependency is printed again under
     * each feature that uses it.
     */
    public String toString(Collection<String> features) {
	StringBuilder sb = new StringBuilder();
	int index = 1;
	for (String s : features) {
	    appendRecursive(s, index + ". ", 0, sb);
	    index++;
	}
	return sb.toString();
    }

    private void appendRecursive(String feature, String rootMarker, int depth, StringBuilder sb) {
	String tab = "    ";
	String marker = depth == 0 ? rootMarker : "* ";
	for (int i = 0; i < depth; i++) {
	    sb.append(tab);
	}
	sb.append(marker);

	// Base features end the recursion; transforms list their parents, and historical features
	// print "name - aggregator(execution)" followed by their aggregates and execution features.
	if (initializations.containsKey(feature)) {
	    sb.append(initializations.get(feature)).append(System.lineSeparator());
	    return;
	}

	if (transforms.containsKey(feature)) {
	    FeatureTransform transform = transforms.get(feature);
	    sb.append(transform).append(System.lineSeparator());
	    for (String c : transform.getParents()) {
		appendRecursive(c, rootMarker, depth + 1, sb);
	    }
	    return;
	}

	if (featureToAggregator.containsKey(feature)) {
	    AggregatorInfo info = featureToAggregator.get(feature);
	    ExecutionParams params = historicalFeaturesParams.get(feature);

	    sb.append(feature).append(" - ");
	    sb.append(info.getName()).append("(").append(params.getExecution()).append(")")
		    .append(System.lineSeparator());
	    for (String c : info.getAggregates()) {
		appendRecursive(c, rootMarker, depth + 1, sb);
	    }
	    for (String c : info.getExecutionFeatures()) {
		appendRecursive(c, rootMarker, depth + 1, sb);
	    }
	    return;
	}
    }

    @FunctionalInterface
    public static interface NodeHandler extends Serializable {
	void run(String feature, FeatureExecutionGraph g);
    }

}
