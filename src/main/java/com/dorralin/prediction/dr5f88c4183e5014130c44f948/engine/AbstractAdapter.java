/*
 * Base for scorers that run a predictor over one chunk of CSV rows at a time. process hands each
 * row to the subclass's predict and turns the Score into an output row. A row that throws
 * IllegalArgumentException is logged and recorded as an error, and an all-empty row of score
 * columns takes its place, unless fail-fast is on, in which case the exception propagates. Score
 * names and the logger are created on first use and then reused. The reply keeps the request's
 * chunk index and last-chunk flag.
 */
package com.dorralin.prediction.dr5f88c4183e5014130c44f948.engine;

import com.dorralin.prediction.dr5f88c4183e5014130c44f948.engine.interfaces.Message;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractAdapter<PredictorT> implements IScorer {

    protected final PredictorT predictor;
    protected String[] scoreNames;
    protected Logger logger;
    protected Set<String> passthroughColumns;

    /**
     * Used only to turn a row's position within its chunk into a row number across the whole
     * input, so it must match the chunk size used to build the messages.
     */
    private int chunkSize;
    private boolean failFast;

    protected AbstractAdapter(PredictorT predictor) {
        // Defaults: logger created on first use, chunk size 150, no passthrough columns, errors do
        // not stop processing.
        this(predictor, null, 150, new HashSet<String>(), false);
    }

    protected AbstractAdapter(PredictorT predictor, Logger logger, int chunkSize, Set<String> passthroughColumns, boolean failFast) {
        this.predictor = predictor;
        this.logger = logger;
        this.chunkSize = chunkSize;
        this.passthroughColumns = passthroughColumns;
        this.failFast = failFast;
    }

    @Override
    public Message process(Message requestMessage) {
        int chunkIndex = requestMessage.getChunkIndex();
        ArrayList<LinkedHashMap<String, ?>> results = new ArrayList<>(requestMessage.getContent().size());
        List<String> errors = new ArrayList<>();
        List<LinkedHashMap<String, ?>> rowsToScore = requestMessage.getContent();

        long start = 0;
        long end = 0;
        for (int rowIndex = 0; rowIndex < rowsToScore.size(); rowIndex++) {
            // 1-based row number across the input: chunk 2 with chunk size 150, row 0 gives 2 *
            // 150 + 0 + 1 = 301.
            long absoluteRowIndex = chunkIndex * chunkSize + rowIndex + 1;
            LinkedHashMap<String, ?> row = rowsToScore.get(rowIndex);
            LinkedHashMap<String, ?> result;
            try {
                // Only the predict call is timed; conversion to a row is outside the measured
                // span.
                start = System.nanoTime();
                Score score = predict(row);
                end = System.nanoTime();
                getLogger().debug("{row_index:[{}],{},elapsed_nanoseconds:[{}]}", absoluteRowIndex, score, (end - start));
                result = score.toRow();
            } catch(IllegalArgumentException validationException) {
                String errorMessage = absoluteRowIndex + " row couldn't be scored. " + validationException.getMessage();
                getLogger().error(errorMessage);
                errors.add(errorMessage);
                // Under fail-fast the error is still logged, but the exception replaces the reply,
                // so the collected errors are not returned.
                if (failFast) {
                    throw validationException;
                }
                // Failed rows get empty values for every score column
                LinkedHashMap<String, Object> errorResult = new LinkedHashMap<>();
                for (String label: getScoreNames()) {
                    errorResult.put(label, "");
                }
                result = errorResult;
            }
            results.add(result);
        }
        // Results hold one row per input row, in input order, with failed rows in their place.
        return new Message(
                results,
                requestMessage.getChunkIndex(),
                requestMessage.isLast(),
                errors
        );
    }

    protected abstract Score predict(LinkedHashMap<String, ?> row);

    /**
     * Computed once by the subclass and cached in scoreNames for later calls, including the empty
     * rows built for failures.
     */
    protected String[] getScoreNames() {
        if(scoreNames == null) {
            scoreNames = retrieveScoreNames();
        }
        return scoreNames;
    }

    protected abstract String[] retrieveScoreNames();

    private String joinLine(List<Map.Entry<String, ?>> row) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < row.size(); i++) {
            Map.Entry<String, ?> feature = row.get(i);
            sb.append(feature.getKey()).append("=[").append(feature.getValue().toString()).append("]");

            if (i < row.size() - 1) {
                sb.append(",");
            }
        }

        return sb.toString();
    }

    /**
     * Uses the logger passed to the constructor if there was one; otherwise creates one for
     * AbstractAdapter on first call, checking again under a lock on this adapter before creating
     * it.
     */
    protected Logger getLogger() {
        if (logger == null) {
            synchronized (this) {
                if (logger == null) {
                    logger = LoggerFactory.getLogger(AbstractAdapter.class);
                }
            }
        }
        return logger;
    }
}
