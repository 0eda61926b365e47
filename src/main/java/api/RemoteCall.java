package api;

/**
 * The work of a call: runs on the connected client and completes the task source it is given.
 */
public interface RemoteCall {
    void call(Object serviceClient, Object taskSource);
}
