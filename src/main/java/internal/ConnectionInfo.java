package internal;

/**
 * Connection details a client is built with.
 */
public final class ConnectionInfo {
}
