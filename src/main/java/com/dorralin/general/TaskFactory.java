/*
 * Builds BaseTask wrappers around AbstractDRTask implementations for graph vertices. buildTask
 * sends the DP code to a data-preprocessing task, using the time-series variant when isTS is set.
 * Every other code goes through Constants.Action to one of two outcomes: a transformer or
 * estimator class loaded by reflection, or an idle task that does nothing. The shared
 * ResourcePathStrategy turns a vertex name plus a code into the resource path each task reads its
 * parameters from. Tasks that are ResourcePath.Container are also handed that strategy. Classes
 * loaded for a task code are cached in classMap and reused by later calls.
 */
package com.dorralin.general;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.AbstractDRTask;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.BaseTransformer;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.Constants;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.DRDataInputStream;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.ResourcePath;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.Transformer;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.VertexHelper;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.preprocessing.DataPreprocessor;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.preprocessing.TimeSeriesDataPreprocessor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class TaskFactory implements Serializable {
    /**
     * Caches the Class loaded for each task code. After the first lookup for a code, later calls
     * with that code reuse the cached class even if a different class name is passed.
     */
    private final Map<String, Class<?>> classMap = new HashMap<>();
    private final ResourcePathStrategy resourcePathStrategy;

    public interface BaseTask extends Serializable {
        String getTaskName();

        String getTaskCode();

        AbstractDRTask getImplementation();
    }

    /**
     * Wraps a caller-supplied function as a transformer. It reads no parameters, so no resource
     * path is needed, and its fixed code lets VertexDataContainer.isAnonymousTransform recognise
     * it.
     */
    static class AnonymousTask implements BaseTask {

        private final AbstractDRTask task;

        AnonymousTask(BiConsumer<BaseDataStructure, BaseDataStructure> transform) {
            task = new BaseTransformer() {
                @Override
                public void transform(BaseDataStructure in, BaseDataStructure out) {
                    transform.accept(in, out);
                }

                @Override
                public void readParameters(DRDataInputStream dis) {}
            };
        }

        @Override
        public String getTaskName() {
            return "Anonymous";
        }

        @Override
        public String getTaskCode() {
            // Must match the literal checked by VertexDataContainer.isAnonymousTransform.
            return "ANONYMOUS";
        }

        @Override
        public AbstractDRTask getImplementation() {
            return task;
        }
    }

    public static class Task implements BaseTask {
        final AbstractDRTask task;
        final String taskName;
        final String taskCode;

        /**
         * Parameters are read eagerly from the path the strategy gives for this vertex name and
         * task code. A failure leaves the constructor as a checked Exception, which createTask
         * wraps.
         */
        Task(ResourcePathStrategy resourcePathStrategy, AbstractDRTask task, String taskName, String taskCode) throws Exception {
            this.task = task;
            this.taskName = taskName;
            this.taskCode = taskCode;
            this.task.readParameters(resourcePathStrategy.getPath(taskName, taskCode));
            // Tasks that are ResourcePath.Container also receive the strategy, but only after
            // their parameters have already been read.
            if (this.task instanceof ResourcePath.Container) {
                ((ResourcePath.Container) this.task).setStrategy(resourcePathStrategy);
            }
        }

        @Override
        public String getTaskName() {
            return taskName;
        }

        @Override
        public String getTaskCode() {
            return taskCode;
        }

        @Override
        public AbstractDRTask getImplementation() {
            return task;
        }
    }

    /**
     * Placeholder for the IDLE action. Its implementation ignores both readParameters overloads,
     * so no resources are looked up.
     */
    static class IdleTask implements BaseTask {
        final String taskName;
        final String taskCode;
        final AbstractDRTask task = new AbstractDRTask() {
            @Override
            public void readParameters(String resourcename) {}

            @Override
            public void readParameters(DRDataInputStream dis) {}
        };

        IdleTask(String taskName, String taskCode) {
            this.taskName = taskName;
            this.taskCode = taskCode;
        }

        @Override
        public String getTaskName() {
            return taskName;
        }

        @Override
        public String getTaskCode() {
            return taskCode;
        }

        @Override
        public AbstractDRTask getImplementation() {
            return task;
        }
    }

    /**
     * Builds a DataPreprocessor from three resources found under the vertex name. The reported
     * task code is always DP.
     */
    static class DataProcessor implements BaseTask {
        final DataPreprocessor dataPreprocessor;
        final String vertexName;

        DataProcessor(ResourcePathStrategy resourcePathStrategy, String taskName) throws Exception {
            vertexName = taskName;
            final String dataConversionsPath = resourcePathStrategy.getPath(vertexName, "data_conversions");
            final String featureTransformationsPath = resourcePathStrategy.getPath(vertexName, "feature_transformations");
            final String featureAssignmentsPath = resourcePathStrategy.getPath(vertexName, "feature_assignments");
            dataPreprocessor = new DataPreprocessor(dataConversionsPath, featureTransformationsPath, featureAssignmentsPath);
        }

        @Override
        public String getTaskName() {
            return vertexName;
        }

        @Override
        public String getTaskCode() {
            return Constants.Transformers.DP.name();
        }

        @Override
        public AbstractDRTask getImplementation() {
            return dataPreprocessor;
        }
    }

    /**
     * Reads the same three resources as DataProcessor and wraps the resulting preprocessor in a
     * TimeSeriesDataPreprocessor, together with the path of the ts_preprocessing resource.
     */
    static class TSDataProcessor implements BaseTask {
        final TimeSeriesDataPreprocessor dataPreprocessor;
        final String vertexName;

        TSDataProcessor(ResourcePathStrategy resourcePathStrategy, String taskName) throws Exception {
            vertexName = taskName;
            final String dataConversionsPath = resourcePathStrategy.getPath(vertexName, "data_conversions");
            final String featureTransformationsPath = resourcePathStrategy.getPath(vertexName, "feature_transformations");
            final String featureAssignmentsPath = resourcePathStrategy.getPath(vertexName, "feature_assignments");
            final Transformer preprocessor = new DataPreprocessor(dataConversionsPath, featureTransformationsPath, featureAssignmentsPath);
            final String tsParams = resourcePathStrategy.getPath(vertexName, "ts_preprocessing");
            dataPreprocessor = new TimeSeriesDataPreprocessor(preprocessor, tsParams);
        }

        @Override
        public String getTaskName() {
            return vertexName;
        }

        @Override
        public String getTaskCode() {
            // Reports DP like the non-time-series variant, so the isDP checks treat both alike.
            return Constants.Transformers.DP.name();
        }

        @Override
        public AbstractDRTask getImplementation() {
            return dataPreprocessor;
        }
    }

    /**
     * Maps a vertex name and a code to a resource location for one model id. It is Serializable so
     * it can be stored with the serializable factory and with tasks that hold it.
     */
    public static abstract class ResourcePathStrategy implements Serializable, ResourcePath.Strategy {
        public final String modelId;

        ResourcePathStrategy(final String modelId) {
            this.modelId = modelId;
        }

        @Override
        abstract public String getPath(String vertexName, String code);
    }

    static class ResourcePathByString extends ResourcePathStrategy {
        private final String subModelPath;

        ResourcePathByString(final String modelId) {
            this(modelId, null);
        }

        ResourcePathByString(final String modelId, final String subModelPath) {
            super(modelId);
            this.subModelPath = subModelPath;
        }

        @Override
        public String getPath(String vertexName, String code) {
            if (subModelPath == null) {
                // With modelId "42", vertex "v1", code "params" and no sub-model path, this yields
                // "/dr42/v1/params". With sub-model path "sub" it yields "/dr42/sub/v1/params".
                return "/dr" + modelId + "/" + vertexName + "/" + code;
            } else {
                return "/dr" + modelId + "/" + subModelPath + "/" + vertexName + "/" + code;
            }
        }
    }

    static class ResourcePathByClass extends ResourcePathStrategy {
        ResourcePathByClass(String modelId) {
            super(modelId);
        }

        /**
         * On every call, creates a new instance of a class named from the model id and the vertex
         * name, using its no-arg constructor. It then asks VertexHelper for the path of code
         * relative to that instance. Reflection failures are rethrown as unchecked
         * RuntimeExceptions.
         */
        @Override
        public String getPath(String vertexName, String code) {
            Object object;
            try {
                object = Class.forName(String.format("com.dorralin.prediction.dr61b98f49888fc5af78e8597e.dr%s.%s", modelId, vertexName)).newInstance();
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            return VertexHelper.getResourcePath(object, code);
        }
    }

    TaskFactory(ResourcePathStrategy resourcePathStrategy) {
        this.resourcePathStrategy = resourcePathStrategy;
    }

    /**
     * Non-time-series shorthand for the four-argument overload.
     */
    public BaseTask buildTask(final String taskName, final String taskCode, final String taskType) {
        return getTask(taskName, taskCode, taskType, false);
    }

    public BaseTask buildTask(final String taskName, final String taskCode, final String taskType, boolean isTS) {
        return getTask(taskName, taskCode, taskType, isTS);
    }

    public BaseTask buildAnonymousTask(BiConsumer<BaseDataStructure, BaseDataStructure> transform) {
        return new AnonymousTask(transform);
    }

    public ResourcePathStrategy getResourcePathStrategy() {
        return resourcePathStrategy;
    }

    /**
     * The DP code accepts only the TRANSFORM action's string as taskType; any other taskType
     * throws "Wrong method for DP". DP tasks bypass the class cache, while every other code goes
     * to createTask.
     */
    private BaseTask getTask(final String vertexName, final String taskCode, final String taskType, boolean isTS) {
        if (taskCode.equals(Constants.Transformers.DP.name())) {
            if (!Constants.Action.TRANSFORM.getAction().equals(taskType)) {
                throw new RuntimeException("Wrong method for DP");
            }
            if (isTS) {
                return getTsDpTask(vertexName);
            }
            return getDpTask(vertexName);
        } else {
            return createTask(vertexName, taskType, taskCode);
        }
    }

    /**
     * Checked failures while building the preprocessor are rethrown unchecked, with the vertex
     * name in the message.
     */
    private BaseTask getDpTask(final String vertexName) {
        try {
            return new DataProcessor(resourcePathStrategy, vertexName);
        } catch (Exception e) {
            final String message = "An exception for vertex name: " + vertexName;
            throw new RuntimeException(message, e);
        }
    }

    private BaseTask getTsDpTask(final String vertexName) {
        try {
            return new TSDataProcessor(resourcePathStrategy, vertexName);
        } catch (Exception e) {
            final String message = "An exception for vertex name: " + vertexName;
            throw new RuntimeException(message, e);
        }
    }

    /**
     * The cache key is the task code alone. A ClassNotFoundException is rethrown unchecked and
     * computeIfAbsent then stores no entry, so a later call for that code tries the lookup again.
     */
    private Class<?> getClass(final String taskCode, final String clazz) {
        return classMap.computeIfAbsent(taskCode, s -> {
            try {
                return Class.forName(clazz);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        });
    }

    private BaseTask createTask(final String vertexName, final String taskType, final String taskCode) {
        // The action is resolved from both the type string and the task code.
        final Constants.Action action = Constants.Action.fromString(taskType, taskCode);
        try {
            Class<?> clazz;
            switch (action) {
                case TRANSFORM:
                    // Transformer and estimator classes are looked up through different Constants
                    // tables, but both are cached under the same task-code key.
                    clazz = getClass(taskCode, Constants.getTransformerClass(taskCode));
                    break;
                case PREDICT:
                case PREDICT_MARGIN:
                    clazz = getClass(taskCode, Constants.getEstimatorClass(taskCode));
                    break;
                // IDLE returns before any class lookup or parameter read.
                case IDLE:
                    return new IdleTask(vertexName, taskCode);
                default:
                    throw new RuntimeException(String.format("Wrong method [%s] for task", taskType));
            }
            // The loaded class needs an accessible no-arg constructor and must be an
            // AbstractDRTask. Otherwise instantiation or the cast fails, and the catch below wraps
            // the error.
            return new Task(resourcePathStrategy, (AbstractDRTask) clazz.newInstance(), vertexName, taskCode);
        } catch (Exception e) {
            // Keeps the cause's message and appends the vertex name. If the cause has no message,
            // the text starts with "null".
            final String message = e.getMessage() + "\nAn exception during creation of the vertex: " + vertexName + "\n";
            throw new RuntimeException(message, e);
        }
    }
}
