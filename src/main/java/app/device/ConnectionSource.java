package app.device;

/**
 * Marker for the classes that work on the controller connection.
 */
public interface ConnectionSource {
}
