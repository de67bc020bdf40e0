package util;

// Exception that does not record a stack trace
public class NoStackException extends Exception {
    /**
     * Use for control flow where the trace is not needed.
     */
    public NoStackException(String message) {
        super(message);
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
        // Returning without filling skips the costly stack walk.
        return this;
    }
}
