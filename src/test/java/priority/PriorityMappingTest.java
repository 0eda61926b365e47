/*
 * Checks PriorityMapping in both directions: three fixed codes, a round trip for every Priority
 * value, and the exceptions for codes outside the table and for null.
 */
package priority;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.android.datatransport.Priority;

@RunWith(RobolectricTestRunner.class)
public class PriorityMappingTest {
    @Test
    public void mapsBothWaysAndRefusesUnknownValues() {
        assertEquals(0, PriorityMapping.toInt(Priority.DEFAULT));
        assertEquals(1, PriorityMapping.toInt(Priority.VERY_LOW));
        assertEquals(2, PriorityMapping.toInt(Priority.HIGHEST));
        for (Priority priority : Priority.values()) {
            assertSame(priority, PriorityMapping.valueOf(PriorityMapping.toInt(priority)));
        }
        // Codes 3 and -1 lie outside the table and fail with IllegalArgumentException, while null
        // fails with IllegalStateException instead.
        assertThrows(IllegalArgumentException.class, () -> PriorityMapping.valueOf(3));
        assertThrows(IllegalArgumentException.class, () -> PriorityMapping.valueOf(-1));
        assertThrows(IllegalStateException.class, () -> PriorityMapping.toInt(null));
    }
}
