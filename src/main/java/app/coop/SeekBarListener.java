/*
 * Turns slider progress into the scale (kind 0) or the opacity (any other kind) of the selected
 * control. The tracking callbacks do nothing.
 */
package app.coop;

import android.widget.SeekBar;

import com.naruto.port.NarutoActivity;

/** SeekBar de escala/opacidade do controle selecionado. */
public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final NarutoActivity activity;
    public final int kind;

    public SeekBarListener(NarutoActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar s, int v, boolean fromUser) {
        switch (kind) {
            case 0: // escala do controle selecionado
                // Only user drags apply, so progress set from code is ignored. Scale is 0.5 plus
                // progress/100, so progress 50 gives 1.0.
                if (fromUser) {
                    activity.controls.setSelectedScale(0.5f + v / 100f);
                }
                return;
            default: // opacidade do controle selecionado
                if (fromUser) {
                    // Opacity starts at 0.15, so progress 85 gives 1.0 and progress 0 leaves 0.15.
                    activity.controls.setOpacity(0.15f + v / 100f);
                }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar s) {
        switch (kind) {
            case 0:
                return;
            default:
                return;
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar s) {
        switch (kind) {
            case 0:
                return;
            default:
                return;
        }
    }
}
