/*
 * Hooks the Nordic DFU base service into the app by naming `NotificationActivity` as the target
 * its notification opens.
 */
package com.evvivo.ibraceletplus.rungps.ota;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return NotificationActivity.class;
    }
}
