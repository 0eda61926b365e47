/*
 * Small static helpers for hashing several values in one call and for building readable toString
 * text. Neither class can be created from outside: ObjectHelper has a private constructor, and
 * ToStringHelper is made only through toStringHelper.
 */
package app.base;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ObjectHelper {
    private ObjectHelper() {
    }

    public static int hash(@NonNull Object... values) {
        // Arrays.hashCode depends on element order, so hash(a, b) and hash(b, a) usually differ,
        // and a null element counts as 0.
        return Arrays.hashCode(values);
    }

    @NonNull
    public static ToStringHelper toStringHelper(@NonNull Object instance) {
        return new ToStringHelper(instance);
    }

    /**
     * Builds "ClassName{name=value, ...}" in the order the fields were added.
     */
    public static final class ToStringHelper {
        private final List<String> fields = new ArrayList<>();
        private final Object instance;

        private ToStringHelper(Object instance) {
            this.instance = instance;
        }

        @NonNull
        public ToStringHelper add(@NonNull String name, @Nullable Object value) {
            // A null value becomes the text "null" through string concatenation. Adding the same
            // name twice keeps both entries.
            fields.add(name + "=" + value);
            return this;
        }

        @NonNull
        @Override
        public String toString() {
            // Example: on an instance of a class Foo, add("a", 1) then add("b", null) gives
            // "Foo{a=1, b=null}".
            StringBuilder sb = new StringBuilder(instance.getClass().getSimpleName()).append('{');
            for (int i = 0; i < fields.size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(fields.get(i));
            }
            return sb.append('}').toString();
        }
    }
}
