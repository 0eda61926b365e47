package priority;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.google.android.datatransport.Priority;

import java.util.HashMap;

public final class PriorityMapping
{
    @SuppressWarnings({"RedundantSuppression", "unchecked"})
    private static SparseArray<Priority> priorityByValue = new SparseArray();
    @SuppressWarnings({"RedundantSuppression", "unchecked"})
    private static HashMap<Priority, Integer> valueByPriority = new HashMap();
    /**
     * The array priorityByValue is built as the exact inverse of valueByPriority, so every value
     * round-trips. For example, HIGHEST maps to 2, and 2 maps back to HIGHEST.
     */
    static
    {
        valueByPriority.put(Priority.DEFAULT, 0);
        valueByPriority.put(Priority.VERY_LOW, 1);
        valueByPriority.put(Priority.HIGHEST, 2);
        for (Priority p : valueByPriority.keySet()) {
            priorityByValue.append(valueByPriority.get(p), p);
        }
    }

    /**
     * Throws for any priority other than the three registered above.
     */
    public static int toInt(@NonNull Priority priority) {
        Integer priorityValue = valueByPriority.get(priority);
        if (priorityValue == null) {
            throw new IllegalStateException("PriorityMapping is missing known Priority value " + priority);
        }

        return priorityValue;
    }

    // Only known priorities should be used.
    @NonNull
    public static Priority valueOf(int priorityValue) {
        // Only 0, 1 and 2 resolve; any other value throws.
        Priority priority = priorityByValue.get(priorityValue);
        if (priority == null) {
            throw new IllegalArgumentException("Unknown Priority for value " + priorityValue);
        }

        return priority;
    }
}
