/*
 * Bundles the NarutoActivity with a SharedPreferences instance, so listeners reach both through
 * one reference.
 */
package app.coop;

import android.content.SharedPreferences;

import com.naruto.port.NarutoActivity;

public final class PrefsHolder {
    public final NarutoActivity activity;
    public final SharedPreferences prefs;

    public PrefsHolder(NarutoActivity activity, SharedPreferences prefs) {
        this.activity = activity;
        this.prefs = prefs;
    }
}
