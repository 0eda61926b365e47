/*
 * Two static generic helpers that forward to other classes: one turns a Flow into a Flow, the
 * other builds a Flow from a block receiving a FlowCollector.
 */
package r4;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class e_2
{
    public static final <T> Flow<T> a(Flow<? extends T> flow)
    {
        return g_2.a(flow);
    }

    public static final <T> Flow<T> b(Function2<? super FlowCollector<? super T>, ? super Continuation<? super Unit>, ? extends Object> block)
    {
        return f_2.a(block);
    }

}
