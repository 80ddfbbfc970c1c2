/*
 * Relays control-editor events to NarutoActivity. Editing mode shows or hides the editor panel, a
 * selection refreshes it, input state goes to native touch, and a reset repopulates the options
 * from the controls' current stretch and hidden flags.
 */
package app.coop;

import android.view.View;

import com.naruto.port.NarutoActivity;

public final class NarutoEditorBridge implements StatsListener {
    public final NarutoActivity activity;

    public NarutoEditorBridge(NarutoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onEditingChanged(boolean editing) {
        activity.editorPanel.setVisibility(editing ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void onSelectionChanged(String name, float scale, boolean off, boolean isButton) {
        activity.updateEditorPanel(name, scale, off, isButton);
    }

    @Override
    public final void onInputChanged(int buttons, int leftX, int leftY, int rightX, int rightY, int leftTrigger, int rightTrigger) {
        // If the native library is not loaded, the input update is dropped and nothing is thrown.
        try {
            NarutoActivity.nativeSetTouch(buttons, leftX, leftY, rightX, rightY, leftTrigger, rightTrigger);
        } catch (UnsatisfiedLinkError ex) {
            // a lib pode não estar carregada; segue
        }
    }

    @Override
    public final void onReset() {
        activity.options.populate(activity.controls.stretched, activity.controls.hidden);
    }
}
