// Stand-in for kotlinx.coroutines.flow.Flow (obfuscated r4, not served): collect hands each
// value to the collector.
package r4;

import a4.Continuation;
import x3.Unit;

public interface Flow<T> {
    Object collect(FlowCollector<? super T> collector, Continuation<? super Unit> continuation);
}
