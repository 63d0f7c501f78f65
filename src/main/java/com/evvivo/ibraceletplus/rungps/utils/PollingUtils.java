/*
 * Schedules and cancels a repeating AlarmManager wake-up that starts a given service with a
 * "requestLocationUpdate" command. Both methods build the same PendingIntent (same class, action
 * and request code 0), so the stop call matches and cancels the alarm set by the start call.
 */
package com.evvivo.ibraceletplus.rungps.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

public class PollingUtils {

    /**
     * 开启轮询服务
     */
    public static void startPollingService(Context context,int seconds, Class<?> cls,String action) {
        //获取AlarmManager系统服务
    	String TAG = "mytest";
    	Log.i(TAG, "startPollingService");
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        //包装需要执行Service的Intent
        Intent intent = new Intent(context, cls);
        Bundle bundle = new Bundle();
        bundle.putString("cmd", "requestLocationUpdate");
        bundle.putBoolean("start", true);
        intent.putExtras(bundle);
        intent.setAction(action);
        // FLAG_UPDATE_CURRENT keeps one PendingIntent for this class and action and replaces its
        // extras, so a second start call updates the existing alarm target instead of adding
        // another.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        //触发服务的起始时间
        long triggerAtTime = SystemClock.elapsedRealtime();
        
        //使用AlarmManger的setRepeating方法设置定时循环执行的时间间隔（seconds秒）和定时执行的任务
        int type = AlarmManager.ELAPSED_REALTIME_WAKEUP; //manager.set里面的一个type参数，定时器的记时是采用开机后的时间
        // The first firing is due immediately and then repeats every seconds*1000 milliseconds;
        // for example 30 seconds gives a 30000 ms interval, measured on the elapsed-since-boot
        // clock and waking the device.
        manager.setRepeating(type, triggerAtTime, seconds*1000, pendingIntent);
    }
    
    /**
     * 停止轮询服务
     */
    public static void stopPollingService(Context context, Class<?> cls,String action) {
    	String TAG = "mytest";
    	Log.i(TAG, "stopPollingService");
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Extras are not part of PendingIntent matching, so the start flag set to false here does
        // not stop this intent from matching the one scheduled by startPollingService.
        Intent intent = new Intent(context, cls);
        Bundle bundle = new Bundle();
        bundle.putString("cmd", "requestLocationUpdate");
        bundle.putBoolean("start", false);
        intent.putExtras(bundle);
        intent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancel only finds the alarm if class, action and request code equal those used when
        // starting.
        manager.cancel(pendingIntent);
    }
}
