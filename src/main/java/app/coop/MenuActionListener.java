/*
 * Runs one settings-menu action chosen by its code. The actions are: open the co-op screen, share
 * an exported progress zip, pick a file to restore, reset settings to defaults, show credits, or,
 * for any other code, switch to the button layout editor. Every action reaches the Android context
 * through the panel, and the restore and editor actions use the activity held in panel.callbacks.
 */
package app.coop;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.naruto.port.CoopActivity;
import com.naruto.port.NarutoActivity;

import java.io.IOException;

public final class MenuActionListener implements View.OnClickListener {
    public final SettingsPanel panel;
    public final int action;

    public MenuActionListener(SettingsPanel panel, int action) {
        this.action = action;
        this.panel = panel;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0: { // Jogar com um amigo (tela de rede)
                Intent it = new Intent(panel.getContext(), CoopActivity.class);
                // The panel's context need not be an Activity, and starting an activity from a
                // non-Activity context requires the new task flag.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                panel.getContext().startActivity(it);
                return;
            }
            case 1: { // Copiar progresso (exporta o save em zip e abre o compartilhador)
                try {
                    // A null result means there was no saved progress to export, and an
                    // IOException goes to the toast below.
                    if (LauncherUtils.exportProfileZip(panel.getContext()) == null) {
                        Toast.makeText(panel.getContext(), "Ainda não há progresso salvo. Jogue e mude as opções do jogador primeiro", Toast.LENGTH_LONG).show();
                    } else {
                        Intent send = new Intent(Intent.ACTION_SEND);
                        send.setType("application/zip");
                        // The shared URI is built from the package name and a fixed file name, not
                        // from the export result. Read permission is granted to whichever app
                        // receives it.
                        Uri uri = Uri.parse("content://" + panel.getContext().getPackageName() + ".logs/alien-progresso.zip");
                        send.putExtra(Intent.EXTRA_STREAM, uri);
                        send.putExtra(Intent.EXTRA_SUBJECT, "Progresso - Alien Hominid HD");
                        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Intent chooser = Intent.createChooser(send, "Guardar o progresso");
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        panel.getContext().startActivity(chooser);
                    }
                } catch (IOException e) {
                    Toast.makeText(panel.getContext(), "Não consegui salvar o progresso", Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 2: { // Restaurar progresso (escolhe o arquivo)
                PrefsHolder holder = panel.callbacks;
                Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                pick.addCategory(Intent.CATEGORY_OPENABLE);
                pick.setType("*/*");
                // The chosen document comes back to the activity with request code 4711.
                holder.activity.startActivityForResult(pick, 4711);
                return;
            }
            case 3: { // Restaurar padrão
                Context ctx = panel.getContext();
                // The default profile depends on the detected performance tier and is written to
                // storage at once, before the panel is refreshed.
                LauncherUtils.saveSettings(ctx, LauncherUtils.buildProfile(LauncherUtils.detectPerformanceTier(ctx)));
                int[] pending = panel.savedValues;
                // savedValues is cloned before populate and copied back into the same array
                // afterwards, so anything populate writes there is undone. For example, {2, 1}
                // before the reset is {2, 1} again when updateApplyButton runs.
                int[] saved = pending.clone();
                panel.populate(panel.stretched, panel.hideButtons);
                System.arraycopy(saved, 0, pending, 0, saved.length);
                panel.updateApplyButton();
                return;
            }
            case 4: { // Créditos
                TextView credits = panel.createText("ALIEN HOMINID HD\n\nJogo original: The Behemoth.\n\nPort para Android: NovaPort.\n\nEste app roda o jogo do Xbox 360 recompilado para Android. A base técnica (o sistema que imita o console, o vídeo, o áudio e os controles) vem de um projeto de port feito por ByteRunner (YouTube), com XenonRecomp, Xenia, SDL e FFmpeg.", 13f, Color.WHITE, false);
                credits.setPadding(panel.dp(18), panel.dp(10), panel.dp(18), panel.dp(10));
                ScrollView sv = new ScrollView(panel.getContext());
                sv.addView(credits);
                new AlertDialog.Builder(panel.getContext(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                        .setTitle("Créditos")
                        .setView(sv)
                        .setPositiveButton("Fechar", null)
                        .show();
                return;
            }
            default: { // editor de posição dos botões (fecha o painel com ele)
                NarutoActivity activity = panel.callbacks.activity;
                activity.options.setVisibility(View.GONE);
                activity.controls.setEditing(true);
            }
        }
    }
}
