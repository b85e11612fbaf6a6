/*
 * Writes each message's rows to a shared output stream as CSV records in Excel style with a
 * configurable delimiter. New writer and printer objects wrap the same stream on every call and
 * are flushed at the end of it, so the stream is never closed here. Only the first successfully
 * written chunk adds a header line, taken from the keys of its first row. Every row is written as
 * its values in map iteration order, so all rows must list their columns in the same order as that
 * first row for the columns to line up.
 */
package com.dorralin.prediction.dr5f88c4183e5014130c44f948.engine.callback;

import com.dorralin.prediction.dr5f88c4183e5014130c44f948.engine.interfaces.ICallback;
import com.dorralin.prediction.dr5f88c4183e5014130c44f948.engine.interfaces.Message;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

class OutputStreamCallback implements ICallback {

    protected final char delimiter;
    protected final Charset charset;
    protected final OutputStream outputStream;
    /**
     * Counts chunks written so far; while it is zero, the next call writes the header line.
     */
    private int processedChunks;

    protected OutputStreamCallback(OutputStream outputStream, char delimiter, Charset charset) {
        this.outputStream = outputStream;
        this.delimiter = delimiter;
        this.charset = charset;
        processedChunks = 0;
    }

    @Override
    public void callback(Message message) {
        try {
            OutputStreamWriter sw = new OutputStreamWriter(outputStream, charset);
            BufferedWriter bw = new BufferedWriter(sw);
            CSVPrinter printer = null;
            // Only the first chunk carries the header line
            if (processedChunks == 0) {
                // An empty first message makes get(0) throw IndexOutOfBoundsException before
                // anything is written.
                printer = new CSVPrinter(bw, CSVFormat.EXCEL
                    .withDelimiter(delimiter)
                    .withHeader(retrieveHeaders( (LinkedHashMap<String, ?>) message.getContent().get(0))));
            } else {
                printer = new CSVPrinter(bw, CSVFormat.EXCEL
                    .withDelimiter(delimiter));
            }
            for (LinkedHashMap<String, ?> result : message.getContent()) {
                printer.printRecord(result.values());
            }
            // Flushing pushes the buffered text into the stream, because the BufferedWriter is
            // dropped after this call and would otherwise lose it.
            printer.flush();
            // The count is increased only after a successful write, so if the first chunk fails,
            // the next call writes the header again.
            processedChunks++;
        } catch (IOException ioException){
            // The IOException is rethrown unchecked because ICallback.callback declares no checked
            // exceptions.
            throw new RuntimeException(ioException);
        }
    }

    protected String[] retrieveHeaders(LinkedHashMap<String, ?> input){
        String[] result = new String[input.size()];
        int i = 0;
        for (String key : input.keySet()){
            result[i++] = key;
        }
        return result;
    }
}
