/*
 * Shows the score it was started with and, on OK, inserts that score and the typed name into the
 * table held by the game's surface, then saves the table and closes. The surface is read from
 * MainActivity.surface without a null check, so MainActivity must already have been created.
 */
package com.ixvofen.CrazyForSpeed;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Opened by Surface.show_enter_highscore with the "score" extra. OK puts the score with the typed
 * name into the top ten at its place, best first, and drops the last.
 */
public class EnterHiscore extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enter_hiscore);

        // A missing extra gives 0.
        final int score = getIntent().getIntExtra("score", 0);
        ((TextView) findViewById(R.id.score)).setText(getString(R.string.new_hiscore, score));

        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Surface surface = MainActivity.surface;
                surface.loadscore();

                // Moves each lower score down one slot until the new score's place is reached.
                int place = 9;
                // The strict > puts a tie below the equal score. With 100, 90 … 10 stored and 50
                // entered, the loop stops at place 6 because hiscore[5] is also 50. The shift has
                // already overwritten the old tenth entry.
                while (place > 0 && score > surface.hiscore[place - 1]) {
                    surface.hiscore[place] = surface.hiscore[place - 1];
                    surface.hiscorename[place] = surface.hiscorename[place - 1];
                    place--;
                }
                surface.hiscore[place] = score;
                // The name is read only on OK, so it is whatever the field holds when the button
                // is pressed.
                surface.hiscorename[place] = ((EditText) findViewById(R.id.name)).getText()
                        .toString();

                surface.savescore();
                finish();
            }
        });
    }
}
