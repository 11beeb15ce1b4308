/*
 * Shows a picker list of students, classes, sections or teachers, built from a JSON array in the
 * "jsonArray" intent extra. The "Request" int extra picks the mode, and the mode sets the title,
 * the row image and which fields go into the result. Tapping a row builds a JSON object with the
 * row's ID and Name (students also carry ClassID and SectionID). That object goes back as
 * "ResultObject" with RESULT_OK, and the activity finishes. Class and section picks are also saved
 * through AppGlobal's filter setters. A teacher row with a positive counter also posts an
 * updateSeenStatus request on a background thread.
 */
package com.soltaro.sms.app_global;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soltaro.sms.R;
import com.soltaro.sms.bitmap_utility.ImageLoader;
import com.soltaro.sms.web_services.WebServicesManager;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCustomDialog extends Activity {

	/**
	 * Holds this activity; the background thread in updateMessageSeen uses it for preference reads
	 * and the web request.
	 */
	Context appContext;
	private ListView listViewDialog;
	private JSONArray jsonArray;
	/**
	 * Mode compared against the AppGlobal Select constants; a value matching none of them leaves
	 * the default title, no image and an empty result object.
	 */
	int requestCode = 0;
	/**
	 * The cast only succeeds when the app's Application class is AppGlobal.
	 */
	AppGlobal objAppGlobal = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_dialog);
		appContext = this;

		objAppGlobal = (AppGlobal) appContext.getApplicationContext();

		try {
			// A missing or malformed extra throws JSONException before the mode is read, so
			// requestCode keeps its default 0 and jsonArray stays null.
			jsonArray = new JSONArray(getIntent().getStringExtra("jsonArray"));
			requestCode = getIntent().getIntExtra("Request", 0);
			if (requestCode == AppGlobal.SelectStudent) {
				setTitle("Select Student");
			} else if (requestCode == AppGlobal.SelectClass) {
				setTitle("Select Class");
			} else if (requestCode == AppGlobal.SelectSection) {
				setTitle("Select Section");
			} else if (requestCode == AppGlobal.SelectTeacher) {
				setTitle("Select Teacher");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		appContext = this;

		listViewDialog = (ListView) findViewById(R.id.listViewDialog);
		// Any exception while building or attaching the adapter is printed and dropped, leaving
		// the list without rows.
		try {
			DataAdapter adapter = new DataAdapter(ActivityCustomDialog.this,
					jsonArray);
			listViewDialog.setAdapter(adapter);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Each array element is expected to be an object with optional keys ID, Name, counter, Detail
	 * and Profile_photo, plus Class and Section for students; opt* reads give empty or zero values
	 * when a key is absent.
	 */
	public class DataAdapter extends BaseAdapter {

		public Context context;
		public ImageLoader imageLoader;
		JSONArray jsonArray;

		public DataAdapter(Context context, JSONArray jsonArray) {
			this.context = context;
			this.jsonArray = jsonArray;
			// The icon_size dimension is converted to whole pixels and passed to ImageLoader as
			// its display size.
			int dimensionPixelSize = (int) context.getResources().getDimension(
					R.dimen.icon_size);
			imageLoader = new ImageLoader(context, true, dimensionPixelSize);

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
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// Rows are recycled, so inflation only happens when no convertView is supplied; every
			// view field is re-set below so old values don't leak into the reused row.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.layout_customdialog_row, null);
			}
			try {
				ImageView imgObjectImage = (ImageView) convertView
						.findViewById(R.id.imgObjectImage);
				TextView txtObjectName = (TextView) convertView
						.findViewById(R.id.txtObjectName);
				TextView txtObjectDetail = (TextView) convertView
						.findViewById(R.id.txtObjectDetail);
				TextView txtNotiCounter = (TextView) convertView
						.findViewById(R.id.txtNotiCounter);

				jsonArray.getJSONObject(position).optString("ID");
				String name = jsonArray.getJSONObject(position).optString(
						"Name");
				// optInt yields 0 for a missing or non-numeric "counter", which hides the badge;
				// for example, 3 shows a "3" badge.
				int counter = jsonArray.getJSONObject(position).optInt(
						"counter");
				if (counter > 0) {
					txtNotiCounter.setVisibility(View.VISIBLE);
					txtNotiCounter.setText(counter + "");
				} else {
					txtNotiCounter.setVisibility(View.GONE);
				}

				String detail = jsonArray.getJSONObject(position).optString(
						"Detail");
				String profile_photo = jsonArray.getJSONObject(position)
						.optString("Profile_photo");

				txtObjectName.setText(name);
				txtObjectDetail.setText(detail);

				// The detail text is filled in but the view is hidden on every row.
				txtObjectDetail.setVisibility(View.GONE);

				if (requestCode == AppGlobal.SelectStudent
						|| requestCode == AppGlobal.SelectTeacher) {

					// Image file name is the last path segment of the photo URL
					String fileName = "";
					// The file name is the last segment after splitting on "/": "photos/u12.png"
					// gives "u12.png". An empty photo is replaced by "profile_default.png" while
					// fileName stays empty.
					if (profile_photo.length() == 0) {
						profile_photo = "profile_default.png";
					} else {
						String[] split = profile_photo.split("/");
						fileName = split[split.length - 1];
					}
					imageLoader.DisplayUserImage(context, profile_photo,
							imgObjectImage, fileName);

				} else if (requestCode == AppGlobal.SelectClass) {
					imageLoader.DisplayClassSectionImage(context,
							imgObjectImage, R.drawable.icon_class);
				} else if (requestCode == AppGlobal.SelectSection) {
					imageLoader.DisplayClassSectionImage(context,
							imgObjectImage, R.drawable.icon_section);
				}

				// A new listener is attached on every bind and captures this call's position, so a
				// recycled row returns the item it currently shows.
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							JSONObject object = new JSONObject();
							// For students the row's Class and Section values are renamed to
							// ClassID and SectionID; optLong puts 0 when either is absent.
							if (requestCode == AppGlobal.SelectStudent) {
								object.put("ID", jsonArray.getJSONObject(
										position).optLong("ID"));
								object.put("ClassID", jsonArray.getJSONObject(
										position).optLong("Class"));
								object.put("SectionID", jsonArray
										.getJSONObject(position).optLong(
												"Section"));

								object.put("Name", jsonArray.getJSONObject(
										position).optString("Name"));
							} else if (requestCode == AppGlobal.SelectClass) {
								object.put("ID", jsonArray.getJSONObject(
										position).optLong("ID"));
								object.put("Name", jsonArray.getJSONObject(
										position).optString("Name"));

								// The chosen class is stored as a filter before the result is
								// returned, and the section branch does the same with
								// setSectionFilters.
								objAppGlobal.setClassFilters(context, object);

							} else if (requestCode == AppGlobal.SelectSection) {
								object.put("ID", jsonArray.getJSONObject(
										position).optLong("ID"));
								object.put("Name", jsonArray.getJSONObject(
										position).optString("Name"));
								objAppGlobal.setSectionFilters(context, object);
							} else if (requestCode == AppGlobal.SelectTeacher) {
								object.put("ID", jsonArray.getJSONObject(
										position).optLong("ID"));
								object.put("Name", jsonArray.getJSONObject(
										position).optString("Name"));
								
								// Only teacher rows with unread items trigger the seen update. The
								// call starts its own thread, so the activity finishes without
								// waiting for it.
								if (jsonArray.getJSONObject(position).optInt("counter") > 0) {
									updateMessageSeen(jsonArray.getJSONObject(position).optLong("ID"));
								}

							}

							// The caller receives the object as JSON text under "ResultObject".
							Intent intent = new Intent();
							intent.putExtra("ResultObject", object.toString());
							setResult(Activity.RESULT_OK, intent);
							finish();

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});
			} catch (Exception e) {
			}

			return convertView;
		}
	}

	/**
	 * Posts to the preference base URL plus "updateSeenStatus", and only when AppGlobal reports
	 * the network usable for upload. The response is ignored and every exception on the thread is
	 * swallowed.
	 */
	public void updateMessageSeen(final long student_id) {
		try {
			if (objAppGlobal.isNetworkAvailableForUpload(appContext)) {
				new Thread(new Runnable() {
					public void run() {
						try {
							// Insertion order is kept, so the posted parameters are token then
							// student_id.
							Map<String, Object> linkedHashMap = new LinkedHashMap<String, Object>();
							String userEmail = objAppGlobal.readString(
									appContext, "userEmail", "");
							String password = objAppGlobal.readString(
									appContext, "password", "");
							// The token comes from the stored userEmail and password preferences,
							// each defaulting to an empty string.
							linkedHashMap.put("token", objAppGlobal.getToken(
									userEmail, password));
							linkedHashMap.put("student_id",
									student_id);

							String url = objAppGlobal
									.getUrlFromPrefs(appContext)
									+ "updateSeenStatus";
							new WebServicesManager()
									.PostRequest(appContext, linkedHashMap, url);
							
						} catch (Exception e) {
						}
					}
				}).start();

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
