/*
 * Shows the "word" extra as a large flash card, with a close button that finishes the activity.
 * The screen is locked to landscape when the "orientation" extra equals
 * Configuration.ORIENTATION_LANDSCAPE, and to portrait otherwise.
 */
package com.zallenix.translator;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** Shows the "word" extra large, as a flash card, in the "orientation" the caller had. */
public class FlashCard extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra falls back to 1, which is Configuration.ORIENTATION_PORTRAIT, so such
        // callers get portrait; any value other than landscape also gives portrait.
        setRequestedOrientation(getIntent().getIntExtra("orientation", 1) == android.content.res.Configuration.ORIENTATION_LANDSCAPE
                ? android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.flashcard);
        ((TextView) findViewById(R.id.text)).setText(getIntent().getStringExtra("word"));
        findViewById(R.id.close).setOnClickListener(v -> finish());
    }
}
