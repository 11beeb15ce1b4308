/*
 * Plain data holder: six public string fields with no behaviour; callers set and read them
 * directly.
 */
package com.soltaro.sms.user_interface;

public class ActivityTimeTableWeekSets {

    public String day;
    public String time_string;
    public String tapMargin;
    public String buttonHight;
    public String subject;
    public String teacher;
}
