/*
 * Shows two version strings: the app's own build version and a server version handed in by whoever
 * started the activity; both the up arrow and back close it with RESULT_OK.
 */
package com.dormerex.cyberauditlite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity {

    private String serverVersion;
    private TextView mobileVersionTV;
    private TextView serverVersionTV;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        Intent startingIntent = getIntent();

        // This is null when the starting intent carries no SERVER_VERSION extra; the value is only
        // read here and shown by setupViews.
        serverVersion = startingIntent.getStringExtra(Constants.TAG_SERVER_VERSION);

        // findViews must run first, since setupViews writes into the two TextViews it looks up.
        findViews();
        setupViews();
    }

    public void findViews() {
        mobileVersionTV = findViewById(R.id.version_mobile);
        serverVersionTV = findViewById(R.id.version_server);
    }

    public void setupViews() {
        mobileVersionTV.setText(BuildConfig.VERSION_NAME);
        serverVersionTV.setText(serverVersion);
    }

    @Override
    public void onBackPressed() {
        // The result is set before super closes the activity, so the caller receives RESULT_OK
        // whether the screen was left by back or by the up arrow.
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
