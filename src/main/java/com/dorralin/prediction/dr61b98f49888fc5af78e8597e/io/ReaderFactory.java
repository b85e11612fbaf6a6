/*
 * Creates a CSV reader; a null delimiter leaves the delimiter to automatic detection.
 */
package com.dorralin.prediction.dr61b98f49888fc5af78e8597e.io;

import java.io.Reader;

public class ReaderFactory {

    public IReader getCsvReader(final Reader reader, final Character delimiter){
        return new CsvReader(reader, delimiter);
    }
}
