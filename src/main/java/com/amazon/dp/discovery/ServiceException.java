/*
 * Unchecked exception for service failures, so methods can throw it without declaring it.
 */
package com.amazon.dp.discovery;

public class ServiceException extends RuntimeException {
    private static final long serialVersionUID = -1L;

    public ServiceException() {
    }

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }

    /**
     * The message stays null here because no message constructor runs.
     */
    public ServiceException(Throwable cause) {
        initCause(cause);
    }

    public String getMessage() {
        return super.getMessage();
    }
}
