/*
 * Receives every status-bar notification posted on the device, pulls a sender name and a message
 * text out of it, and rebroadcasts them to this app only. A first pass splits the ticker text at
 * its first ASCII or full-width colon. A second pass reads the title and text extras, and drops
 * the text's prefix only when that prefix equals the title. Ticker results win field by field,
 * with the extras filling any empty field, and a broadcast goes out only when both fields end up
 * non-empty. Each step is reported through logSave.
 */
package com.evvivo.ibraceletplus.rungps;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.evvivo.ibraceletplus.rungps.utils.SysUtils;

@SuppressLint("NewApi")
public class NLService extends NotificationListenerService {

    /**
     * Taken from the runtime class, so a subclass would log under its own simple name.
     */
    private String TAG = this.getClass().getSimpleName();
    public static IBraceletplusSQLiteHelper iBraceletplusHelper;
    /**
     * Static, so it is overwritten by each notification that gets past both filters and holds only
     * the latest one.
     */
    public static StatusBarNotification mPostedNotification;

    @Override
    public void onCreate() {
        super.onCreate();
        logSave("onCreate");
    }

    @Override
    public void onDestroy() {
        logSave("onDestroy");
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        try {
            // Logged before any filtering, so unclearable and skipped notifications still appear
            // in the log.
            logSave("ID: " + sbn.getId() + "\t" + sbn.getNotification().tickerText + "\t" + sbn.getPackageName() + "\t" + sbn.isClearable());

            // 忽略不可清除的通知
            if (sbn.isClearable() == false) {
                return;
            }

            // 忽略带 tickerText 的 WhatsApp 通知
            if (sbn.getPackageName().equals(CommonAttributes.NOTIFICATION_PACKAGE_WHATSAPP) &&
                    sbn.getNotification().tickerText != null) {
                return;
            }
            String username1 = "";
            String content1 = "";
            // Example: ticker "Anna: hi there" gives username1 "Anna" and content1 "hi there"; a
            // ticker with no colon leaves username1 empty and keeps the whole ticker as content1.
            if (sbn.getNotification().tickerText != null &&
                    sbn.getNotification().tickerText.length() > 0) {
                content1 = sbn.getNotification().tickerText.toString();
                int idx = content1.indexOf(":");
                if (idx != -1) {
                    username1 = content1.substring(0, idx).trim();
                    content1 = content1.substring(idx + 1, content1.length()).trim();
                } else {
                    // The full-width colon is tried only when no ASCII colon exists, so the first
                    // ASCII colon always takes precedence.
                    idx = content1.indexOf("：");
                    if (idx != -1) {
                        username1 = content1.substring(0, idx).trim();
                        content1 = content1.substring(idx + 1, content1.length()).trim();
                    }
                }
            }
            logSave("username1 " + username1 + " content1 " + content1);

            // 以上方法获取不到内容，使用下面的方法获取
            mPostedNotification = sbn;
            String username2 = "";
            String content2 = "";
            Notification notification = sbn.getNotification();
            Bundle extras = notification.extras;
            CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
            String notificationTitle = title != null ? title.toString() : null;// 获取通知标题
            CharSequence notificationText = extras.getCharSequence(Notification.EXTRA_TEXT);//获取通知内容

            // Example: title "Anna" with text "Anna: hi" gives content2 "hi"; title "Anna" with
            // text "Bob: hi" keeps username2 "Anna" and the whole text "Bob: hi", because the
            // prefix does not match the title.
            if (notificationTitle != null && notificationTitle.length() > 0) {
                username2 = notificationTitle;
                if (notificationText != null && notificationText.length() > 0) {
                    String strnotificationText = notificationText.toString();
                    content2 = strnotificationText;
                    int idx = strnotificationText.indexOf(":");
                    if (idx != -1) {
                        String nameTmp = strnotificationText.substring(0, idx).trim();
                        String textTmp = strnotificationText.substring(idx + 1, strnotificationText.length()).trim();
                        if (notificationTitle.equals(nameTmp)) {
                            username2 = nameTmp;
                            content2 = textTmp;
                        }
                    } else {
                        idx = strnotificationText.indexOf("：");
                        if (idx != -1) {
                            String nameTmp = strnotificationText.substring(0, idx).trim();
                            String textTmp = strnotificationText.substring(idx + 1, strnotificationText.length()).trim();
                            if (notificationTitle.equals(nameTmp)) {
                                username2 = nameTmp;
                                content2 = textTmp;
                            }
                        }
                    }
                }
            }
            logSave("username2 " + username2 + " content2 " + content2);

            // Each field falls back on its own, so the name can come from the ticker while the
            // content comes from the extras.
            String username = username1;
            String content = content1;
            if (username.isEmpty()) {
                username = username2;
            }
            if (content.isEmpty()) {
                content = content2;
            }

            // 发送广播
            if (!username.isEmpty() && !content.isEmpty()) {
                // setPackage limits delivery to receivers inside this app; the three extras carry
                // the sender, the text and the source package.
                Intent it = new Intent("rungpsACTION_NOTIFY_NLS");
                it.putExtra("notification_user", username);
                it.putExtra("notification_text", content);
                it.putExtra("notification_package", sbn.getPackageName());
                it.setPackage(getPackageName());
                this.sendBroadcast(it);
            }
        } catch (Exception e) {
            // Any exception is printed and dropped, which ends handling of this one notification
            // without stopping the service.
            e.printStackTrace();
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        logSave("onNotificationRemoved");
        logSave("ID :" + sbn.getId() + "\t" + sbn.getNotification().tickerText + "\t" + sbn.getPackageName());
    }

    private void logSave(String log) {
        Log.i(TAG, log);
        // Writing to the file happens only when the flag is exactly 1; otherwise the text goes to
        // logcat alone.
        if (CommonAttributes.SAVE_NLS_LOG == 1) {
            SysUtils.writeTxtToFile(log, "/rungps/log/", "nls.log");
        }
    }
}
