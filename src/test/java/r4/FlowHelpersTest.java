/*
 * Builds a flow with e_2.b from a block that emits 1 and 2. It collects that flow directly and
 * then again through e_2.a, and expects the same values in the same order both times.
 */
package r4;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;
import kotlinx.coroutines.flow.Flow;

public class FlowHelpersTest {
    @Test
    public void builtFlowEmitsToItsCollectorAndIsPassedOn() {
        Flow<Integer> flow = e_2.b((collector, continuation) -> {
            collector.emit(1, continuation);
            collector.emit(2, continuation);
            return Unit.INSTANCE;
        });
        List<Integer> direct = new ArrayList<>();
        List<Integer> passed = new ArrayList<>();
        // ArrayList.add always returns true, so each collector returns Unit, and a null
        // continuation is passed because none of these lambdas suspends.
        flow.collect((value, c) -> direct.add(value) ? Unit.INSTANCE : null, null);
        e_2.a(flow).collect((value, c) -> passed.add(value) ? Unit.INSTANCE : null, null);
        assertEquals(Arrays.asList(1, 2), direct);
        assertEquals(Arrays.asList(1, 2), passed);
    }
}
