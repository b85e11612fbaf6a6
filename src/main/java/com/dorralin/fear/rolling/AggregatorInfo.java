/*
 * Serializable base description of an aggregation. It holds the transform type, the names of the
 * aggregated inputs and whether rows are split by a series id feature. Subclasses add their own
 * settings and turn the description into a working HistoryAggregator through initialize.
 */
package com.dorralin.fear.rolling;

import com.dorralin.fear.FeatureTransformType;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

public abstract class AggregatorInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	
	protected final FeatureTransformType name;
	/**
	 * getAggregates returns this same array, so changing its contents changes what equals and
	 * hashCode see.
	 */
	protected final String[] aggregates;
	protected final boolean isMultiseries;
	protected final String seriesIdFeature;
	
	protected AggregatorInfo(FeatureTransformType name, String[] aggregates, boolean isMultiseries, String seriesIdFeature) {
		this.name = name;
		this.aggregates = aggregates;
		this.isMultiseries = isMultiseries;
		this.seriesIdFeature = seriesIdFeature;
	}
	
	public FeatureTransformType getName() {
		return name;
	}
	
	public String[] getAggregates() {
        return aggregates;
    }

    public boolean isMultiseries() {
        return isMultiseries;
    }
    
    public String getSeriesIdFeature() {
        return seriesIdFeature;
    }
	
	public abstract HistoryAggregator initialize();

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		final AggregatorInfo that = (AggregatorInfo) o;

		if (isMultiseries != that.isMultiseries) {
			return false;
		}
		// name is dereferenced here and in hashCode, so it must not be null. aggregates compare by
		// content, so two distinct arrays holding the same names are equal.
		if (!name.equals(that.name)) {
			return false;
		}
		if (!Arrays.equals(aggregates, that.aggregates)) {
			return false;
		}
		return Objects.equals(seriesIdFeature, that.seriesIdFeature);

	}

	@Override
	public int hashCode() {
		int result = name.hashCode();
		result = 31 * result + Arrays.hashCode(aggregates);
		result = 31 * result + (isMultiseries ? 1 : 0);
		result = 31 * result + (seriesIdFeature != null ? seriesIdFeature.hashCode() : 0);
		return result;
	}
}
