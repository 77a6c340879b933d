package com.privenex.security.logic;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

public class DataUtil {


    /**
     * Date part only, in the device's locale; any Calendar works, whatever its name suggests.
     */
    public  static String getReadableDateFromCalendar(Context context, Calendar nowOffset){
        return DateFormat.getDateFormat(context).format(nowOffset.getTime());
    }

    /**
     * Time part only, following the device's 12- or 24-hour setting.
     */
    public static String getReadableTimeFromCalendar(Context context, Calendar nowOffset){
        return DateFormat.getTimeFormat(context).format(nowOffset.getTime());
    }
}
