/*
 * Lets the user edit server, account and username, loaded from and written through
 * PreferencesManagerImpl. Values are written each time the keyboard's Done or Next action fires in
 * any field, and again when Save is tapped, which also closes the screen. Before it is stored, the
 * server text is cut down to its host part. Back and the up arrow close with RESULT_OK and write
 * nothing themselves.
 */
package com.dormerex.cyberauditlite;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Settings activity.
 */
public class SettingsActivity extends AppCompatActivity implements TextView.OnEditorActionListener {

    private PreferencesManagerImpl mPreferencesManager;
    private EditText serverInput;
    private EditText accountInput;
    private EditText usernameInput;
    private Button saveButton;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Created before setupViews, which fills the fields from its getters.
        mPreferencesManager = new PreferencesManagerImpl(this);
        findViews();
        setupViews();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // Returns RESULT_OK even when nothing was saved on this visit; edits already written
        // through editor actions stay stored.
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

    private void findViews() {
        serverInput = findViewById(R.id.server_input);
        accountInput = findViewById(R.id.account_input);
        usernameInput = findViewById(R.id.username_input);
        saveButton = findViewById(R.id.save_btn);
    }

    private void setupViews() {
        //server
        serverInput.setOnEditorActionListener(this);
        serverInput.setText(mPreferencesManager.getServer());

        //account
        accountInput.setOnEditorActionListener(this);
        accountInput.setText(mPreferencesManager.getAccount());

        //username
        usernameInput.setOnEditorActionListener(this);
        usernameInput.setText(mPreferencesManager.getUsername());

        //save button
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveChanges();
                finish();
            }
        });
    }

    // Strips the scheme and any path from the server input before saving
    public void saveChanges() {

        String serverPref = serverInput.getText().toString().trim();
        if(serverPref.toLowerCase().startsWith("http://")) {
            serverPref = serverPref.substring(7);
        } else if (serverPref.toLowerCase().startsWith("https://")) {
            serverPref = serverPref.substring(8);
        }
        if(serverPref.indexOf('/') > 0) {
            serverPref = serverPref.substring(0, serverPref.indexOf('/'));
        }
        mPreferencesManager.setServer(serverPref);
        // Account and username are trimmed here and again by the setters.
        mPreferencesManager.setAccount(accountInput.getText().toString().trim());
        mPreferencesManager.setUsername(usernameInput.getText().toString().trim());
    }

    // this gets called when the editor's done or next button is pressed
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
            saveChanges();
        }
        // Returning false leaves the event unconsumed, so the keyboard still moves focus or closes
        // as usual.
        return false;
    }
}
