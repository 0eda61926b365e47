// Stand-in for kotlin.coroutines.Continuation (obfuscated a4, not served): the caller's handle
// passed along a collection; the flow pieces here run straight through and never resume it.
package a4;

public interface Continuation<T> {
}
