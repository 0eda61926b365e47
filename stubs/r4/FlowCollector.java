// Stand-in for kotlinx.coroutines.flow.FlowCollector (obfuscated r4, not served).
package r4;

import a4.Continuation;
import x3.Unit;

public interface FlowCollector<T> {
    Object emit(T value, Continuation<? super Unit> continuation);
}
