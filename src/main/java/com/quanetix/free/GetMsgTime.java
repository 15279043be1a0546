/*
 * Turns a message timestamp into a relative-age label such as "just now" or "3 days ago". It
 * returns null for future or non-positive times.
 */
package com.quanetix.free;

import android.app.Application;

abstract class GetMsgTime extends Application {
    private static final int MILLI_SECOND = 1000;
    private static final int MINUTE = 60* MILLI_SECOND;
    private static final int HOUR = 60*MINUTE;
    private static final int DAY = 24*HOUR;

    public static String getMsgTime(long timeStamp) {
        String time;

        // Values below 10^12 are taken as seconds and scaled to milliseconds, e.g. 1,600,000,000
        // becomes 1,600,000,000,000.
        if(timeStamp < 1000000000000L){
            timeStamp *= MILLI_SECOND;
        }

        long now = System.currentTimeMillis();

        if (timeStamp > now || timeStamp <= 0) {
            return null;
        }
        long diff = now - timeStamp;
        if (diff < MINUTE){
            time = "just now";
        }else if (diff < 2 * MINUTE) {
            time = "1 minute ago";
        }else if (diff < 50*MINUTE){
            time = diff / MINUTE + " minutes ago";
        }else if (diff < 90*MINUTE){
            time = "1 hour ago";
        }else if (diff < 24* HOUR) {
            time = diff / HOUR + " hours ago";
        }else if (diff < 48* HOUR) {
            time = "yesterday";
        }else {
            // Integer division drops the remainder, e.g. a 75-hour difference gives 75/24 = 3, so
            // "3 days ago".
            time = diff / DAY + " days ago";
        }
        return time;
    }
}
