/*
 * Reads CSV text and turns each record into an ordered map from unquoted header name to unquoted
 * value. The constructor buffers the input, peeks at its start to pick a line separator, sets up
 * the parser, takes the header row, rejects duplicate headers and builds the schema. After that,
 * hasNext and next just pull records from the parser's iterator.
 */
package com.dorralin.prediction.dr61b98f49888fc5af78e8597e.io;

import com.univocity.parsers.common.IterableResult;
import com.univocity.parsers.common.ParsingContext;
import com.univocity.parsers.common.ResultIterator;
import com.univocity.parsers.common.record.Record;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Iterator implementation and StreamReader wrapper
 */
class CsvReader implements IReader {
    private final ResultIterator<Record, ParsingContext> records;
    private final String[] headerLabels;
    private final Map<String, Integer> headerMap;

    CsvReader(final Reader reader, final Character delimiter) {
        // The buffer supports the mark and reset used to peek for line endings before the parser
        // reads from the same reader.
        BufferedReader bufferedReader = new BufferedReader(reader);
        CsvParser csvParser = buildCsvParser(delimiter, bufferedReader);
        IterableResult<Record, ParsingContext> iterableResult = csvParser.iterateRecords(bufferedReader);
        String[] headerLabels = iterableResult.getContext().parsedHeaders();
        validateHeaders(headerLabels);
        this.headerLabels = headerLabels;
        this.records = iterableResult.iterator();
        this.headerMap = buildHeaderMap(headerLabels);
    }

    private static CsvParser buildCsvParser(Character delimiter, BufferedReader bufferedReader) {
        CsvParserSettings settings = new CsvParserSettings();
        if (delimiter == null) {
            settings.detectFormatAutomatically();
        } else {
            settings.detectFormatAutomatically(delimiter);
        }
        settings.setHeaderExtractionEnabled(true);
        settings.setMaxCharsPerColumn(-1);
        // Null fields become empty strings, which keeps removeQuotes from being called on null.
        settings.setNullValue("");
        settings.setMaxColumns(20000);
        settings.trimValues(false);
        // Quotes stay in the parsed text, which is why names and values pass through removeQuotes.
        settings.setKeepQuotes(true);
        // When a separator is found, the parser's own line separator detection is turned off and
        // the found one is used.
        tryToDetectLineSeparator(bufferedReader).ifPresent(lineSeparator -> {
            settings.setLineSeparatorDetectionEnabled(false);
            settings.getFormat().setLineSeparator(lineSeparator);
        });
        return new CsvParser(settings);
    }

    private static Optional<String> tryToDetectLineSeparator(BufferedReader bufferedReader) {
        try {
            // The 4096 read limit equals the buffer size below, so reset stays valid after the
            // single read.
            bufferedReader.mark(4096);  // signal to the reader to save the current position
            char[] chars = new char[4096];  // character buffer
            int charCount = bufferedReader.read(chars);  // read the first few thousand characters
            bufferedReader.reset();  // back to the initial position
            Set<String> uniqueLineEndings = new HashSet<>();  // set for collecting line endings
            for (int i = 0; i < charCount; i++) {  // find all the line endings
                if (chars[i] == '\r' && i + 1 < charCount && chars[i + 1] == '\n') {
                    uniqueLineEndings.add("\r\n");
                    i++;
                } else if (chars[i] == '\r' || chars[i] == '\n') {
                    uniqueLineEndings.add(String.valueOf(chars[i]));
                }
            }
            // For example, a sample ending every line in CR LF yields only "\r\n", which is then
            // used.
            if (uniqueLineEndings.size() == 1) {  // only one type of line endings was found
                return Optional.of(uniqueLineEndings.iterator().next());  // so use it
            } else {
                // With mixed endings such as CR LF and LF, the two-character one is dropped and a
                // single-character one is chosen, whichever the set yields first. With none found,
                // the result is empty and automatic detection stays on.
                return uniqueLineEndings.stream()
                        .filter(s -> s.length() == 1)  // only one-character endings
                        .findFirst();  // and just take the first one
            }
        } catch (IOException ignore) {
            return Optional.empty();  // in case of I/O error, just return empty
        }
    }

    private static void validateHeaders(String[] headers) {
        Set<String> uniqueHeaders = new HashSet<>(headers.length);
        for (String header : headers) {
            if (uniqueHeaders.contains(header)) {
                throw new IllegalArgumentException("Csv file contains duplicated headers.");
            } else {
                uniqueHeaders.add(header);
            }
        }
    }

    private static Map<String, Integer> buildHeaderMap(String[] headerLabels) {
        Map<String, Integer> headerMap = new LinkedHashMap<>();
        for (int i = 0; i < headerLabels.length; i++) {
            // Positions are keyed by the unquoted label, in header order.
            headerMap.put(removeQuotes(headerLabels[i]), i);
        }
        return headerMap;
    }

    @Override
    public boolean hasNext() {
        return records.hasNext();
    }

    @Override
    public LinkedHashMap<String, ?> next() {
        Record record = records.next();
        // Extra values past the header count are dropped, and a short row gives a map with fewer
        // keys.
        int recordSize = Math.min(record.getValues().length, headerLabels.length);
        LinkedHashMap<String, Object> result = new LinkedHashMap<>(headerLabels.length);
        for (int columnIndex = 0; columnIndex < recordSize; columnIndex++) {
            String columnName = headerLabels[columnIndex];
            // Looks up by the raw header label, while the map key is the unquoted one.
            String columnValue = record.getString(columnName);
            result.put(removeQuotes(columnName), removeQuotes(columnValue));
        }
        return result;
    }

    private static String removeQuotes(String value) {
        // For example, "ab" with its quotes becomes ab, and "a"b becomes ab because the second
        // quote is removed wherever it sits; values not starting with a quote are returned
        // unchanged.
        if (value.startsWith("\"")) {
            value = value.replaceFirst("\"", "");
            if (value.endsWith("\"")) {
                value = value.substring(0, value.length() - 1);
            } else {
                value = value.replaceFirst("\"", "");
            }
        }
        return value;
    }


    @Override
    public void remove() {
        //Do nothing
    }

    @Override
    public Map<String, Integer> getSchema() {
        return headerMap;
    }
}
