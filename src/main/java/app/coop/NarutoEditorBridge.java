package app.coop;

import android.view.View;

import com.naruto.port.NarutoActivity;

/**
 * Forwards listener events to the activity's editor panel, its options panel and the native touch
 * settings.
 */
public final class NarutoEditorBridge implements StatsListener {
    public final NarutoActivity activity;

    public NarutoEditorBridge(NarutoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCollapseChanged(boolean v) {
        activity.editorPanel.setVisibility(v ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void onMetricUpdate(String desc, float defaultScale, boolean defaultStretched, boolean defaultVertical) {
        activity.updateEditorPanel(desc, defaultScale, defaultStretched, defaultVertical);
    }

    @Override
    public final void onCountersUpdate(int value0, int value1, int value2, int value3, int value4, int value5, int value6) {
        // If the native library is not linked, the seven values are dropped and not retried.
        try {
            NarutoActivity.nativeSetTouch(value0, value1, value2, value3, value4, value5, value6);
        } catch (UnsatisfiedLinkError ex) {
            // a lib pode não estar carregada; segue
        }
    }

    @Override
    public final void onReset() {
        activity.options.populate(activity.controls.stretched, activity.controls.hidden);
    }
}
