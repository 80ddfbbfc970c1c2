package app.coop;

/**
 * What the touch controls report. Only the input and reset callbacks must be implemented. The
 * others default to doing nothing.
 */
public interface StatsListener {
    default void onSelectionChanged(String name, float scale, boolean off, boolean isButton) {}
    void onInputChanged(int buttons, int leftX, int leftY, int rightX, int rightY, int leftTrigger, int rightTrigger);
    default void onEditingChanged(boolean editing) {}
    void onReset();
}
