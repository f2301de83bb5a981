// Stand-in for the cloud messaging SDK, which no registry serves: what a caller asks of a
// connection. Connections on this machine's loopback are fast and send uncompressed whatever
// is asked, so nothing reads it.
package amazon.communication.connection;

public class Policy {

    private Policy() {
    }

    public static class Builder {

        public Builder setIsLowLatencyNecessary(boolean lowLatencyNecessary) {
            return this;
        }

        public Builder setCompressionOption(CompressionOption compressionOption) {
            return this;
        }

        public Policy build() {
            return new Policy();
        }
    }
}
