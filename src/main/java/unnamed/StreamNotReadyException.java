/*
 * Checked exception that startStream throws when the stream folder is not a directory.
 */
package unnamed;

public class StreamNotReadyException extends Exception {
    public StreamNotReadyException(String message) {
        super(message);
    }
}
