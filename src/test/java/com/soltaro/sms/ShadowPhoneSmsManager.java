package com.soltaro.sms;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;

/**
 * The phone's SmsManager under Robolectric, which has no SMS service to ask: a text is divided as
 * a concatenated SMS is, into parts of 153 characters (67 when it holds a character beyond ASCII,
 * sent as UCS-2), and a text of up to 160 (70) characters stays whole.
 */
@Implements(SmsManager.class)
public class ShadowPhoneSmsManager extends ShadowSmsManager {

    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        boolean ucs2 = text.chars().anyMatch(c -> c > 127);
        int whole = ucs2 ? 70 : 160, part = ucs2 ? 67 : 153;
        ArrayList<String> parts = new ArrayList<String>();
        if (text.length() <= whole) {
            parts.add(text);
            return parts;
        }
        for (int start = 0; start < text.length(); start += part) {
            parts.add(text.substring(start, Math.min(text.length(), start + part)));
        }
        return parts;
    }
}
