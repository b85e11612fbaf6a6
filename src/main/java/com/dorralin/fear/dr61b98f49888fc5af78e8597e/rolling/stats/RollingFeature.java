/*
 * Base for rolling statistics that owns the window of FeatureSource entries and gives subclasses
 * read access to it. Adding appends to the tail and then calls added; removing takes the head and
 * then passes it to removedFirst. Subclasses that keep derived state therefore see the window
 * already updated when their hook runs. Aggregate and execution feature names are arrays stored
 * and returned as given.
 */
package com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.stats;

import com.dorralin.fear.dr61b98f49888fc5af78e8597e.WindowUtil;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.feature.FeatureSource;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.rolling.RollingBasedFeature;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.tuples.Tuples;
import com.dorralin.fear.dr61b98f49888fc5af78e8597e.util.ArrayDequeWithGet;

import java.util.Iterator;
import java.util.Queue;

public abstract class RollingFeature implements RollingBasedFeature {

    private static final long serialVersionUID = 1L;

    /**
     * Oldest entry at the head, newest at the tail; add and removeFirst are final so every change
     * runs the matching hook.
     */
    private ArrayDequeWithGet<FeatureSource> window = new ArrayDequeWithGet<>();
    private String[] aggregates = new String[0];
    private String[] executionFeatures = new String[0];

    public void setAggregates(String... aggregates) {
        this.aggregates = aggregates;
    }

    public void setExecutionFeatures(String... executionFeatures) {
        this.executionFeatures = executionFeatures;
    }

    @Override
    public String[] getAggregates() {
        return aggregates;
    }

    @Override
    public String[] getExecutionFeatures() {
        return executionFeatures;
    }

    @Override
    public final void add(FeatureSource source) {
        window.add(source);
        added(source);
    }

    /**
     * Hook run after the entry is appended; the default does nothing.
     */
    public void added(FeatureSource source) {
    }

    @Override
    public final void removeFirst() {
        removedFirst(window.remove());
    }

    /**
     * Hook run after the head is removed, receiving that entry; the default does nothing.
     */
    public void removedFirst(FeatureSource source) {
    }

    public final int size() {
        return window.size();
    }

    /**
     * Returns the window field itself, typed as a Queue, not a copy.
     */
    public final Queue<FeatureSource> values() {
        return window;
    }

    public final FeatureSource get(int index) {
        return window.get(index);
    }

    public final FeatureSource getLast() {
        return window.getLast();
    }

    public final FeatureSource getFirst() {
        return window.getFirst();
    }

    public final boolean isEmpty() {
        return window.isEmpty();
    }

    public final Iterator<FeatureSource> descendingIterator() {
        return window.descendingIterator();
    }

    /**
     * Delegates the as-of lookup to WindowUtil over this window and returns NaN when nothing
     * matches, otherwise that entry's first value as a double.
     */
    protected Double findPreviousValueRecursive(long lookupDate, long tolerance, boolean firstSeasonal,
            boolean skipNans, Tuples.TimeStep timeStep, WindowUtil.AsofDirection asofDirection) {
        FeatureSource source = WindowUtil.findPreviousValueRecursive(window, lookupDate, tolerance, firstSeasonal,
                skipNans, timeStep, asofDirection);
        if (source == null) {
            return Double.NaN;
        }
        return source.getFirstDouble();
    }
}
