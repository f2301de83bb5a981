package com.amazon.dp.discovery;

/**
 * {@code ClientException} is an exception that indicates an
 * unspecified error in the Discovery client library.
 */
public class ClientException extends RuntimeException {

    private static final long serialVersionUID = -1L;

    /**
     * Constructs a new instance with {@code null} as its detail message.
     */
    public ClientException() {
    }

    /**
     * Constructs a new instance with the specified detail message.
     *
     * @param message String describing why the {@code ClientException} was thrown.
     */
    public ClientException(String message) {
        super(message);
    }

    /**
     * Constructs a new instance with the specified detail message and cause.
     *
     * @param message String describing why the {@code ClientException} was thrown.
     * @param cause The reason this exception was thrown and wrapped.
     */
    public ClientException(String message, Throwable cause) {
        super(message);
        this.initCause(cause);
    }

    /**
     * Constructs a new instance with the specified cause and no detail message.
     *
     * @param cause The reason this exception was thrown and wrapped.
     */
    public ClientException(Throwable cause) {
        super();
        this.initCause(cause);
    }

    @Override
    public String getMessage() {
        return super.getMessage();
    }

}
