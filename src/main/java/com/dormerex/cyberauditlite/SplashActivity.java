/*
 * Entry screen that, when opened from a link, copies the link's server and account into
 * preferences before starting MainActivity. A link that fails to parse shows a dialog that can
 * only be dismissed with OK, and the app then starts from that button alone; any other launch
 * starts the app directly.
 */
package com.dormerex.cyberauditlite;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.dormerex.cyberauditlite.main.MainActivity;
import com.dormerex.cyberlib.activities.ActivityStarter;
import com.dormerex.cyberlib.activities.BaseActivity;

public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        PreferencesManager manager = new PreferencesManagerImpl(this);
        Intent intent = getIntent();
        // Only VIEW intents carry a link; other launches skip parsing and keep the stored
        // settings.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            String url = intent.getDataString();
            try {
                CyberAuditLiteURL trustedUrl = CyberAuditLiteURL.parseUrl(url);
                // The server is written before the account; both setters trim, and a link without
                // an a parameter overwrites any stored account with an empty one.
                manager.setServer(trustedUrl.getServerUrl());
                manager.setAccount(trustedUrl.getAccount());
            } catch (InvalidUrlException e) {
                AlertDialog.Builder alertDialogBuilder =
                        new AlertDialog.Builder(this)
                        .setTitle(R.string.oops)
                        .setMessage(R.string.could_not_parse_url)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // start application
                                startApplication();
                            }
                        })
                        .setCancelable(false);
                        alertDialogBuilder.create().show();
                // The dialog's OK button starts the application.
                return;
            }
        }
        startApplication();
    }

    private void startApplication() {
        ActivityStarter.builder()
                .useContext(this)
                .newActivity(MainActivity.class)
                .start(true);
    }
}
