/*
 * Builds the screen where the second player joins: a particle background with a centred column
 * holding a title, help text, an address field, a CONECTAR button and a status line. The address
 * field starts from the "coop" preferences key "coop_address", and the button's click goes to an
 * ActivityClickListener built with code 2. Connection state (socket, its output stream, a latch
 * and the video Surface) sits in volatile fields so that other threads can share it. Network work
 * is queued on one single-thread executor. removeOverlays takes the video and controls away and
 * shows the form again, and onDestroy resets through CoopLink before stopping the executor.
 */
package com.naruto.port;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.coop.ActivityClickListener;
import app.coop.CoopLink;
import app.coop.OutlinedTextView;
import app.coop.ParticleBackgroundView;
import app.coop.TouchOverlayView;

import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Jogador 2: conecta no celular do amigo, mostra o vídeo dele e manda os toques. */
public class CoopActivity extends Activity {
    public EditText addressField;
    public TextView statusText;
    public LinearLayout contentLayout;
    public FrameLayout overlayLayout;
    public SurfaceView surfaceView;
    public TouchOverlayView gameView;
    /**
     * Declared volatile, like the three fields below, so a write made on one thread, such as the
     * executor's thread, is seen by reads on another.
     */
    public volatile Surface videoSurface;
    public volatile CountDownLatch connectedLatch;
    public volatile Socket socket;
    public volatile OutputStream socketOutput;
    /**
     * One thread, so tasks submitted here run one at a time in the order they were queued.
     */
    public final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scale factor from dp to pixels; at density 2 the 300 dp address field is 600 px wide and
        // the 16 dp corner radius is 32 px.
        float density = getResources().getDisplayMetrics().density;
        overlayLayout = new FrameLayout(this);
        // Added first, so it is drawn beneath everything added to the FrameLayout later.
        overlayLayout.addView(new ParticleBackgroundView(this), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER);
        contentLayout.addView(new OutlinedTextView(this, "JOGAR COM UM AMIGO", 24f, 3f));
        TextView help = new TextView(this);
        help.setText("Digite o endereço que aparece nas opções do jogo do amigo (Seu endereço)");
        help.setTextColor(0xFFFFFFFF);
        help.setGravity(Gravity.CENTER);
        contentLayout.addView(help);
        addressField = new EditText(this);
        addressField.setSingleLine(true);
        addressField.setHint("192.168.0.10");
        // With no saved address the default "" leaves the field empty, so the hint shows instead.
        addressField.setText(getSharedPreferences("coop", MODE_PRIVATE).getString("coop_address", ""));
        contentLayout.addView(addressField, new LinearLayout.LayoutParams(Math.round(300 * density), WRAP_CONTENT));
        TextView connect = new TextView(this);
        connect.setText("CONECTAR");
        connect.setTypeface(Typeface.DEFAULT_BOLD);
        connect.setTextColor(0xFF0B0712);
        connect.setPadding(Math.round(18 * density), Math.round(9 * density), Math.round(18 * density), Math.round(9 * density));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFFFE13A);
        background.setCornerRadius(16 * density);
        connect.setBackground(background);
        connect.setOnClickListener(new ActivityClickListener(this, 2));
        LinearLayout.LayoutParams connectParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        connectParams.setMargins(0, Math.round(10 * density), 0, Math.round(10 * density));
        contentLayout.addView(connect, connectParams);
        statusText = new TextView(this);
        statusText.setTextColor(0xFFFFE96B);
        statusText.setGravity(Gravity.CENTER);
        contentLayout.addView(statusText);
        // Both the form and the background fill the frame; the form comes second and is drawn on
        // top.
        overlayLayout.addView(contentLayout, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(overlayLayout);
    }

    /** Tira o vídeo e os controles e mostra o formulário de novo. */
    public void removeOverlays() {
        // Both overlay views leave the frame and their references are cleared; the form column,
        // hidden while they showed, becomes visible again.
        overlayLayout.removeView(surfaceView);
        overlayLayout.removeView(gameView);
        surfaceView = null;
        gameView = null;
        contentLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // The link is reset before the executor is shut down; shutdown still lets tasks already
        // queued finish but accepts no new ones.
        new CoopLink(this).onReset();
        networkExecutor.shutdown();
        super.onDestroy();
    }
}
