/*
 * Writes each message's rows to an output stream as CSV, emitting a header row from the first
 * row's keys before the first chunk and flushing after every chunk.
 */
package com.dorralin.prediction.dr61b98f49888fc5af78e8597e.engine.callback;

import com.dorralin.prediction.dr61b98f49888fc5af78e8597e.engine.interfaces.ICallback;
import com.dorralin.prediction.dr61b98f49888fc5af78e8597e.engine.interfaces.Message;
import com.univocity.parsers.csv.Csv;
import com.univocity.parsers.csv.CsvWriter;
import com.univocity.parsers.csv.CsvWriterSettings;

import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;

/**
 * Callback writing output into OutputStream
 */
class OutputStreamCallback implements ICallback {
    private final CsvWriter csvWriter;
    /**
     * Counts handled chunks; only the zero check for writing headers uses it.
     */
    private int processedChunks;

    protected OutputStreamCallback(OutputStream outputStream, Character delimiter, Charset charset){
        CsvWriterSettings settings = Csv.writeExcel();
        if (delimiter != null) {
            settings.getFormat().setDelimiter(delimiter);
        }
        // -1 lifts the per-column length limit, matching the reader's setting.
        settings.setMaxCharsPerColumn(-1);
        settings.setMaxColumns(20000);
        this.csvWriter = new CsvWriter(outputStream, charset, settings);
        this.processedChunks = 0;
    }

    @Override
    public void callback(Message message) {
        if (processedChunks == 0) {
            // Requires the first message to hold at least one row; its key order fixes the column
            // order for all output.
            csvWriter.writeHeaders(retrieveHeaders(message.getContent().get(0)));
        }
        for (LinkedHashMap<String, ?> result : message.getContent()) {
            // Values go out in each map's insertion order, so rows line up with the headers only
            // when their keys follow the same order.
            csvWriter.writeRow(result.values());
        }
        csvWriter.flush();
        processedChunks++;
    }

    protected String[] retrieveHeaders(LinkedHashMap<String, ?> input) {
        return input.keySet().toArray(new String[0]);
    }


}
