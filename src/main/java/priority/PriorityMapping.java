package priority;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import e.Priority;

import java.util.HashMap;

public final class PriorityMapping
{
    @SuppressWarnings({"RedundantSuppression", "unchecked"})
    private static SparseArray<Priority> a = new SparseArray();
    @SuppressWarnings({"RedundantSuppression", "unchecked"})
    private static HashMap<Priority, Integer> b = new HashMap();
    /**
     * The array a is built as the exact inverse of b, so every value round-trips. For example,
     * HIGHEST maps to 2, and 2 maps back to HIGHEST.
     */
    static
    {
        b.put(Priority.DEFAULT, 0);
        b.put(Priority.VERY_LOW, 1);
        b.put(Priority.HIGHEST, 2);
        for (Priority p : b.keySet()) {
            a.append(b.get(p), p);
        }
    }

    /**
     * Throws for any priority other than the three registered above.
     */
    public static int a(@NonNull Priority priority) {
        Integer priorityValue = b.get(priority);
        if (priorityValue == null) {
            throw new IllegalStateException("PriorityMapping is missing known Priority value " + priority);
        }

        return priorityValue;
    }

    // Only known priorities should be used.
    @NonNull
    public static Priority b(int priorityValue) {
        // Only 0, 1 and 2 resolve; any other value throws.
        Priority priority = a.get(priorityValue);
        if (priority == null) {
            throw new IllegalArgumentException("Unknown Priority for value " + priorityValue);
        }

        return priority;
    }
}
