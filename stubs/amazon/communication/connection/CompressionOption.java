// Stand-in for the cloud messaging SDK, which no registry serves: whether a connection may
// compress what it sends.
package amazon.communication.connection;

public enum CompressionOption {
    ALLOWED
}
