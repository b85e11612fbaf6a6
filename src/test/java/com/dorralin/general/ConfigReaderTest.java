/*
 * Checks that a ConfigReader.ValidationInputParams that went through Java serialization still
 * stores and returns time-series options.
 */
package com.dorralin.general;

import com.dorralin.prediction.TimeSeriesOptions;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import static org.junit.Assert.assertSame;

public class ConfigReaderTest {

    @Test
    public void validationInputParamsKeepTimeSeriesOptionsAfterSerialization() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
            // A default instance is written and read back, so the test checks the object as it is
            // after deserialization.
            oos.writeObject(new ConfigReader.ValidationInputParams());
        }
        ConfigReader.ValidationInputParams params;
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            params = (ConfigReader.ValidationInputParams) ois.readObject();
        }
        // A forecast date range request with both bounds null.
        TimeSeriesOptions options = new TimeSeriesOptions.Builder().buildForecastDateRangeRequest(null, null);
        params.setTsOptions(options);
        // assertSame requires the exact instance that was set, not an equal copy.
        assertSame(options, params.getTsOptions());
    }
}
