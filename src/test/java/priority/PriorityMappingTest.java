package priority;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import e.Priority;

@RunWith(RobolectricTestRunner.class)
public class PriorityMappingTest {
    @Test
    public void mapsBothWaysAndRefusesUnknownValues() {
        assertEquals(0, PriorityMapping.a(Priority.DEFAULT));
        assertEquals(1, PriorityMapping.a(Priority.VERY_LOW));
        assertEquals(2, PriorityMapping.a(Priority.HIGHEST));
        for (Priority priority : Priority.values()) {
            assertSame(priority, PriorityMapping.b(PriorityMapping.a(priority)));
        }
        assertThrows(IllegalArgumentException.class, () -> PriorityMapping.b(3));
        assertThrows(IllegalArgumentException.class, () -> PriorityMapping.b(-1));
        assertThrows(IllegalStateException.class, () -> PriorityMapping.a(null));
    }
}
