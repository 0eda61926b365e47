// Stand-in for the obfuscated r4.f, a kotlinx flow builder (no served class has that name): a flow that runs the block
// with the collector each time it is collected.
package r4;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class f_2<T> implements Flow<T> {
    private final Function2<? super FlowCollector<? super T>, ? super Continuation<? super Unit>, ? extends Object> block;

    private f_2(Function2<? super FlowCollector<? super T>, ? super Continuation<? super Unit>, ? extends Object> block) {
        this.block = block;
    }

    public static <T> Flow<T> a(Function2<? super FlowCollector<? super T>, ? super Continuation<? super Unit>, ? extends Object> block) {
        return new f_2<>(block);
    }

    @Override
    public Object collect(FlowCollector<? super T> collector, Continuation<? super Unit> continuation) {
        return block.invoke(collector, continuation);
    }
}
