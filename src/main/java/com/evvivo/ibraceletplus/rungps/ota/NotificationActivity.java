/*
 * Sits between the DFU notification and `OtaActivity`. When tapping the notification starts a new
 * task, it launches `OtaActivity` with the notification's extras. In every case it finishes
 * itself, so the existing screen underneath shows again.
 */
package com.evvivo.ibraceletplus.rungps.ota;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evvivo.ibraceletplus.rungps.OtaActivity;

@SuppressLint("NewApi")
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Being task root means no other activity of the app is beneath this one, so `OtaActivity`
        // must be created. Otherwise finishing reveals the activity already underneath.
        if (isTaskRoot()) {
            final Intent parentIntent = new Intent(this, OtaActivity.class);
            parentIntent.putExtras(getIntent().getExtras());
            startActivity(parentIntent);
        }

        finish();
    }
}
