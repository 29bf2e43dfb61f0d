/*
 * Creates one Surface per onCreate, makes it the whole content view, and relays resume, pause and
 * the back key to it.
 */
package com.ixvofen.CrazyForSpeed;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher activity: shows the game's Surface and passes the lifecycle and the back key on to
 * it. The Surface is kept where EnterHiscore reaches it, so the top ten is read and written by the
 * game's own loadscore and savescore.
 */
public class MainActivity extends Activity {

    /**
     * Set again on every onCreate, so it always refers to the latest activity's Surface and is
     * null until one has been created.
     */
    static Surface surface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        surface = new Surface(this, this);
        setContentView(surface);
    }

    @Override
    protected void onResume() {
        super.onResume();
        surface.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        surface.pause();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never finishes the activity; Surface.back decides what
        // happens.
        surface.back();
    }
}
