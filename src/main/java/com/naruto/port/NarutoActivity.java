/*
 * Runs the game screen. It starts the native engine with the intent's "gameDirectory" and the
 * saved stretch flag, then stacks a FrameLayout: the SurfaceView, the TouchOverlayView controls,
 * an optional FPS panel, a hidden editor panel and the SettingsPanel on top. The editor's sliders
 * and buttons report through SeekBarListener, ActivityClickListener and ActionClickListener
 * objects that hold this activity. The static helpers act on its controls and stats panel, and
 * updateEditorPanel shows the selected control. While the activity is resumed, a StatsPoller runs
 * on a main-thread Handler, started in onResume and removed in onPause.
 */
package com.naruto.port;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.coop.ActionClickListener;
import app.coop.ActivityClickListener;
import app.coop.LauncherUtils;
import app.coop.NarutoEditorBridge;
import app.coop.PrefsHolder;
import app.coop.SeekBarListener;
import app.coop.SettingsPanel;
import app.coop.StatsOverlayView;
import app.coop.StatsPoller;
import app.coop.TouchOverlayView;
import app.coop.WorkerTask;

import java.io.IOException;
import java.io.InputStream;

/** Tela do jogo: a superfície do motor, os controles de toque, o editor, o painel de FPS e as opções. */
public class NarutoActivity extends Activity {
    static {
        // Runs once, when the class is first loaded, before any native method below can be called.
        try {
            System.loadLibrary("naruto");
        } catch (UnsatisfiedLinkError e) {
            // sem o motor: os chamadores já tratam a falta da lib
        }
    }

    /**
     * Bound from the loaded library; without it, any call throws UnsatisfiedLinkError.
     */
    public static native float[] nativeStatsValues();
    public static native void nativeSetTouch(int buttons, int leftX, int leftY, int rightX, int rightY, int leftTrigger, int rightTrigger);
    public static native void nativeSetStretch(boolean stretch);
    public static native void nativeStart(String gameDirectory);

    public TouchOverlayView controls;
    public SettingsPanel options;
    public LinearLayout editorPanel;
    public TextView editorLabel, offButton;
    public SeekBar scaleBar, opacityBar;
    public StatsOverlayView statsView;
    public final Handler statsHandler = new Handler(Looper.getMainLooper());
    public StatsPoller statsPoller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "naruto" preferences hold the stretch flag and the FPS panel's stats_x/stats_y
        // position.
        SharedPreferences prefs = getSharedPreferences("naruto", MODE_PRIVATE);
        boolean stretch = prefs.getBoolean("stretch", false);
        try {
            // The engine is started before stretch is set on it.
            nativeStart(getIntent().getStringExtra("gameDirectory"));
            nativeSetStretch(stretch);
        } catch (UnsatisfiedLinkError e) {
            // sem o motor a tela abre mesmo assim
        }
        FrameLayout root = new FrameLayout(this);
        // First child, so the controls and panels added later are drawn over the game picture.
        root.addView(new SurfaceView(this), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        controls = new TouchOverlayView(this, new NarutoEditorBridge(this), stretch);
        // ui_hide_hud defaults to 0, which leaves the controls shown.
        controls.setHidden(LauncherUtils.getIntSetting(this, "ui_hide_hud", 0) != 0);
        root.addView(controls, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Created before the editor panel because its dp, createText and createButton helpers
        // build that panel.
        options = new SettingsPanel(this, new PrefsHolder(this, prefs));
        if (LauncherUtils.getIntSetting(this, "ui_stats", 0) != 0) {
            statsView = new StatsOverlayView(this, prefs);
            // The panel's size follows its saved state: 74x30 dp when collapsed, 230x112 dp when
            // open.
            root.addView(statsView, new FrameLayout.LayoutParams(options.dp(statsView.collapsed ? 74 : 230), options.dp(statsView.collapsed ? 30 : 112)));
            statsPoller = new StatsPoller(this);
            // A posted task runs on a later pass of the main loop, after onCreate has returned and
            // the views are attached.
            root.post(new WorkerTask(2, this));
            root.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                // Only a change of width or height posts the task; a layout pass that keeps the
                // same size, or only moves the view, posts nothing.
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) v.post(new WorkerTask(3, statsView));
            });
        }
        editorPanel = new LinearLayout(this);
        editorPanel.setOrientation(LinearLayout.VERTICAL);
        editorPanel.setBackground(options.createRoundedBackground(0xF2262140, 16f, 3f));
        editorPanel.setPadding(options.dp(14), options.dp(8), options.dp(14), options.dp(8));
        editorPanel.setVisibility(View.GONE);
        editorLabel = options.createText("", 14f, Color.WHITE, true);
        editorPanel.addView(editorLabel);
        editorPanel.addView(options.createText("Tamanho", 11f, 0xCCFFF3B0, false));
        scaleBar = new SeekBar(this);
        // updateEditorPanel writes round((scale - 0.5) * 100), so 0..150 covers scales 0.5 to 2.0;
        // scale 1 shows as 50.
        scaleBar.setMax(150);
        scaleBar.setOnSeekBarChangeListener(new SeekBarListener(this, 0));
        editorPanel.addView(scaleBar);
        editorPanel.addView(options.createText("Transparência", 11f, 0xCCFFF3B0, false));
        opacityBar = new SeekBar(this);
        // Opacity is shown as round((opacity - 0.15) * 100), so 0..85 spans 0.15 to 1.0; full
        // opacity reads 85.
        opacityBar.setMax(85);
        opacityBar.setProgress(Math.round((controls.getOpacity() - 0.15f) * 100));
        opacityBar.setOnSeekBarChangeListener(new SeekBarListener(this, 1));
        editorPanel.addView(opacityBar);
        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.CENTER);
        offButton = options.createButton("DESLIGAR", 0xFFFFE13A);
        offButton.setOnClickListener(new ActivityClickListener(this, 0));
        buttons.addView(offButton, options.createOptionParams());
        TextView reset = options.createButton("PADRÃO", 0xFFFFE13A);
        reset.setOnClickListener(new ActionClickListener(this, opacityBar, 0));
        buttons.addView(reset, options.createOptionParams());
        TextView done = options.createButton("PRONTO", 0xFF8CC800);
        done.setOnClickListener(new ActivityClickListener(this, 1));
        buttons.addView(done, options.createOptionParams());
        editorPanel.addView(buttons);
        // 340 dp wide at the top centre; the options panel is added after it and covers the whole
        // frame.
        root.addView(editorPanel, new FrameLayout.LayoutParams(options.dp(340), WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        root.addView(options, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(root);
        // Starts with nothing selected: the hint text, the scale bar at 50 and the on/off button
        // hidden.
        updateEditorPanel(null, 1f, false, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // statsPoller exists only when the FPS panel was created, so without it nothing is posted.
        if (statsPoller != null) statsHandler.post(statsPoller);
    }

    @Override
    protected void onPause() {
        // Drops any pending poll so it does not run while the activity is paused.
        statsHandler.removeCallbacks(statsPoller);
        super.onPause();
    }

    /** Mostra o controle selecionado no editor; desc null é nenhum selecionado. */
    public void updateEditorPanel(String desc, float scale, boolean off, boolean isButton) {
        editorLabel.setText(desc == null ? "Toque num controle para editar; arraste para mover" : desc);
        // For example, scale 1.5 puts the bar at 100.
        scaleBar.setProgress(Math.round((scale - 0.5f) * 100));
        // The on/off button appears only for controls flagged as buttons.
        offButton.setVisibility(isButton ? View.VISIBLE : View.GONE);
        offButton.setText(off ? "LIGAR" : "DESLIGAR");
    }

    public static void toggleSelection(NarutoActivity activity, View view) {
        // Flips the off flag of the selected control, so something must be selected when this is
        // called.
        activity.controls.setSelectedOff(!activity.controls.selected.off);
    }

    public static void stopEditing(NarutoActivity activity, View view) {
        activity.controls.setEditing(false);
    }

    /** Volta o layout padrão dos controles e acerta a barra de transparência. */
    public static void resetControls(NarutoActivity activity, SeekBar seekBar, View view) {
        TouchOverlayView controls = activity.controls;
        // commit writes synchronously, so the saved layout is already empty when loadLayout reads
        // it back as defaults. The freshly computed layout is then saved again, the slider is set
        // from the restored opacity, and the selection listeners and a redraw follow.
        controls.prefs.edit().clear().commit();
        controls.loadLayout();
        controls.recalculateLayout();
        controls.saveLayout();
        // Default opacity 1 gives progress 85.
        seekBar.setProgress(Math.round((controls.getOpacity() - 0.15f) * 100));
        controls.notifySelection();
        controls.invalidate();
    }

    /** Põe o painel de FPS na posição salva, dentro da tela. */
    public static void positionStatsView(NarutoActivity activity) {
        StatsOverlayView view = activity.statsView;
        // Without a saved position the panel starts at (0, 0); clampToParent then keeps it inside
        // the screen.
        view.setX(view.prefs.getFloat("stats_x", 0f));
        view.setY(view.prefs.getFloat("stats_y", 0f));
        view.clampToParent();
    }

    /** Volta ao início, que regrava a configuração do motor e abre o jogo de novo. */
    public void restartGame() {
        Intent intent = new Intent(this, LauncherActivity.class);
        // CLEAR_TASK together with NEW_TASK empties the current task, so the launcher becomes its
        // only activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 4711 is handled, and only when it returns OK with a URI.
        if (requestCode != 4711 || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            // A count above zero means the zip held saved progress; the game restarts to load it,
            // otherwise a toast explains.
            if (LauncherUtils.importProfileZip(this, in) > 0) {
                restartGame();
                return;
            }
            Toast.makeText(this, "Esse arquivo não tem progresso salvo", Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(this, "Não consegui ler o arquivo do progresso", Toast.LENGTH_LONG).show();
        }
    }
}
