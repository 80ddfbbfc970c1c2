/*
 * Shows a startup screen, a status text and a progress bar over the particle background, then
 * hands WorkerTask(1, this) to a new thread named "game-files". countAssets and extractAsset walk
 * the same asset tree recursively and share one int[2]: slot 0 holds the total file count and slot
 * 1 the number copied so far. Counting therefore has to finish before extraction starts, or the
 * progress fraction is wrong. Each copied file posts a ProgressTextUpdater to the UI thread, since
 * views may only be touched there.
 */
package com.naruto.port;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.coop.OutlinedTextView;
import app.coop.ParticleBackgroundView;
import app.coop.ProgressBarView;
import app.coop.ProgressTextUpdater;
import app.coop.WorkerTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Início do app: copia os arquivos do jogo na primeira vez e abre o jogo. */
public class LauncherActivity extends Activity {
    public ProgressBarView progressBar;
    public OutlinedTextView statusText;
    public boolean launched;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        float density = getResources().getDisplayMetrics().density;
        FrameLayout root = new FrameLayout(this);
        root.addView(new ParticleBackgroundView(this), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        statusText = new OutlinedTextView(this, "Preparando…", 18f, 2.5f);
        column.addView(statusText, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        progressBar = new ProgressBarView(this);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(Math.round(360 * density), Math.round(22 * density));
        barParams.topMargin = Math.round(12 * density);
        column.addView(progressBar, barParams);
        root.addView(column, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(root);
        // The work runs on its own thread, so onCreate returns at once and the screen can draw
        // while it proceeds.
        new Thread(new WorkerTask(1, this), "game-files").start();
    }

    /**
     * Depth-first: children are deleted before their folder, because File.delete fails on a
     * non-empty directory. listFiles returns null for a plain file, which ends the recursion.
     */
    public static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteRecursive(child);
        file.delete();
    }

    /** counts[0] soma os arquivos sob path (uma lista vazia é um arquivo). */
    public void countAssets(String path, int[] counts) throws IOException {
        // AssetManager.list gives an empty array for a file, so any path without children counts
        // as one file.
        String[] names = getAssets().list(path);
        if (names == null || names.length == 0) {
            counts[0]++;
            return;
        }
        for (String name : names) countAssets(path + "/" + name, counts);
    }

    /** Copia path para destination; counts[1] conta os arquivos já copiados. */
    public void extractAsset(String path, File destination, int[] counts) throws IOException {
        String[] names = getAssets().list(path);
        if (names != null && names.length > 0) {
            // The destination mirrors the asset path, one child File per name.
            for (String name : names) extractAsset(path + "/" + name, new File(destination, name), counts);
            return;
        }
        File folder = destination.getParentFile();
        // mkdirs is only tried when the folder is missing; a false result then means it could not
        // be created.
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Não consegui criar " + folder);
        try (InputStream in = getAssets().open(path); OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[65536];
            // Copies in 64 KiB chunks until read stops returning a positive count.
            for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
        }
        counts[1]++;
        // Fraction of files done; after 3 of 12 files it is 3 / 12f = 0.25.
        runOnUiThread(new ProgressTextUpdater(this, counts[1] / (float) counts[0]));
    }
}
