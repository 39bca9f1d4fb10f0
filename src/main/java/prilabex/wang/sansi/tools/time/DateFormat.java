/*
 * Formats the current local time as yyyy-MM-dd HH:mm:ss or as the compact yyyyMMddHHmmss. Each
 * call builds its own SimpleDateFormat, so no formatter instance is shared between threads.
 */
package prilabex.wang.sansi.tools.time;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormat {

	/**
	 * 当前时间，格式：yyyy-MM-dd HH:mm:ss
	 */
	public static String getNowDataFormat() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * 当前时间，FCMS 校时格式：yyyyMMddHHmmss
	 */
	public static String getNowDataFormatFcms() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}
}
