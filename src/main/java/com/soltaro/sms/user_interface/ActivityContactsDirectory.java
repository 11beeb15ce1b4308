/*
 * Shows school staff contacts fetched from the "schoolPhoneDirectory" web service in a list that
 * can be pulled down to refresh. onCreate wires the toolbar, drawer and views and then starts one
 * request; each pull first drops and recreates the SMS_CONTACTS table and then requests again. The
 * static AppGlobal.isSwipeRefresh flag stops a second pull from starting while a request is
 * pending, and the request callback clears it. The callback merges the grouped response into one
 * array, skipping groups whose key contains "Parent" or "Student", and binds that array to
 * ContactsAdapter. Tapping a row opens ActivityUserProfile with that row's JSON.
 */
package com.soltaro.sms.user_interface;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soltaro.sms.R;
import com.soltaro.sms.app_global.AppGlobal;
import com.soltaro.sms.asynctask.AsyncTaskBackgroundProcess;
import com.soltaro.sms.asynctask.OnAsyncRequestCompleted;
import com.soltaro.sms.bitmap_utility.ImageLoader;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityContactsDirectory extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
	
	/**
	 * Always this activity; the adapter, the request callback and showToast use it for
	 * preferences, database calls, toasts and intents.
	 */
	Context appContext;

	NavigationView navigationView;
	RelativeLayout layoutNoData;

	private SwipeRefreshLayout swipeRefreshList;
	private ListView listViewCommon;

    AppGlobal objAppGlobal;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_contacts_directory);
		appContext = this;
		// The cast needs the application class to be AppGlobal, or it throws ClassCastException.
		objAppGlobal = (AppGlobal) appContext.getApplicationContext();
		
		InitMenuAndDrawer();

		swipeRefreshList = (SwipeRefreshLayout)findViewById(R.id.swipeRefreshList);
		swipeRefreshList.setColorSchemeResources(android.R.color.holo_blue_dark);
		swipeRefreshList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The flag is static and shared; it is set here and cleared either in the request
				// callback or in the no-network branch, so a pull made while a request is pending
				// does nothing.
				if (!AppGlobal.isSwipeRefresh) {
					AppGlobal.isSwipeRefresh = true;
					if (objAppGlobal.isNetworkAvailableForUpload(appContext)) {
						// The table must be dropped before it is recreated from the shared create
						// statement, which leaves it empty before the new request.
						objAppGlobal.ExecuteQuery(appContext, "DROP TABLE IF EXISTS SMS_CONTACTS;");
						objAppGlobal.ExecuteQuery(appContext, AppGlobal.CREATE_QUERY_SMS_CONTACTS);
						getContactsFromService();
					} else {
						// no request starts, so the refresh ends here
						showToast("Network not available.");
						swipeRefreshList.setRefreshing(false);
						AppGlobal.isSwipeRefresh = false;
					}
				}
			}	
		});
		
		listViewCommon = (ListView)findViewById(R.id.listViewCommon);
		layoutNoData = (RelativeLayout)findViewById(R.id.layoutNoData);
		
		// The first load does not set the refresh flag, but its callback still clears the flag and
		// stops the spinner.
		getContactsFromService();
	}
	
	/**
	 * InitMenuAndDrawer()
	 * Initialize Toolbar Menu and Navigation Drawer layout.
	 */
	public void InitMenuAndDrawer() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		TextView appTitle = (TextView)toolbar.findViewById(R.id.toolbar_title);
		toolbar.setTitle("");
		appTitle.setText("School Contacts");
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Create a new ActionBarDrawerToggle of Navigation Drawer
		DrawerLayout drawer = ((DrawerLayout) findViewById(R.id.drawer_layout));
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.setDrawerListener(toggle);
		toggle.syncState();
		// The toggle is still synced, but its indicator is turned off, so the toolbar shows the up
		// arrow and tapping it finishes the activity.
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

    /**
	 * getContactsFromService()
	 * Get contacts directory info from WebService.
	 */
	private void getContactsFromService() {

		Map<String, Object> params = new LinkedHashMap<>();
		// Credentials are read again from stored preferences on each call, empty if absent, and
		// the token is built from them.
		AppGlobal.userEmail = AppGlobal.readString(appContext, "userEmail", "");
		AppGlobal.password = AppGlobal.readString(appContext, "password", "");
		params.put("token", AppGlobal.getToken(AppGlobal.userEmail, AppGlobal.password));

		// call AsynTask to perform network operation on separate thread
		new AsyncTaskBackgroundProcess(appContext, params, "schoolPhoneDirectory", new OnAsyncRequestCompleted() {
			@Override
			public void OnAsyncRequestCompleted(boolean success, JSONObject response) {

				// Hide swipe refresh widget if available
				swipeRefreshList.setRefreshing(false);
				AppGlobal.isSwipeRefresh = false;

				if (response != null) {
					try {
						// optBoolean returns false when "success" is missing, which leads to the
						// no-data branch.
						if (response.optBoolean("success")) {

							JSONObject objResponse = response;
                            JSONArray arrayContacts, arrayKeys, arrayRecord = new JSONArray();

                            // The response holds "keys", naming each group, and "result", which
                            // maps each key to an array of contacts; a key missing from "result"
                            // throws, and the outer catch then leaves the list unchanged.
                            arrayKeys =objResponse.getJSONArray("keys");
                            JSONObject objectResult = objResponse.getJSONObject("result");

                            for (int i = 0; i < arrayKeys.length(); i++) {
                                String key = arrayKeys.optString(i);
                                arrayContacts = objectResult.getJSONArray(key);
                                // The check is a case-sensitive substring match. For example, keys
                                // ["Teacher","Parents"] keep only the Teacher contacts; the
                                // Parents array is still fetched, so it must exist.
                                if (!key.contains("Parent") && !key.contains("Student")) {
                                    for (int x = 0; x < arrayContacts.length(); x++) {
                                        JSONObject contact = arrayContacts.getJSONObject(x);
                                        // Each kept contact is changed in place: it gets RoleID 0
                                        // and its group key as RoleName, which the row header and
                                        // the profile screen then receive.
                                        contact.put("RoleID", 0);
                                        contact.put("RoleName", key);
                                        arrayRecord.put(contact);
                                    }
                                }
                            }
                            // Bind contact list with adapter
                            try {
                                layoutNoData.setVisibility(View.GONE);
                                listViewCommon.setVisibility(View.VISIBLE);
                                // A new adapter replaces any earlier one, so a refresh shows only
                                // the latest response.
                                ContactsAdapter adapterContact = new ContactsAdapter(ActivityContactsDirectory.this, arrayRecord);
                                listViewCommon.setAdapter(adapterContact);
                            } catch (Exception e) {e.printStackTrace();}
						}
						else {
							try {
								layoutNoData.setVisibility(View.VISIBLE);
								listViewCommon.setVisibility(View.GONE);
								// Removing the adapter stops older rows from staying behind the
								// hidden list.
								listViewCommon.setAdapter(null);
							} catch (Exception e) {e.printStackTrace();}
						}
					} catch (Exception e) {e.printStackTrace();}
				}
				else 
					showToast("Record not available.");
			}
		}).execute();
	}

	/**
	 * ContactsAdapter Class
	 */
	public class ContactsAdapter extends BaseAdapter {

		public  Context context;
		/**
		 * Rows are shown in array order, and getCount is the array's length.
		 */
		JSONArray jsonArray;
		public ImageLoader imageLoader;

		public ContactsAdapter(Context context, JSONArray array) { 
			this.context = context;
			jsonArray = array;
			// The icon_size dimension in pixels, cut down to an int, is passed to ImageLoader as
			// the image size.
			int imagesize = (int) this.context.getResources().getDimension(R.dimen.icon_size);
			imageLoader = new ImageLoader(this.context, true, imagesize);  
		}

		@Override
		public int getCount() {
			return jsonArray.length();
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
				vi = inflater.inflate(R.layout.layout_contacts_directory, null);
			}
			
			try {
				TextView txtRoleName = (TextView) vi.findViewById(R.id.txtRoleName);
				ImageView imgUserImage = (ImageView) vi.findViewById(R.id.imgUserImage);
				TextView txtContactName = (TextView) vi.findViewById(R.id.txtContactName);
				TextView txtContactPhone = (TextView) vi.findViewById(R.id.txtContactPhone);
				String id = jsonArray.getJSONObject(position).optString("ID");
				String roleName = jsonArray.getJSONObject(position).optString("RoleName");
				String name = jsonArray.getJSONObject(position).optString("Name");
				String phone = jsonArray.getJSONObject(position).optString("Phone");
				String photoUrl = jsonArray.getJSONObject(position).optString("Profile_photo");
				boolean isRoleChange = jsonArray.getJSONObject(position).optBoolean("IsRoleChange");
				
				txtRoleName.setText(roleName);
				txtContactName.setText(name);

				// The user's role comes from the stored "userObject" JSON on every bind. If it is
				// missing or invalid, the exception is swallowed and the row keeps whatever its
				// views already held.
				JSONObject logindetail = new JSONObject(AppGlobal.readString(appContext, "userObject", ""));
				int roleId = logindetail.optInt("role_id");
				// Only administrators and vice principals see phone numbers; the text is set to
				// empty otherwise, so a recycled row never shows an earlier phone.
				if (roleId == AppGlobal.Role_Administrator || roleId == AppGlobal.Role_V_Principal)
					txtContactPhone.setText(phone);
				else txtContactPhone.setText("");

				String imageName = "";
				// With no photo, the default file name is used and imageName stays empty;
				// otherwise imageName is the last path segment, e.g. "uploads/staff/a.jpg" gives
				// "a.jpg".
				if (photoUrl.length() == 0) photoUrl = "profile_default.png";
				else {
					String image[] = photoUrl.split("/");
					imageName = image[image.length - 1];
				}
				imageLoader.DisplayUserImage(context, photoUrl, imgUserImage, imageName);
				
				// A missing IsRoleChange reads as false, so the role header is hidden.
				if (isRoleChange) txtRoleName.setVisibility(View.VISIBLE);
				else txtRoleName.setVisibility(View.GONE);
				
				// The listener is set again on each bind, so a recycled row opens the profile for
				// its current position.
				vi.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {						
						try {
							Intent viewInfo = new Intent(appContext, ActivityUserProfile.class);
							// The whole row JSON, including the added RoleID and RoleName, is
							// passed as the "ProfileInfo" string extra.
							viewInfo.putExtra("ProfileInfo", jsonArray.getJSONObject(position).toString());
							startActivity(viewInfo);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			} catch (Exception e) {}
			
			return vi;
		}
	}

	/**
	 * The toast is posted to the UI thread, so showToast can be called from any thread.
	 */
	public void showToast(final String toast) {
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	Toast.makeText(appContext, toast, Toast.LENGTH_SHORT).show();
            }
        });
	}
}
