package lib.runtime.core;

import java.util.logging.Level;

/**
 * A log sink: a message, or a message with its throwable, at a java.util.logging level.
 */
public interface Logger {
    void log(Level level, String message);

    void logThrowable(Level level, String message, Throwable throwable);
}
