/*
 * Stores the current stdin, stdout and stderr, swaps in the byte-backed streams, runs the
 * callback, and puts the stored streams back in a finally block. The restore happens even when
 * main throws, so a failing check does not leave the JVM's standard streams redirected.
 */
package com.dorralin.general;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * Runs a check program's main with big-endian doubles on stdin and its stdout in the given stream; stderr is dropped.
 */
public final class CheckStreams {

    /**
     * Unlike Runnable, run may throw checked exceptions, so a main that declares Exception fits
     * here.
     */
    public interface Main {
        void run() throws Exception;
    }

    /**
     * Holds only static helpers and is never instantiated.
     */
    private CheckStreams() {
    }

    public static void run(double[] values, ByteArrayOutputStream output, Main main) throws Exception {
        ByteArrayOutputStream input = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(input);
        for (double value : values) {
            dos.writeDouble(value);
        }
        InputStream in = System.in;
        PrintStream out = System.out;
        PrintStream err = System.err;
        System.setIn(new ByteArrayInputStream(input.toByteArray()));
        // The PrintStream is created with autoflush on and writes straight into the caller's
        // buffer, so the caller can read it once run returns.
        System.setOut(new PrintStream(output, true));
        System.setErr(new PrintStream(new ByteArrayOutputStream()));
        try {
            main.run();
        } finally {
            System.setIn(in);
            System.setOut(out);
            System.setErr(err);
        }
    }
}
