/*
 * Broadcast receiver that starts BTDeviceService on boot completion, on a "start_proxy" action, or
 * on a system-state change whose state extra equals 2; all other actions are only logged.
 */
package com.weltano.btproxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.weltano.btproxy.common.BTLog;
import com.weltano.btproxy.service.BTDeviceService;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        BTLog.i("BootCompletedReceiver action:" + action);

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || "start_proxy".equals(action)) {
            startAllService(context);
        } else if ("egar.intent.action.system_state_changed".equals(action)) {
            // -1 is the fallback when the extra is absent, so a missing extra never starts the
            // service.
            int status = intent.getIntExtra("egar.system.extra.STATE", -1);
            BTLog.d("onReceive() action=" + action + ", status=" + status);

            if (2 == status) {
                startAllService(context);
            }
        }
    }

    /**
     * Also called from BTServiceApp.onCreate; Android delivers another start command to a service
     * that is already running instead of creating a second one.
     */
    public static void startAllService(Context context) {
        //启动service
        Intent serviceIntent = new Intent(context, BTDeviceService.class);
        context.startService(serviceIntent);
    }
}
