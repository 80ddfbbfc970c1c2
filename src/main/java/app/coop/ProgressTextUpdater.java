package app.coop;

import com.naruto.port.LauncherActivity;

/** Atualiza a barra e o texto de progresso da cópia dos arquivos do jogo. */
public final class ProgressTextUpdater implements Runnable {
    public final LauncherActivity activity; public final float progress;
    public ProgressTextUpdater(LauncherActivity activity, float progress) { this.activity = activity; this.progress = progress; }
    public final void run() {
      ProgressBarView bar = activity.progressBar;
      // The bar is clamped to 0..1, while the text rounds the raw value. For example, 0.427 shows
      // as "43%".
      bar.progress = Math.max(0f, Math.min(1f, progress));
      bar.invalidate();
      activity.statusText.setText("Copiando os arquivos do jogo (só na primeira vez)  " +
          Math.round(progress * 100) + "%");
    }
}
