/*
 * Decides whether something may be shown again, given a timestamp string of epoch milliseconds.
 * The rule is either "now is on a later calendar day or year" or "more than N hours have passed".
 * Callers pick the rule through setTypeOnDay, setTypeHour or setType, then read isExposable, which
 * stays false until one of them runs. The timestamp is parsed on each call, so a non-numeric
 * string throws NumberFormatException there.
 */
package com.linecorp.pion.promotion.util;

import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimeCheck {

    public enum Type{
        OnDay,
        Hour
    }

    boolean exposable;
    String timestamp;

    public TimeCheck(String timestamp) {
        this.timestamp=timestamp;
    }

    public boolean isExposable() {
        return exposable;
    }

    public TimeCheck setType(Type typeInput){
        // A wrong type only logs; the day rule is still applied.
        if(!Type.OnDay.equals(typeInput)){
            Log.e("PION_TimeCheck", "type is wrong. please put Type.OnDay");
        }
        Calendar now = new GregorianCalendar();
        Calendar target = new GregorianCalendar();
        long timestampLong = Long.parseLong(timestamp);
        Date date = new Date();
        date.setTime(timestampLong);
        target.setTime(date);

        // Compares fields in the default time zone. Example: a target on day 40 and now on day 41
        // of the same year gives true, while the same day gives false. A later year gives true
        // whatever the day numbers are.
        exposable = (now.get(Calendar.YEAR)> target.get(Calendar.YEAR))
                || (now.get(Calendar.DAY_OF_YEAR)> target.get(Calendar.DAY_OF_YEAR));

        return this;
    }

    public TimeCheck setType(Type typeInput, int hour){
        if(!Type.Hour.equals(typeInput)) {
            Log.e("PION_TimeCheck", "type is wrong. please put Type.Hour");
        }
        Calendar now = new GregorianCalendar();
        Calendar target = new GregorianCalendar();
        long timestampLong = Long.parseLong(timestamp);
        Date date = new Date();
        date.setTime(timestampLong);
        target.setTime(date);
        // Shifts the target forward by the given hours. The result is true only strictly after, so
        // timestamp + 3 hours exactly still gives false.
        target.add(Calendar.HOUR, hour);
        exposable = now.after(target);

        return this;
    }

    public TimeCheck setTypeHour(int hour) {
        setType(Type.Hour, hour);

        return this;
    }

    public TimeCheck setTypeOnDay() {
        setType(Type.OnDay);

        return this;
    }
}
