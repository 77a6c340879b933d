/*
 * Formats a Calendar's instant as text, choosing the date or time pattern from the given Context's
 * locale settings.
 */
package com.privenex.security.logic;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

public class DataUtil {


    /**
     * Date part only, in the device's locale.
     */
    public  static String getReadableDateFromCalendar(Context context, Calendar calendar){
        return DateFormat.getDateFormat(context).format(calendar.getTime());
    }

    /**
     * Time part only, following the device's locale and its 12- or 24-hour setting.
     */
    public static String getReadableTimeFromCalendar(Context context, Calendar calendar){
        return DateFormat.getTimeFormat(context).format(calendar.getTime());
    }
}
