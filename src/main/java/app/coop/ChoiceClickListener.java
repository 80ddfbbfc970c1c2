/*
 * Records a choice in a group of option buttons. It highlights the chosen item and then either
 * saves its index as an int setting or hands the index to a HUD consumer.
 */
package app.coop;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/** Botão de item do grupo de escolha. */
public final class ChoiceClickListener implements View.OnClickListener {
    public final SettingsPanel owner;
    public final Object value;
    public final int index;
    public final ArrayList<TextView> items;
    /**
     * Kind decides how value is cast. Kinds 0 and 1 hold a setting key String, while kind 2, set
     * only by the second constructor, holds a HudToggleConsumer.
     */
    public final int kind;

    public ChoiceClickListener(SettingsPanel panel, String key, int index, ArrayList<TextView> items, int kind) {
        this.kind = kind;
        owner = panel;
        value = key;
        this.index = index;
        this.items = items;
    }

    public ChoiceClickListener(SettingsPanel panel, ArrayList<TextView> items, int index, HudToggleConsumer consumer) {
        this.kind = 2;
        owner = panel;
        this.items = items;
        this.index = index;
        value = consumer;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            // Index serves both as the saved setting value and as the position highlighted in
            // items.
            case 0: {
                Context ctx = owner.getContext();
                LauncherUtils.saveIntSetting(ctx, (String) value, index);
                owner.highlightOption(items, index);
                owner.updateApplyButton();
                return;
            }
            case 1: {
                Context ctx = owner.getContext();
                LauncherUtils.saveIntSetting(ctx, (String) value, index);
                owner.highlightOption(items, index);
                owner.updateApplyButton();
                return;
            }
            // Kind 2 neither saves a setting nor refreshes the apply button, because the consumer
            // does its own saving.
            default:
                owner.highlightOption(items, index);
                ((HudToggleConsumer) value).accept(index);
        }
    }
}
