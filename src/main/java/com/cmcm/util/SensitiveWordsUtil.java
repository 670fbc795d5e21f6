/*
 * Each getter reads one integer from cloud config under the "message_ interval" section, passing
 * 10 and 3 respectively as the last argument.
 */
package com.cmcm.util;

import com.ijinshan.cloudconfig.deepcloudconfig.CloudConfigExtra;

public class SensitiveWordsUtil {

	public static int getSameIntervalTime(){
		return CloudConfigExtra.getIntValue(Integer.valueOf(3), "message_ interval", "same_interval_time", 10);
	}

	public static int getRepeatIntervalTime(){
		return CloudConfigExtra.getIntValue(Integer.valueOf(3), "message_ interval", "repeat_interval_time", 3);
	}
}
