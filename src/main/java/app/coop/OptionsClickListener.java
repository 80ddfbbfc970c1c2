/*
 * Handles the options panel's two buttons by kind: 0 hides the panel, and any other kind restarts
 * the game through the holder's activity.
 */
package app.coop;

import android.view.View;

public final class OptionsClickListener implements View.OnClickListener {
    public final PrefsHolder holder;
    public final int kind;

    public OptionsClickListener(PrefsHolder holder, int kind) {
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: // fechar
                holder.activity.options.setVisibility(View.GONE);
                return;
            default: // reiniciar
                holder.activity.restartGame();
        }
    }
}
