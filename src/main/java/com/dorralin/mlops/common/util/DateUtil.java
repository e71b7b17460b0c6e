/*
 * Formats and parses timestamps in one fixed millisecond pattern with a numeric zone offset,
 * writing them in the JVM's default time zone.
 */
package com.dorralin.mlops.common.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil
{
    private static final TimeZone tz = TimeZone.getDefault();
    private static final String datePattern = "yyyy-MM-dd HH:mm:ss.SSSZ";
    
    public static String currentDate() {
        return dateAsStr(null);
    }
    
    public static String dateAsStr(Date date) {
    	// A new SimpleDateFormat per call keeps concurrent callers from sharing one, since it is
    	// not thread-safe; a null date means now.
    	DateFormat df = new SimpleDateFormat(datePattern);
        df.setTimeZone(tz);
		return df.format(date!=null?date:new Date());
    }
    
    public static Date parseDate(String dateStr) throws ParseException {
    	return new SimpleDateFormat(datePattern).parse(dateStr);
    }
}
