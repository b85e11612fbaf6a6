/*
 * Command-line entry point that hands all arguments to a BatchProcessor run.
 */
package com.dorralin.prediction;

import com.dorralin.batch.processor.BatchProcessor;

public class CommandLinePredictor {

    public static void main(String[] args) {
        new BatchProcessor("dr61b98f49888fc5af78e8597e").run(args);
    }

}
