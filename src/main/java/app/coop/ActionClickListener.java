/*
 * Handles one click according to the action code given at construction. Code 0 resets controls
 * through NarutoActivity, code 1 copies an address to the clipboard, and any other code toggles
 * whether the settings panel shows addresses. The target and value fields are cast differently per
 * action, so whoever creates the listener must pair each code with matching types.
 */
package app.coop;

import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.naruto.port.NarutoActivity;

public final class ActionClickListener implements View.OnClickListener {
    public final int action;
    public final KeyEvent.Callback target;
    public final Object value;

    public ActionClickListener(KeyEvent.Callback target, Object value, int action) {
        this.action = action;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                NarutoActivity.resetControls((NarutoActivity) target, (SeekBar) value, v);
                return;
            case 1: { // copiar o endereço visível
                SettingsPanel panel = (SettingsPanel) target;
                String address = ((java.util.function.Supplier<String>) value).get();
                if (address == null || !address.matches("[0-9.:]+")) {
                    android.widget.Toast.makeText(panel.getContext(), "Esse endereço ainda não está disponível", android.widget.Toast.LENGTH_SHORT).show();
                } else {
                    android.content.ClipboardManager cm = (android.content.ClipboardManager)
                            panel.getContext().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(android.content.ClipData.newPlainText("Endereço do co-op", address));
                    android.widget.Toast.makeText(panel.getContext(), "Copiado! Cole numa mensagem para o amigo", android.widget.Toast.LENGTH_SHORT).show();
                }
                return;
            }
            default: { // alternar exibição do endereço
                SettingsPanel panel = (SettingsPanel) target;
                // The flag is flipped before the label is set, so the label names the next action:
                // ESCONDER once the address is shown.
                panel.addressRevealed = !panel.addressRevealed;
                ((TextView) value).setText(panel.addressRevealed ? "👁  ESCONDER" : "👁  MOSTRAR");
                panel.updateAddressTexts();
                return;
            }
        }
    }
}
