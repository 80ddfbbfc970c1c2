package app.coop;

/**
 * Only the counter and reset callbacks must be implemented. The others default to doing nothing.
 */
public interface StatsListener {
    default void onMetricUpdate(String name, float value, boolean ok, boolean isSet) {}
    void onCountersUpdate(int window, int mobile, int aq, int mobileQ, int audioMs, int gameScale, int resLevel);
    default void onCollapseChanged(boolean collapsed) {}
    void onReset();
}
