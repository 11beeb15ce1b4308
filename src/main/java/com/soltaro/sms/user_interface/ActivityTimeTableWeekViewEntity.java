/*
 * Plain data holder of public string and int fields with no behaviour or checks; callers set and
 * read them directly.
 */
package com.soltaro.sms.user_interface;

public class ActivityTimeTableWeekViewEntity {
    public String jobID;
    public String refID;
    public int layoutView;
    public int isFrist;
    public String isOne;
    public int buttonTag;
    public String Name;
    public String JobIDForButton;
    public String JobRefID;
}
