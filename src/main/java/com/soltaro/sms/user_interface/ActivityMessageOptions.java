/*
 * Lists the six bulk SMS kinds, and a tap opens ActivitySendMessage with that kind's 1-based
 * number.
 */
package com.soltaro.sms.user_interface;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.soltaro.sms.R;

/**
 * The kinds of bulk SMS; each opens ActivitySendMessage with its MessageType (1 to 6).
 */
public class ActivityMessageOptions extends ActivityDrawerBase {

    /**
     * The order is the contract: index + 1 is the MessageType, so Staff is 1 and Birthdays is 6.
     * Reordering changes what each number means.
     */
    static final String[] MESSAGE_TYPES = {"Staff", "Parents", "Parents of absent students",
            "Parents of students on leave", "Fee defaulters", "Birthdays"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_options);
        InitMenuAndDrawer("Send Message");
        ListView listViewCommon = (ListView) findViewById(R.id.listViewCommon);
        listViewCommon.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, MESSAGE_TYPES));
        listViewCommon.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is 0-based, so the first entry sends 1.
                startActivity(new Intent(appContext, ActivitySendMessage.class).putExtra("MessageType", position + 1));
            }
        });
    }
}
