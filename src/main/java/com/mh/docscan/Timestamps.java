/*
 * Supplies the current time as epoch milliseconds through a static call, and as a formatted string
 * through one lazily created instance.
 */
package com.mh.docscan;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

final public class Timestamps {

    private SimpleDateFormat formatter;
    static private Timestamps instance;

    static Timestamps getInstance() {
        if (instance == null) {
            instance = new Timestamps();
        }
        return instance;
    }

    public static long nowMillis() {
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        return date.getTime();
    }
    
    final public String formatNow() {
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        return formatter.format(date);
    }

    private Timestamps() {
        // The pattern gives year/month/day, then 24-hour hour:minute:second, in the default time
        // zone.
        formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    }
}
