// Stand-in for the obfuscated r4.g, a kotlinx flow operator (no served class has that name): a flow that collects the
// given flow and passes each value on to its own collector.
package r4;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class g_2<T> implements Flow<T> {
    private final Flow<? extends T> upstream;

    private g_2(Flow<? extends T> upstream) {
        this.upstream = upstream;
    }

    public static <T> Flow<T> a(Flow<? extends T> flow) {
        return new g_2<T>(flow);
    }

    @Override
    public Object collect(final FlowCollector<? super T> collector, Continuation<? super Unit> continuation) {
        return upstream.collect(new FlowCollector<T>() {
            @Override
            public Object emit(T value, Continuation<? super Unit> c) {
                return collector.emit(value, c);
            }
        }, continuation);
    }
}
