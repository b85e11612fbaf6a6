/*
 * Base for scorers that take one chunk of input rows in a Message and return a Message of result
 * rows. The result rows keep the input order, chunk index and last flag. Subclasses supply predict
 * for a single row and the score column names. A row rejected with IllegalArgumentException
 * becomes a row of empty strings plus an error entry. If failFast is set, that exception is
 * rethrown instead. A logger is created lazily when none was given.
 */
package com.dorralin.prediction.dr61b98f49888fc5af78e8597e.engine;

import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.dr61b98f49888fc5af78e8597e.engine.interfaces.Message;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractAdapter<PredictorT> implements IScorer {

    protected final PredictorT predictor;
    protected String[] scoreNames;
    protected volatile Logger logger;
    protected Set<String> passthroughColumns;
    protected ExplanationParams params;
    private int chunkSize;
    private boolean failFast;

    protected AbstractAdapter(PredictorT predictor) {
        this(predictor, null, BatchExecutorBuilder.CHUNK_SIZE_DEFAULT, new HashSet<String>(), false, null);
    }

    protected AbstractAdapter(PredictorT predictor, Logger logger, int chunkSize, Set<String> passthroughColumns, boolean failFast, ExplanationParams params) {
        this.predictor = predictor;
        this.logger = logger;
        this.chunkSize = chunkSize;
        this.passthroughColumns = passthroughColumns;
        this.failFast = failFast;
        this.params = params;
    }

    @Override
    public Message process(final Message requestMessage) {
        int chunkIndex = requestMessage.getChunkIndex();
        ArrayList<LinkedHashMap<String, ?>> results = new ArrayList<>(requestMessage.getContent().size());
        List<String> errors = new ArrayList<>();
        final List<LinkedHashMap<String, ?>> rowsToScore = requestMessage.getContent();

        for (int rowIndex = 0; rowIndex < rowsToScore.size(); rowIndex++) {
            // One-based position in the whole input: chunk 2 with chunkSize 150 and row 0 gives
            // 2*150+0+1 = 301. The cast to long happens before the multiply, so large chunk
            // indexes don't overflow int.
            final long absoluteRowIndex = (long) chunkIndex * chunkSize + rowIndex + 1;
            final LinkedHashMap<String, ?> row = rowsToScore.get(rowIndex);
            LinkedHashMap<String, ?> result;

            try {
                long start = System.nanoTime();
                ScoreAdapter<?> score = predict(row);
                long end = System.nanoTime();

                getLogger().debug("{row_index:[{}],{},elapsed_nanoseconds:[{}]}", absoluteRowIndex, score, end - start);
                result = score.toRow();
            } catch (IllegalArgumentException validationException) {
                String errorMessage = absoluteRowIndex + " row couldn't be scored. " + validationException.getMessage();
                getLogger().error(errorMessage);
                errors.add(errorMessage);
                if (failFast) {
                    throw validationException;
                }

                // The placeholder maps every score name to an empty string, keeping the results
                // list aligned row for row with the input.
                LinkedHashMap<String, Object> errorResult = new LinkedHashMap<>();
                for (String label : getScoreNames()) {
                    errorResult.put(label, "");
                }
                result = errorResult;
            }

            results.add(result);
        }

        return new Message(results, requestMessage.getChunkIndex(), requestMessage.isLast(), errors);
    }

    protected abstract ScoreAdapter<?> predict(LinkedHashMap<String, ?> row);

    /**
     * Cached after the first call, so retrieveScoreNames runs once unless it returns null.
     */
    protected String[] getScoreNames() {
        if (scoreNames == null) {
            this.scoreNames = retrieveScoreNames();
        }
        return scoreNames;
    }

    protected abstract String[] retrieveScoreNames();

    /**
     * Double-checked locking. The volatile logger field makes the instance created here visible to
     * other threads.
     */
    protected Logger getLogger() {
        if (logger == null) {
            synchronized (this) {
                if (logger == null) {
                    this.logger = LoggerFactory.getLogger(AbstractAdapter.class);
                }
            }
        }
        return logger;
    }
}
