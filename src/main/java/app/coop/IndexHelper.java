package app.coop;

public abstract class IndexHelper {
    /** Returns {@code i - 1}, or throws a {@code NullPointerException} when {@code i} is 0. */
    public static int decrement(int i) {
        if (i == 0) {
            // Throwing a null reference raises the NullPointerException itself.
            throw null;
        }
        return i - 1;
    }
}
