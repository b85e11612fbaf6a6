/*
 * Creates a CSV-backed IReader over a character stream, splitting fields on the given delimiter.
 */
package com.dorralin.prediction.dr5f88c4183e5014130c44f948.io;

import java.io.Reader;

public class ReaderFactory {

    public IReader getCsvReader(Reader reader, char fieldSeparator) {
        return new CsvReader(reader, fieldSeparator);
    }

}
