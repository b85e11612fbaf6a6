/*
 * Adapts predictors from the compatible package to the main prediction interfaces so that the
 * inherited batch pipeline, MLOps tracking included, can drive them. getModel wraps the loaded
 * predictor in an anonymous IRegressionPredictor or IClassificationPredictor. The wrapper
 * delegates every call to it and raises a score event through a private GenericEvent for
 * single-row scoring. Handlers that attachMlops subscribes therefore see each per-row input and
 * result.
 */
package com.dorralin.prediction.dr5f88c4183e5014130c44f948.batch;

import com.dorralin.prediction.ClassificationScoreEventInfo;
import com.dorralin.prediction.Event;
import com.dorralin.prediction.EventHandler;
import com.dorralin.prediction.EventInfo;
import com.dorralin.prediction.IPredictorInfo;
import com.dorralin.prediction.RegressionScoreEventInfo;
import com.dorralin.prediction.dr5f88c4183e5014130c44f948.compatible.Predictors;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/***
 * Keeps backward compatibility
 * with the compatible predictor classes
 */
@SuppressWarnings("unchecked")
public class CsvExecutorApplicationCompatible extends CsvExecutorApplication {

    /**
     * Keeps the base class's model id precedence. Any predictor that is not a compatible
     * regression predictor is cast to the compatible classification type, so any other type throws
     * ClassCastException.
     */
    @Override
    protected IPredictorInfo getModel(Map<CsvOption, Object> params, BatchProcessingConfig config) {
        String modelId = config.getModelId();
        if (params.containsKey(CsvOption.MODEL_ID)) {
            modelId = (String)params.get(CsvOption.MODEL_ID);
        }

        final com.dorralin.prediction.dr5f88c4183e5014130c44f948.compatible.IPredictorInfo predictorInfo =
                Predictors.getPredictor(modelId);

        if (predictorInfo instanceof com.dorralin.prediction.dr5f88c4183e5014130c44f948.compatible.IRegressionPredictor) {
            final com.dorralin.prediction.dr5f88c4183e5014130c44f948.compatible
                    .IRegressionPredictor predictor =
                    (com.dorralin.prediction.dr5f88c4183e5014130c44f948.compatible.IRegressionPredictor)predictorInfo;
            return new com.dorralin.prediction.IRegressionPredictor() {
                // The field initializer's this is the anonymous wrapper, so events name the
                // wrapper rather than the wrapped predictor.
                IPredictorInfo sender = this;
                // Each wrapper has its own event, so subscriptions apply only to this model
                // instance.
                GenericEvent<RegressionScoreEventInfo> event = new GenericEvent<>();

                @Override
                public Event<RegressionScoreEventInfo> getScoreEvent() {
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
                    // Reports the main interface so that getExecutor and attachMlops take their
                    // regression branch.
                    return com.dorralin.prediction.IRegressionPredictor.class;
                }

                @Override
                public double score(final Map<String, ?> map) {
                    // The score is computed before notifying, so handlers get the same map and
                    // value the caller receives. notify does not catch, so a handler exception
                    // reaches the caller.
                    final double score = predictor.score(map);
                    event.notify(new RegressionScoreEventInfo() {
                        @Override
                        public IPredictorInfo getSender() {
                            return sender;
                        }

                        @Override
                        public Map<String, ?> getInput() {
                            return map;
                        }

                        @Override
                        public Double getOutput() {
                            return score;
                        }
                    });
                    return score;
                }

                @Override
                public double score(Iterable<?> iterable) {
                    // Iterable scoring delegates without raising an event, so it is not reported
                    // to subscribers.
                    return predictor.score(iterable);
                }
            };
        }
        final com.dorralin.prediction.dr5f88c4183e5014130c44f948.compatible
                .IClassificationPredictor
                predictor =
                (com.dorralin.prediction.dr5f88c4183e5014130c44f948.compatible.IClassificationPredictor)predictorInfo;
        return new com.dorralin.prediction.IClassificationPredictor() {
            // As for regression, the sender is the wrapper itself.
            IPredictorInfo sender = this;
            GenericEvent<ClassificationScoreEventInfo> event = new GenericEvent<>();


            @Override
            public Event<ClassificationScoreEventInfo> getScoreEvent() {
                return  event;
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
                // Selects the classification branch in getExecutor and attachMlops.
                return com.dorralin.prediction.IClassificationPredictor.class;
            }

            @Override
            public String[] getClassLabels() {
                return predictor.getClassLabels();
            }

            @Override
            public Map<String, Double> score(final Map<String, ?> map) {
                // The result map is passed to handlers as is, before it is returned to the caller.
                final Map<String, Double> score = predictor.score(map);
                event.notify(new ClassificationScoreEventInfo() {
                    @Override
                    public Map<String, ?> getInput() {
                        return map;
                    }

                    @Override
                    public Map<String, Double> getOutput() {
                        return score;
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
                // No event is raised for Iterable scoring.
                return predictor.score(iterable);
            }
        };
    }
    // Simple event implementation used by the compatibility wrappers
    private class GenericEvent<T extends EventInfo> implements Event<T>, Serializable {
        private Set<EventHandler<T>> subscribers = new HashSet<>();

        @Override
        public void subscribe(EventHandler<T> eventHandler) {
            subscribers.add(eventHandler);
        }

        @Override
        public boolean unsubscribe(EventHandler<T> eventHandler) {
            return subscribers.remove(eventHandler);
        }

        /**
         * Calls each handler synchronously on the scoring thread; with no subscribers it does
         * nothing.
         */
        void notify(T eventInfo) {
            for (EventHandler<T> eventHandler : subscribers) {
                eventHandler.handle(eventInfo);
            }
        }
    }

}
