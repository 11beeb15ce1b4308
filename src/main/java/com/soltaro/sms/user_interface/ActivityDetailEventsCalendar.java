/*
 * Lists the events stored in the local SMS_EVENTS table whose start value equals the date passed
 * in the "CalendarDate" intent extra. onCreate sets up the toolbar and drawer, reads the date and
 * runs one database query, with no network request and no refresh. The result array is bound to an
 * adapter that reuses contact-style view ids to show title, start, end and description, next to a
 * fixed calendar icon. Drawer item handling is passed to AppGlobal after a short delay.
 */
package com.soltaro.sms.user_interface;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.soltaro.sms.R;
import com.soltaro.sms.app_global.AppGlobal;
import com.soltaro.sms.bitmap_utility.ImageLoader;

import org.json.JSONArray;

@SuppressLint("NewApi")
public class ActivityDetailEventsCalendar extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener{
	
	Context appContext;
	AppGlobal objAppGlobal; 

	NavigationView navigationView;
	private ListView listViewEvents;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_events_calendar);
		appContext = this;
		objAppGlobal = (AppGlobal) appContext.getApplicationContext();
		
		InitMenuAndDrawer();
		listViewEvents = (ListView)findViewById(R.id.listViewEvents);
	
		Intent calendarFragmentIntent = getIntent();
		// If the extra is missing, date is null, and String.valueOf turns it into the text "null",
		// so the query compares start with 'null'.
		String date = calendarFragmentIntent.getStringExtra("CalendarDate");
	
		getEventsData(date);
	}

	/**
	 * InitMenuAndDrawer()
	 * Initialize Toolbar Menu and Navigation Drawer layout.
	 */
	public void InitMenuAndDrawer() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		TextView appTitle = (TextView)toolbar.findViewById(R.id.toolbar_title);
		toolbar.setTitle("");
		appTitle.setText("School Events");
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Create a new ActionBarDrawerToggle of Navigation Drawer
		DrawerLayout drawer = ((DrawerLayout) findViewById(R.id.drawer_layout));
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.setDrawerListener(toggle);
		toggle.syncState();
		// With the drawer indicator off, the toolbar shows the up arrow, and tapping it finishes
		// the activity.
		toggle.setDrawerIndicatorEnabled(false);
		navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		// A null tint list keeps the menu icons in their own colours.
		navigationView.setItemIconTintList(null);
		objAppGlobal.updateNavigationDrawer(appContext, navigationView);

		// Handle Toolbar Back Arrow menu Click ,Perform ActionBar Back menu
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

    /* Navigation Drawer Item click listener */
    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawers();
        // The 200 ms delay lets the drawer close before AppGlobal handles the selected item.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                objAppGlobal.onNavigationItemSelect(appContext, item);
            }
        }, 200);
        return true;
    }

    public void getEventsData(String date) {
    	
		try {
			JSONArray dataArray;
			// Quotes in the date are doubled so the value stays inside the SQL literal
			dataArray = objAppGlobal.SelectRecordFromDatabse(appContext, "SELECT * FROM SMS_EVENTS WHERE start ='" + String.valueOf(date).replace("'", "''") + "';");
			
			// A null or empty result leaves the list without an adapter and shows no message.
			if (dataArray != null && dataArray.length() > 0) {
				try {
					// Despite its name, this adapter binds event rows from SMS_EVENTS.
					ContactsAdapter adapter = new ContactsAdapter(this, dataArray);
					listViewEvents.setAdapter(adapter);
				} catch (Exception e) { e.printStackTrace();}
			}
		} 
		catch(Exception e) { e.printStackTrace(); }
		
	}

	/**
	 * ContactsAdapter Class
	 */
	public class ContactsAdapter extends BaseAdapter {

		public  Context context;
		JSONArray json;
		public ImageLoader imageLoader;

		public ContactsAdapter(Context context, JSONArray studentList) { 
			this.context = context;
			json = studentList; 
			// The icon_size dimension in pixels, cut down to an int, is passed to ImageLoader as
			// the image size.
			int imagesize = (int) this.context.getResources().getDimension(R.dimen.icon_size);
			imageLoader = new ImageLoader(this.context, false, imagesize);  
		}

		@Override
		public int getCount() {
			return json.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View vi = convertView;

			// A recycled row is reused; a new one is inflated without a parent.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				vi = inflater.inflate(R.layout.layout_events, null);
			}
			
			try {
				ImageView imgUserImage = (ImageView) vi.findViewById(R.id.imgUserImage);
				TextView txtStudentName = (TextView) vi.findViewById(R.id.txtStudentName);
				TextView txtFatherName = (TextView) vi.findViewById(R.id.txtFatherName);
				TextView txtStudentPhone = (TextView) vi.findViewById(R.id.txtStudentPhone);
				TextView txtStudentAddress = (TextView) vi.findViewById(R.id.txtStudentAddress);
				// Visibility is set on every bind, so the description line also shows on recycled
				// rows.
				txtStudentAddress.setVisibility(View.VISIBLE);
				String std_ID = json.getJSONObject(position).optString("id");
				// optString returns "" for a missing column, so the label still shows, e.g. "End:
				// " with nothing after it.
				txtStudentName.setText("Title: " + json.getJSONObject(position).optString("title"));
				txtFatherName.setText("Start: " + json.getJSONObject(position).optString("start"));
				txtStudentPhone.setText("End: " + json.getJSONObject(position).optString("end"));
				txtStudentAddress.setText("Desc: " + json.getJSONObject(position).optString("description"));

				// Every row gets the same calendar drawable through ImageLoader.
				imageLoader.DisplayClassSectionImage(context, imgUserImage, R.drawable.calendar);

				vi.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
			} catch (Exception e) {}
			// If a JSON lookup fails, the exception is swallowed and the row is returned with
			// whatever its views already held.
			return vi;
		}
	}

	public void showToast(final String toast) {
		// The toast is posted to the UI thread, so it can be shown from any thread.
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	Toast.makeText(appContext, toast, Toast.LENGTH_SHORT).show();
            }
        });
	}
}
