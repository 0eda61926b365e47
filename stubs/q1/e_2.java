// Stand-in for the obfuscated tasks OnSuccessListener q1.e_2 (obfuscated library not available).
package q1;

public interface e_2<T> {
    void a(T result);
}
