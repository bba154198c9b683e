/*
 * Receives text passed in through the process-text intent, forwards it to MainActivity as the
 * "query_select" extra, then closes itself. onCreate records whether the activity started fresh or
 * was recreated from saved state. onStart reads the extra only on a fresh start, so a recreated
 * instance relaunches MainActivity without a query. Missing or whitespace-only text also gives a
 * plain relaunch, and surrounding whitespace is trimmed before forwarding.
 */
package com.zallenix.translator;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SearchableActivity extends AppCompatActivity
{
    private boolean handle_intent=false;
    private boolean first_start=false;
    String title="";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        handle_intent=true;

        if (savedInstanceState == null) {
            first_start=true;      //Fresh start
        } else {
            first_start=false;     //Recreated from saved state
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        Intent mainIntent=new Intent(this,MainActivity.class);

        try {

            // handle_intent is set true in every onCreate, so first_start alone decides this
            // branch.
            if( ( first_start ) && (handle_intent))
            {
                CharSequence str = null;

                if( getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT) != null) {
                    str = getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
                }

                if(str!=null)
                {
                    if(str.toString().trim().length()>0)
                    {
                        mainIntent.putExtra("query_select", str.toString().trim());
                    }
                }
            }

            // Forward to MainActivity, reusing an existing instance
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainIntent);

        } catch (Exception e)
        {
        }
        // Runs whether or not startActivity threw, because the empty catch swallows any exception,
        // so this activity never stays on screen.
        finish();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
