/*
 * Adapts Apache Commons CSV parsing into an IReader that yields each data row as an ordered map
 * from header label to raw string value. The constructor builds the parser with the first row
 * taken as the header, then inverts the parser's label-to-index map into an array so next() can
 * name each cell by its position.
 */
package com.dorralin.prediction.dr5f88c4183e5014130c44f948.io;

import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

class CsvReader implements IReader {

    private final char delimiter;
    private final CSVParser csvParser;
    private final Iterator<CSVRecord> records;
    private Map<String/*feature*/, Integer/*index*/> header;
    private String[] headerLabels;

    CsvReader(Reader reader, char delimiter) {
        this.delimiter = delimiter;
        try {
            csvParser = new CSVParser(reader, CSVFormat.EXCEL.withHeader().withDelimiter(this.delimiter));
            records = csvParser.iterator();
        } catch (IOException ioException) {
            throw new IllegalArgumentException("Could not parse data", ioException);
        }
        // Must run after the parser is built, because it reads the header map that the parser took
        // from the first row.
        setupHeader();
    }

    @Override
    public boolean hasNext() {
        return records.hasNext();
    }

    @Override
    public LinkedHashMap<String, ?> next() {
        CSVRecord record = records.next();
        // Rows shorter than the header give fewer keys, and cells past the header are dropped: 5
        // cells under 3 labels give 3 entries.
        int recordSize = Math.min(record.size(), headerLabels.length);

        LinkedHashMap<String, Object> result = new LinkedHashMap<>(headerLabels.length);
        for (int columnIndex = 0; columnIndex < recordSize; columnIndex++) {
            String columnName = headerLabels[columnIndex];
            String columnValue = record.get(columnIndex);
            result.put(columnName, columnValue);
        }
        return result;
    }

    @Override
    public void remove() {
    }

    @Override
    public Map<String/*feature*/, Integer/*index*/> getSchema() {
        return header;
    }

    private void setupHeader() {
        header = csvParser.getHeaderMap();
        headerLabels = new String[header.size()];
        for (Map.Entry<String, Integer> entry : header.entrySet()) {
            headerLabels[entry.getValue()] = entry.getKey();
        }
    }
}
