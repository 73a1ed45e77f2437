/*
 * Shows the best score, read once in onCreate, under the sBest label with the number on the next
 * line, e.g. "Best record" then 9.
 */
package com.welmeto.catchtheorange;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shows the best record that PlayActivity keeps under StaticUtils.SettingBest, 0 before any game.
 */
public class RecordActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        int best = PreferenceManager.getDefaultSharedPreferences(this).getInt(StaticUtils.SettingBest, 0);
        TextView record = findViewById(R.id.tRecord);
        record.setText(getString(R.string.sBest) + "\n" + best);
    }
}
