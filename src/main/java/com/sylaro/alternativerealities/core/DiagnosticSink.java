/*
 * Receives error reports; standardError prints a prefixed message to stderr, plus the stack trace
 * when an error is given.
 */
package com.sylaro.alternativerealities.core;

@FunctionalInterface
public interface DiagnosticSink {
    void log(String message, Throwable error);

    static DiagnosticSink standardError() {
        return (message, error) -> {
            System.err.println("[Alternative Realities] " + message);
            if (error != null) {
                error.printStackTrace(System.err);
            }
        };
    }
}
