/*
 * Adapts a predictor loaded from the compatible Predictors registry to the batch processor's
 * IPredictorInfo interface, picking a regression or classification wrapper by the loaded
 * predictor's type. Each wrapper forwards model metadata and scoring to the loaded predictor.
 * Single-row map scoring is also timed and announced to the subscribers of the wrapper's own
 * GenericEvent. Every explanation call throws instead of delegating, and getModelInfo returns
 * null. GenericEvent holds the subscriber set that score(Map) walks synchronously after each
 * scored row.
 */
package com.dorralin.batch.processor;

import com.dorralin.prediction.Event;
import com.dorralin.prediction.EventHandler;
import com.dorralin.prediction.EventInfo;
import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.IPredictorInfo;
import com.dorralin.prediction.Score;
import com.dorralin.prediction.dr61b98f49888fc5af78e8597e.compatible.IClassificationPredictor;
import com.dorralin.prediction.dr61b98f49888fc5af78e8597e.compatible.IRegressionPredictor;
import com.dorralin.prediction.dr61b98f49888fc5af78e8597e.compatible.Predictors;

import java.io.Serializable;
import java.time.Duration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CsvExecutorApplicationCompatible extends CsvExecutorApplication {

    /**
     * The model id comes from the config unless a MODEL_ID option was parsed, in which case the
     * option wins; the id is then passed to Predictors.getPredictor. Any predictor that is not an
     * IRegressionPredictor goes down the classification branch through a cast, so a result of a
     * third type fails there with a ClassCastException.
     */
    @Override
    protected IPredictorInfo getModel(Map<CsvOption, Object> params, BatchProcessingConfig config) {
        String modelId = config.getModelId();
        if (params.containsKey(CsvOption.MODEL_ID)) {
            modelId = (String) params.get(CsvOption.MODEL_ID);
        }
        final com.dorralin.prediction.dr61b98f49888fc5af78e8597e.compatible.IPredictorInfo predictorInfo = Predictors.getPredictor(modelId);
        if (predictorInfo instanceof IRegressionPredictor) {
            final IRegressionPredictor predictor = (IRegressionPredictor) predictorInfo;
            return new com.dorralin.prediction.IRegressionPredictor() {

                // Inside the anonymous class's field initializer, this is the wrapper itself, so
                // event infos report the wrapper as sender rather than the loaded predictor.
                IPredictorInfo sender = this;
                GenericEvent<com.dorralin.prediction.RegressionScoreEventInfo> event = new GenericEvent<com.dorralin.prediction.RegressionScoreEventInfo>();

                public Event<com.dorralin.prediction.RegressionScoreEventInfo> getScoreEvent() {
                    return event;
                }

                @Override
                public String getModelId() {
                    return predictor.getModelId();
                }

                @Override
                public LinkedHashMap<String, Class> getFeatures() {
                    return predictor.getFeatures();
                }

                @Override
                public Class<?> getPredictorClass() {
                    // Returns the interface that matches this wrapper's branch, not the class of
                    // the loaded predictor.
                    return com.dorralin.prediction.IRegressionPredictor.class;
                }

                @Override
                public ExplanationParams getDefaultPredictionExplanationParams() {
                    throw new UnsupportedOperationException("Prediction explanations are not supported.");
                }

                @Override
                public Map<String, String> getModelInfo() {
                    // Callers get null rather than an empty map, so they must check before reading
                    // model info.
                    return null;
                }

                @Override
                public double score(final Map<String, ?> map) {
                    // Only the loaded predictor's score call falls between the two nanoTime reads,
                    // so handler time is excluded; e.g. start 1000 and end 251000 give a Duration
                    // of 250 microseconds.
                    long start = System.nanoTime();
                    final double score = predictor.score(map);
                    Duration duration = Duration.ofNanos(System.nanoTime() - start);
                    // Handlers run on the scoring thread before the score is returned. If
                    // predictor.score throws, no event is sent; if a handler throws, the exception
                    // leaves this method and the caller never receives the score.
                    event.notify(new com.dorralin.prediction.RegressionScoreEventInfo() {
                        @Override
                        public IPredictorInfo getSender() {
                            return sender;
                        }

                        @Override
                        public Map<String, ?> getInput() {
                            // The event hands back the caller's own map reference, so handlers see
                            // any later changes the caller makes to it.
                            return map;
                        }

                        @Override
                        public Double getOutput() {
                            return score;
                        }

                        @Override
                        public Duration getDuration() {
                            return duration;
                        }
                    });
                    return score;
                }


                // Iterable scoring skips timing and notification, so subscribers hear only about
                // map-based calls.
                public double score(Iterable<?> iterable) {
                    return predictor.score(iterable);
                }

                public Score<Double> scoreWithExplanations(Map<String, ?> map) {
                    throw new UnsupportedOperationException("Prediction explanations are not supported.");
                }

                public Score<Double> scoreWithExplanations(Iterable<?> iterable) {
                    throw new UnsupportedOperationException("Prediction explanations are not supported.");
                }

                public Score<Double> scoreWithExplanations(Map<String, ?> map, ExplanationParams e) {
                    throw new UnsupportedOperationException("Prediction explanations are not supported.");

                }

                public Score<Double> scoreWithExplanations(Iterable<?> iterable, ExplanationParams e) {
                    throw new UnsupportedOperationException("Prediction explanations are not supported.");
                }

            };
        } else {
            // Mirrors the regression wrapper, adding getClassLabels and returning per-class score
            // maps.
            final IClassificationPredictor predictor = (IClassificationPredictor) predictorInfo;
            return new com.dorralin.prediction.IClassificationPredictor() {

                IPredictorInfo sender = this;
                GenericEvent<com.dorralin.prediction.ClassificationScoreEventInfo> event = new GenericEvent<com.dorralin.prediction.ClassificationScoreEventInfo>();

                public Event<com.dorralin.prediction.ClassificationScoreEventInfo> getScoreEvent() {
                    return event;
                }

                @Override
                public String getModelId() {
                    return predictor.getModelId();
                }

                @Override
                public LinkedHashMap<String, Class> getFeatures() {
                    return predictor.getFeatures();
                }

                @Override
                public Class<?> getPredictorClass() {
                    return com.dorralin.prediction.IClassificationPredictor.class;
                }

                @Override
                public ExplanationParams getDefaultPredictionExplanationParams() {
                    throw new UnsupportedOperationException("Prediction explanations are not supported.");
                }

                @Override
                public Map<String, String> getModelInfo() {
                    return null;
                }

                @Override
                public String[] getClassLabels() {
                    return predictor.getClassLabels();
                }

                @Override
                public Map<String, Double> score(final Map<String, ?> map) {
                    long start = System.nanoTime();
                    final Map<String, Double> score =  predictor.score(map);
                    Duration duration = Duration.ofNanos(System.nanoTime() - start);
                    // Same contract as the regression path: handlers run synchronously after
                    // scoring, and they receive the very score map that is returned to the caller,
                    // so a handler that changes that map changes the caller's result.
                    event.notify(new com.dorralin.prediction.ClassificationScoreEventInfo() {

                        @Override
                        public Map<String, ?> getInput() {
                            return map;
                        }

                        @Override
                        public Map<String, Double> getOutput() {
                            return score;
                        }

                        @Override
                        public Duration getDuration() {
                            return duration;
                        }

                        @Override
                        public IPredictorInfo getSender() {
                            return sender;
                        }
                    });
                    return score;
                }

                @Override
                public Map<String, Double> score(Iterable<?> iterable) {
                    // Not timed and no event sent, as in the regression wrapper.
                    return predictor.score(iterable);
                }

                @Override
                public Score<Map<String, Double>> scoreWithExplanations(Map<String, ?> map) {
                    throw new UnsupportedOperationException("Prediction explanations are not supported.");
                }

                @Override
                public Score<Map<String, Double>> scoreWithExplanations(Iterable<?> iterable) {
                    throw new UnsupportedOperationException("Prediction explanations are not supported.");
                }

                @Override
                public Score<Map<String, Double>> scoreWithExplanations(Map<String, ?> map, ExplanationParams explanation) {
                    throw new UnsupportedOperationException("Prediction explanations are not supported.");
                }

                @Override
                public Score<Map<String, Double>> scoreWithExplanations(Iterable<?> iterable, ExplanationParams explanation) {
                    throw new UnsupportedOperationException("Prediction explanations are not supported.");
                }
            };
        }
    }

    /**
     * Subscribers live in a HashSet, so a handler equal to one already present is stored once, and
     * notify calls handlers in no guaranteed order.
     */
    private static class GenericEvent<T extends EventInfo> implements Event<T>, Serializable {
        private Set<EventHandler<T>> subscribers = new HashSet<>();

        @Override
        public void subscribe(EventHandler<T> eventHandler) {
            subscribers.add(eventHandler);
        }

        @Override
        public boolean unsubscribe(EventHandler<T> eventHandler) {
            // Returns whether the handler was present before removal.
            return subscribers.remove(eventHandler);
        }

        @Override
        public Set<EventHandler<T>> getSubscribers() {
            // Returns the live set rather than a copy, so changes made through it alter who notify
            // calls.
            return subscribers;
        }

        void notify(T eventInfo) {
            // Handlers must not subscribe or unsubscribe from inside handle, because the HashSet
            // iterator fails fast with ConcurrentModificationException; an exception from one
            // handler also stops the rest from running.
            for (EventHandler<T> eventHandler : subscribers) {
                eventHandler.handle(eventInfo);
            }
        }
    }
}
