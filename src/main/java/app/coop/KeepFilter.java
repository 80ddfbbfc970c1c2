/*
 * Used with removeIf: it removes every key except ui_profile that the saved settings already
 * contain, so the defaults keep only new keys.
 */
package app.coop;

public final class KeepFilter implements java.util.function.Predicate<String> {
    public final java.util.LinkedHashMap<String, String> existing;

    public KeepFilter(java.util.LinkedHashMap<String, String> existing) {
        this.existing = existing;
    }

    @Override public boolean test(String key) {
        return !key.equals("ui_profile") && existing.containsKey(key);
    }
}
