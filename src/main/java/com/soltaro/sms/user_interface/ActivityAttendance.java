/*
 * Shows one day's attendance list for a school, fetched from a remote service and drawn row by row
 * with a coloured status strip and a profile image. onCreate wires the toolbar, drawer,
 * swipe-to-refresh, the date field and the class, section and student pickers, then uses the
 * stored user object's role to decide which filters are shown and whether to load at once. Every
 * load goes through getAttendanceFromService, which builds the request from the date text and the
 * static selected class, section and student IDs, then shows either a new list adapter or the
 * no-data layout. Pickers run either as ActivityCustomDialog results handled in onActivityResult
 * or as in-place dialogs, and both kinds write the same static selection fields before reloading.
 * AppGlobal.isSwipeRefresh is set while a refresh runs and cleared by the callbacks.
 */
package com.soltaro.sms.user_interface;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.soltaro.sms.R;
import com.soltaro.sms.app_global.ActivityCustomDialog;
import com.soltaro.sms.app_global.AppGlobal;
import com.soltaro.sms.asynctask.AsyncTaskBackgroundProcess;
import com.soltaro.sms.asynctask.OnAsyncRequestCompleted;
import com.soltaro.sms.bitmap_utility.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the navigation listener so drawer choices reach onNavigationItemSelected, which
 * passes them to AppGlobal once the drawer has been told to close.
 */
public class ActivityAttendance extends AppCompatActivity implements
		NavigationView.OnNavigationItemSelectedListener
{
	Context appContext;
	AppGlobal objAppGlobal;
	LinearLayout layoutFilters;

	NavigationView navigationView;

	/**
	 * The last picked date, or today's date when the picker opens; month is zero-based as Calendar
	 * gives it, so formatting adds one.
	 */
	private int year;
	private int month;
	private int day;
	/**
	 * Static flag set by the first onDateSet of a picker and reset each time showDateTimeDialog
	 * opens one, so later callbacks for the same dialog are ignored and the list loads once.
	 */
	public static boolean isDateFired = false;

	// SWIPE TO REFRESH
	private SwipeRefreshLayout swipeRefreshList;

	private ListView listViewCommon;
	RelativeLayout layoutNoData;

	StudentsAdapter adapter;
	JSONArray jsonArray;

	ArrayList<HashMap<String, String>> arrayList;
	SimpleAdapter simpleadapter = null;

	/**
	 * Static selection shared by every instance of this activity; 0 is sent to the service when
	 * nothing is chosen. Choosing a class clears the section, and choosing a class or section
	 * clears the student.
	 */
	static long selectedClassID = 0;
	static long selectedSectionID = 0;
	static String selectedClassName = "";
	static String selectedSectionName = "";

	/**
	 * Set only by the SelectStudent result, and sent as student_id on every load.
	 */
	static long selectedStudentID = 0;
	static String selectedStudentName = "";

	TextView edtxtFilterStartDate;

	TextView txtFilterStudents;
	TextView txtClasses;
	TextView txtSections;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_attendance);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// objAppGlobal must be set before InitMenuAndDrawer runs, because that method reads the
		// stored profile through it.
		appContext = ActivityAttendance.this;
		objAppGlobal = (AppGlobal) appContext.getApplicationContext();

		InitMenuAndDrawer();

		// Cleared on entry so the guard in onRefresh accepts the first pull, whatever value this
		// AppGlobal static held before.
		AppGlobal.isSwipeRefresh = false;

		// SWIPE TO REFRESH
		swipeRefreshList = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshList);
		swipeRefreshList
				.setColorSchemeResources(android.R.color.holo_blue_dark);
		swipeRefreshList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// A pull that arrives while a load is running does nothing; the flag is cleared
				// again by the service callback or by the offline branch below.
				if (!AppGlobal.isSwipeRefresh)
				{
					AppGlobal.isSwipeRefresh = true;

					if (objAppGlobal.isNetworkAvailableForUpload(appContext))
					{
						// The local SMS_ATTENDANCE table is dropped and recreated before the
						// fetch, so it starts empty. The fetched rows in this class go straight to
						// the adapter.
						objAppGlobal
								.ExecuteQuery(appContext,
										"DROP TABLE IF EXISTS SMS_ATTENDANCE;");
						objAppGlobal.ExecuteQuery(appContext,
								AppGlobal.CREATE_QUERY_SMS_ATTENDANCE);
						// The spinner and the flag stay on until the callback in
						// getAttendanceFromService clears both.
						getAttendanceFromService();
					} else
					{
						// no load starts, so the refresh ends here
						showToast("Network not available.");
						swipeRefreshList.setRefreshing(false);
						AppGlobal.isSwipeRefresh = false;
					}
				}
			}

		});

		layoutFilters = (LinearLayout) findViewById(R.id.layoutFilters);

		txtFilterStudents = (TextView) findViewById(R.id.txtFilterStudents);
		txtClasses = (TextView) findViewById(R.id.txtClasses);
		txtSections = (TextView) findViewById(R.id.txtSections);

		edtxtFilterStartDate = (TextView) findViewById(R.id.edtxtFilterStartDate);

		edtxtFilterStartDate.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				showDateTimeDialog(edtxtFilterStartDate);
			}
		});

		txtClasses.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Classes come from the local SMS_CLASSES table; with a null result or zero rows
				// the click does nothing. The chosen row returns through onActivityResult under
				// request code SelectClass.
				JSONArray jsonArray = objAppGlobal.SelectRecordFromDatabse(
						appContext, "SELECT * FROM SMS_CLASSES;");

				if (jsonArray != null)
				{
					if (jsonArray.length() > 0)
					{
						Intent intent_activity = new Intent(appContext,
								ActivityCustomDialog.class);
						intent_activity.putExtra("jsonArray",
								jsonArray.toString());
						intent_activity.putExtra("Request",
								AppGlobal.SelectClass);
						startActivityForResult(intent_activity,
								AppGlobal.SelectClass);
					}
				}
			}
		});

		txtSections.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Sections are filtered by the current selectedClassID; before a class is chosen
				// that is 0, and the picker opens only if the table has rows for that value.
				JSONArray jsonArray = objAppGlobal.SelectRecordFromDatabse(
						appContext, "SELECT * FROM SMS_SECTIONS WHERE "
								+ "ClassID =" + selectedClassID + ";");

				if (jsonArray != null)
				{
					if (jsonArray.length() > 0)
					{
						Intent intent_activity = new Intent(appContext,
								ActivityCustomDialog.class);
						intent_activity.putExtra("jsonArray",
								jsonArray.toString());
						intent_activity.putExtra("Request",
								AppGlobal.SelectSection);
						startActivityForResult(intent_activity,
								AppGlobal.SelectSection);
					}
				}
			}
		});

		txtFilterStudents.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				try
				{
					// The student list is fetched once and cached in AppGlobal.jsonArrayStudents,
					// and later clicks reuse it without a network call. An unsuccessful reply
					// leaves the cache null, so the next click asks again; an empty Students array
					// is cached, so later clicks open nothing.
					if (AppGlobal.jsonArrayStudents == null)
					{
						final Map<String, Object> post = new LinkedHashMap<String, Object>();

						AppGlobal.userEmail = objAppGlobal.readString(
								appContext, "userEmail", "");
						AppGlobal.password = objAppGlobal.readString(
								appContext, "password", "");
						post.put("token", objAppGlobal.getToken(
								AppGlobal.userEmail, AppGlobal.password));

						JSONObject myUserObject = new JSONObject(
								objAppGlobal.readString(appContext,
										"userObject", ""));
						// Other roles send the ID of the saved class and section filters; optInt
						// gives 0 when ID is absent.
						if (myUserObject.optInt("role_id") == AppGlobal.Role_Parent)
						{
							// GET PARENT STUDENTS LIST
							post.put("class_id", 0);
							post.put("section_id", 0);
						} else
						{
							post.put("class_id", objAppGlobal
									.getClassFilters(appContext)
									.optInt("ID"));
							post.put("section_id", objAppGlobal
									.getSectionFilters(appContext)
									.optInt("ID"));
						}

						AsyncTaskBackgroundProcess asyncTaskBackgroundProcess = new AsyncTaskBackgroundProcess(
								appContext, post, "getStudentsRecordNew",
								new OnAsyncRequestCompleted()
								{

									@Override
									public void OnAsyncRequestCompleted(
											boolean result, JSONObject object)
									{
										AppGlobal.isSwipeRefresh = false;

										if (object != null)
										{
											try
											{
												if (object.optBoolean("success"))
												{
													// getJSONObject throws when result is missing, which
													// the catch below logs. optJSONArray gives null when
													// Students is absent, which keeps the cache null.
													AppGlobal.jsonArrayStudents = object
															.getJSONObject(
																	"result")
															.optJSONArray(
																	"Students");

													if (AppGlobal.jsonArrayStudents != null)
													{
														if (AppGlobal.jsonArrayStudents
																.length() > 0)
														{
															Intent intent_activity = new Intent(
																	appContext,
																	ActivityCustomDialog.class);
															intent_activity
																	.putExtra(
																			"jsonArray",
																			AppGlobal.jsonArrayStudents
																					.toString());
															intent_activity
																	.putExtra(
																			"Request",
																			AppGlobal.SelectStudent);
															startActivityForResult(
																	intent_activity,
																	AppGlobal.SelectStudent);
														}
													}

												}
											} catch (Exception e)
											{

												e.printStackTrace();

											}
										}

									}
								});

						asyncTaskBackgroundProcess.execute();
					} else
					{
						if (AppGlobal.jsonArrayStudents != null)
						{
							if (AppGlobal.jsonArrayStudents.length() > 0)
							{
								Intent intent_activity = new Intent(appContext,
										ActivityCustomDialog.class);
								intent_activity.putExtra("jsonArray",
										AppGlobal.jsonArrayStudents.toString());
								intent_activity.putExtra("Request",
										AppGlobal.SelectStudent);
								startActivityForResult(intent_activity,
										AppGlobal.SelectStudent);
							}
						}
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		});

		layoutNoData = (RelativeLayout) findViewById(R.id.layoutNoData);
		listViewCommon = (ListView) findViewById(R.id.listViewCommon);

		// TODAY'S DATE
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// The date field starts at today in yyyy-MM-dd, the same text later sent as both startDate
		// and endDate.
		String currentDate = sdf.format(new Date());
		
		edtxtFilterStartDate.setText(currentDate);

		try
		{
			// The role decides the layout. Teachers and students take class and section from the
			// profile, hide the filter row and load at once. Parents see only the student picker.
			// Any other role sees the class and section filters and loads nothing until a pick, a
			// date or a pull.
			JSONObject myUserObject = new JSONObject(objAppGlobal
					.readString(appContext, "userObject", ""));
			if (myUserObject.optInt("role_id") == AppGlobal.Role_Teacher
					|| myUserObject.optInt("role_id") == AppGlobal.Role_Student)
			{
				String class_id = myUserObject.optString("class");
				String section_id = myUserObject.optString("section");

				// An empty profile value becomes "0" so parseInt has a number to read; for
				// example, class "7" with section "" gives IDs 7 and 0.
				if (class_id.compareTo("") == 0)
				{
					class_id = "0";

				}

				if (section_id.compareTo("") == 0)
				{
					section_id = "0";

				}

				selectedClassID = Integer.parseInt(class_id);
				selectedSectionID = Integer.parseInt(section_id);
				layoutFilters.setVisibility(View.GONE);

				if (objAppGlobal.isNetworkAvailableForUpload(appContext))
				{
					getAttendanceFromService();
				} else
				{
					showToast("Network not available.");
				}
			} else
			{
				layoutFilters.setVisibility(View.VISIBLE);
			}

			// Runs after the role block above, so for a parent this hides the filter row whatever
			// that block set.
			if (myUserObject.optInt("role_id") == AppGlobal.Role_Parent)
			{
				txtFilterStudents.setVisibility(View.VISIBLE);
				layoutFilters.setVisibility(View.GONE);
			} else
			{
				txtFilterStudents.setVisibility(View.GONE);
			}

		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sets the toolbar title, makes the navigation icon finish the activity, attaches the drawer
	 * menu through AppGlobal, and shows the two add buttons only for certain roles. It reads the
	 * stored profile, so objAppGlobal must already be set.
	 */
	public void InitMenuAndDrawer()
	{
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		TextView toolbarText = (TextView) toolbar
				.findViewById(R.id.toolbar_title);

		toolbar.setTitle("");

		toolbarText.setText("Attendance");

		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer,
				toolbar, R.string.navigation_drawer_open,
				R.string.navigation_drawer_close);
		drawer.setDrawerListener(toggle);
		toggle.syncState();
		// With the drawer indicator off, the toolbar shows the up arrow, and the listener below
		// replaces the drawer toggle with finish().
		toggle.setDrawerIndicatorEnabled(false);

		navigationView = (NavigationView) findViewById(R.id.nav_view);

		navigationView.setNavigationItemSelectedListener(this);
		navigationView.setItemIconTintList(null);
		objAppGlobal.updateNavigationDrawer(appContext, navigationView);

		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		// FLOATING ACTION BUTTON
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		FloatingActionButton fabScan = (FloatingActionButton) findViewById(R.id.fabScan);

		try
		{
			JSONObject myProfile = new JSONObject(objAppGlobal.readString(appContext,
					"userObject", ""));
			// Both buttons start hidden and appear only for the four listed roles; a profile that
			// fails to parse leaves them hidden.
			fab.setVisibility(View.GONE);
			fabScan.setVisibility(View.GONE);

			// SHOW FAB IF ABOVE ROLES
			if (myProfile.optInt("role_id") == AppGlobal.Role_Administrator
					|| myProfile.optInt("role_id") == AppGlobal.Role_V_Principal
					|| myProfile.optInt("role_id") == AppGlobal.Role_Teacher
					|| myProfile.optInt("role_id") == AppGlobal.Role_CLERK)
			{
				fab.setVisibility(View.VISIBLE);
				fabScan.setVisibility(View.VISIBLE);

				fab.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Both add screens receive the current class and section and use request
						// code 255; a RESULT_OK reply reloads the list in onActivityResult.
						Intent intent_activity = new Intent(appContext,
								ActivityAttendanceAdd.class);
						intent_activity.putExtra("ClassID", selectedClassID);
						intent_activity
								.putExtra("SectionID", selectedSectionID);
						startActivityForResult(intent_activity, 255);
					}
				});

				fabScan.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						Intent intent_activity = new Intent(appContext,
								ActivityLocalAttendanceAdd.class);
						intent_activity.putExtra("ClassID", selectedClassID);
						intent_activity
								.putExtra("SectionID", selectedSectionID);
						startActivityForResult(intent_activity, 255);
					}
				});
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Every branch needs RESULT_OK, so a cancelled screen changes nothing. Code 255 reloads. A
		// student pick replaces the class, section and student IDs from the row and reloads. A
		// class pick resets the section and student but does not reload, so the list waits for a
		// section. A section pick resets the student and reloads.
		if (resultCode == RESULT_OK && requestCode == 255)
		{
			AppGlobal.isSwipeRefresh = false;
			getAttendanceFromService();
		} else if (requestCode == AppGlobal.SelectStudent
				&& resultCode == RESULT_OK)
		{
			try
			{
				JSONObject jsonObject = new JSONObject(data.getStringExtra(
						"ResultObject"));

				// optLong gives 0 for a missing key, so a student row without ClassID or SectionID
				// queries with 0 for it.
				selectedClassID = jsonObject.optLong("ClassID");
				selectedSectionID = jsonObject.optLong("SectionID");
				selectedStudentID = jsonObject.optLong("ID");

				selectedStudentName = jsonObject.optString("Name");

				txtFilterStudents.setText(selectedStudentName);

				getAttendanceFromService();
			} catch (JSONException e)
			{
				e.printStackTrace();
			}

		} else if (requestCode == AppGlobal.SelectClass
				&& resultCode == RESULT_OK)
		{
			try
			{
				JSONObject jsonObject = new JSONObject(data.getStringExtra(
						"ResultObject"));

				selectedClassID = jsonObject.optLong("ID");
				selectedClassName = jsonObject.optString("Name");

				selectedSectionID = 0;
				selectedSectionName = "";

				selectedStudentID = 0;

				txtClasses.setText(selectedClassName);
				txtSections.setText("");

			} catch (JSONException e)
			{
				e.printStackTrace();
			}

		} else if (requestCode == AppGlobal.SelectSection
				&& resultCode == RESULT_OK)
		{
			try
			{
				JSONObject jsonObject = new JSONObject(data.getStringExtra(
						"ResultObject"));

				selectedSectionID = jsonObject.optLong("ID");
				selectedSectionName = jsonObject.optString("Name");

				txtSections.setText(selectedSectionName);

				selectedStudentID = 0;

				getAttendanceFromService();

			} catch (JSONException e)
			{
				e.printStackTrace();
			}

		}
	}

	/**
	 * Converts dp to pixels for this screen; for example, 16 dp at density 2.0 gives 32, and the
	 * cast drops any fraction.
	 */
	private int dp2px(int dp)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	@Override
	public void onBackPressed()
	{
		final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Back closes an open drawer first; only with the drawer closed does it leave the screen.
		if (drawer.isDrawerOpen(GravityCompat.START))
		{
			drawer.closeDrawer(GravityCompat.START);
		} else
		{
			super.onBackPressed();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returns true without inflating a menu, so the toolbar shows no option items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onNavigationItemSelected(final MenuItem item)
	{
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);

		// AppGlobal handles the item 200 ms after the close call, not during it.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				objAppGlobal.onNavigationItemSelect(appContext, item);
			}
		}, 200);

		return true;
	}

	/**
	 * Builds an in-place list dialog of ID and Name rows from jsonArray. Tapping a row toggles its
	 * IsChecked string; OK takes the checked row as the class, clears the section and reloads;
	 * Cancel clears class and section without reloading. It replaces the shared arrayList and
	 * simpleadapter fields, so the section dialog uses the same ones.
	 */
	public void InitilizeClassDialog(String Title, final TextView txtView,
			JSONArray jsonArray)
	{
		// /// DIALOG /////
		final Dialog dialog = new Dialog(appContext);
		dialog.setContentView(R.layout.dialog_layout_combobox);
		dialog.setTitle(Title);

		ListView listViewItems = (ListView) dialog
				.findViewById(R.id.listViewItems);
		Button btnOK = (Button) dialog.findViewById(R.id.btnOK);
		Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);

		arrayList = new ArrayList<HashMap<String, String>>();

		for (int i = 0; i < jsonArray.length(); i++)
		{
			try
			{
				JSONObject mJsonObject = jsonArray.getJSONObject(i);

				HashMap<String, String> row = new HashMap<String, String>();

				row.put("ID", mJsonObject.optString("ID"));
				row.put("Name", mJsonObject.optString("Name"));

				// Checked state lives in this string map rather than in the ListView's choice
				// state; OK reads it back with parseBoolean.
				row.put("IsChecked", "false");

				arrayList.add(row);

			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		if (arrayList != null)
		{
			try
			{
				simpleadapter = new SimpleAdapter(appContext, arrayList,
						R.layout.layout_spinner_nitems, new String[]
						{ "Name" }, new int[]
						{ R.id.text1 });

				listViewItems.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				listViewItems.setAdapter(simpleadapter);
				btnOK.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						// If several rows are checked, each later row overwrites the earlier one,
						// so the last checked row in list order wins. If none is checked, the
						// previous class stays and the reload still runs.
						for (int i = 0; i < arrayList.size(); i++)
						{
							if (Boolean.parseBoolean(arrayList.get(i).get(
									"IsChecked")))
							{
								selectedClassID = Long.parseLong(arrayList
										.get(i).get("ID"));
								selectedClassName = arrayList.get(i)
										.get("Name");

								selectedSectionName = "";
								selectedSectionID = 0;
							}
						}

						txtView.setText(selectedClassName);

						dialog.dismiss();

						getAttendanceFromService();
					}

				});

				btnCancel.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						dialog.dismiss();

						selectedClassName = "";
						selectedClassID = 0;

						selectedSectionName = "";
						selectedSectionID = 0;

						txtView.setText("");
					}

				});

				listViewItems.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id)
					{
						try
						{
							if (Boolean.parseBoolean(arrayList.get(position)
									.get("IsChecked")))
							{
								arrayList.get(position).put("IsChecked",
										"false");
							} else
							{
								arrayList.get(position).put("IsChecked", "true");
							}
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				});

				dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface arg0)
					{

					}
				});
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}

			dialog.show();
		}
	}

	/**
	 * Same dialog as the class one, but it writes only the section and leaves the class as it is;
	 * Cancel clears just the section.
	 */
	public void InitilizeSectionDialog(String Title, final TextView txtView,
			JSONArray jsonArray)
	{
		// /// DIALOG /////
		final Dialog dialog = new Dialog(appContext);
		dialog.setContentView(R.layout.dialog_layout_combobox);
		dialog.setTitle(Title);

		ListView listViewItems = (ListView) dialog
				.findViewById(R.id.listViewItems);
		Button btnOK = (Button) dialog.findViewById(R.id.btnOK);
		Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);

		arrayList = new ArrayList<HashMap<String, String>>();

		for (int i = 0; i < jsonArray.length(); i++)
		{
			try
			{
				JSONObject mJsonObject = jsonArray.getJSONObject(i);

				HashMap<String, String> row = new HashMap<String, String>();

				row.put("ID", mJsonObject.optString("ID"));
				row.put("Name", mJsonObject.optString("Name"));

				row.put("IsChecked", "false");

				arrayList.add(row);

			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		if (arrayList != null)
		{
			try
			{
				simpleadapter = new SimpleAdapter(appContext, arrayList,
						R.layout.layout_spinner_nitems, new String[]
						{ "Name" }, new int[]
						{ R.id.text1 });

				listViewItems.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				listViewItems.setAdapter(simpleadapter);
				btnOK.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						// Last checked row wins, as in the class dialog; with none checked, the
						// old section is kept and the list reloads.
						for (int i = 0; i < arrayList.size(); i++)
						{
							if (Boolean.parseBoolean(arrayList.get(i).get(
									"IsChecked")))
							{
								selectedSectionID = Long.parseLong(arrayList
										.get(i).get("ID"));
								selectedSectionName = arrayList.get(i).get(
										"Name");
							}
						}

						txtView.setText(selectedSectionName);

						dialog.dismiss();

						getAttendanceFromService();
					}

				});

				btnCancel.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						dialog.dismiss();

						selectedSectionName = "";
						selectedSectionID = 0;

						txtView.setText("");
					}

				});

				listViewItems.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id)
					{
						try
						{
							if (Boolean.parseBoolean(arrayList.get(position)
									.get("IsChecked")))
							{
								arrayList.get(position).put("IsChecked",
										"false");
							} else
							{
								arrayList.get(position).put("IsChecked", "true");
							}
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				});

				dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface arg0)
					{

					}
				});
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}

			dialog.show();
		}
	}

	/**
	 * Re-applies the role rules from onCreate, so teachers and students always query their profile
	 * class and section whatever the pickers hold. It then posts token, date, class, section and
	 * student to getAttendanceRecordNew. The callback stops the spinner and clears the refresh
	 * flag on every path, then shows the list for a non-empty Attendance array and the no-data
	 * layout for an empty array, an unsuccessful reply or a null reply.
	 */
	private void getAttendanceFromService()
	{

		try
		{
			JSONObject myUserObject = new JSONObject(objAppGlobal
					.readString(appContext, "userObject", ""));
			if (myUserObject.optInt("role_id") == AppGlobal.Role_Teacher
					|| myUserObject.optInt("role_id") == AppGlobal.Role_Student)
			{
				String class_id = myUserObject.optString("class");
				String section_id = myUserObject.optString("section");

				if (class_id.compareTo("") == 0)
				{
					class_id = "0";

				}

				if (section_id.compareTo("") == 0)
				{
					section_id = "0";

				}

				selectedClassID = Integer.parseInt(class_id);
				selectedSectionID = Integer.parseInt(section_id);
				layoutFilters.setVisibility(View.GONE);
			} else
			{
				layoutFilters.setVisibility(View.VISIBLE);
			}

			if (myUserObject.optInt("role_id") == AppGlobal.Role_Parent)
			{
				layoutFilters.setVisibility(View.GONE);
				txtFilterStudents.setVisibility(View.VISIBLE);
			} else
			{
				txtFilterStudents.setVisibility(View.GONE);
			}

			Map<String, Object> post = new LinkedHashMap<String, Object>();

			AppGlobal.userEmail = objAppGlobal.readString(appContext,
					"userEmail", "");
			AppGlobal.password = objAppGlobal
					.readString(appContext, "password", "");
			// The token is built from the email and password read from storage on each call, and
			// they are also copied into the AppGlobal statics.
			post.put("token", objAppGlobal.getToken(AppGlobal.userEmail,
					AppGlobal.password));

			// Start and end both come from the one date field, so a single day is queried.
			post.put("startDate", edtxtFilterStartDate.getText().toString());
			post.put("endDate", edtxtFilterStartDate.getText().toString());
			post.put("class_id", selectedClassID);
			post.put("section_id", selectedSectionID);
			post.put("student_id", selectedStudentID);

			AsyncTaskBackgroundProcess asyncTaskBackgroundProcess = new AsyncTaskBackgroundProcess(
					appContext, post, "getAttendanceRecordNew",
					new OnAsyncRequestCompleted()
					{

						@Override
						public void OnAsyncRequestCompleted(boolean result,
								JSONObject object)
						{
							swipeRefreshList.setRefreshing(false);
							AppGlobal.isSwipeRefresh = false;

							if (object != null)
							{
								try
								{
									if (object.optBoolean("success"))
									{
										// getJSONArray throws when result or Attendance is
										// missing; the outer catch then logs it and leaves the
										// list and no-data views as they were.
										JSONArray jsonArray = object.getJSONObject(
												"result").getJSONArray(
														"Attendance");
										if (jsonArray != null
												&& jsonArray.length() > 0)
										{
											try
											{
												layoutNoData
														.setVisibility(View.GONE);
												listViewCommon
														.setVisibility(View.VISIBLE);

												// A new adapter is built for each reply, so the list
												// always shows the latest array.
												StudentsAdapter adapter = new StudentsAdapter(
														ActivityAttendance.this,
														jsonArray);
												listViewCommon
														.setAdapter(adapter);
											} catch (Exception e)
											{
												e.printStackTrace();
											}
										} else
										{
											try
											{
												layoutNoData
														.setVisibility(View.VISIBLE);
												listViewCommon
														.setVisibility(View.GONE);

												listViewCommon
														.setAdapter(null);
											} catch (Exception e)
											{
												e.printStackTrace();
											}
										}
									} else
									{
										try
										{
											layoutNoData
													.setVisibility(View.VISIBLE);
											listViewCommon
													.setVisibility(View.GONE);

											listViewCommon.setAdapter(null);
										} catch (Exception e)
										{
											e.printStackTrace();
										}
									}
								} catch (Exception e)
								{
									e.printStackTrace();
								}
							} else
							{
								try
								{
									layoutNoData.setVisibility(View.VISIBLE);
									listViewCommon.setVisibility(View.GONE);

									listViewCommon.setAdapter(null);
								} catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}
					});

			asyncTaskBackgroundProcess.execute();

		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Turns an Attendance JSONArray into layout_attendance rows by position; getItem and getItemId
	 * return null and 0, so row data is read only inside getView.
	 */
	public class StudentsAdapter extends BaseAdapter
	{
		String previousRoleName = "";

		public ImageLoader imageLoader;
		public Context context;
		JSONArray jsonArray;

		public StudentsAdapter(Context context, JSONArray jsonArray)
		{
			this.context = context;
			this.jsonArray = jsonArray;

			// The loader is sized by the icon_size dimension, cast to whole pixels.
			imageLoader = new ImageLoader(context, true,
					(int) context.getResources().getDimension(
							R.dimen.icon_size));
		}

		public int getCount()
		{
			return jsonArray.length();
		}

		public Object getItem(int position)
		{
			return null;
		}

		public long getItemId(int position)
		{
			return 0;
		}

		public View getView(int position, View view, ViewGroup parent)
		{
			// A recycled row keeps its old content, so every field, including the status
			// background, is set again below.
			if (view == null)
			{
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.layout_attendance, null);
			}

			try
			{
				ImageView imgUserImage = (ImageView) view
						.findViewById(R.id.imgUserImage);

				TextView txtRollNumber = (TextView) view
						.findViewById(R.id.txtRollNumber);
				TextView txtStudentName = (TextView) view
						.findViewById(R.id.txtStudentName);
				TextView txtStatus = (TextView) view
						.findViewById(R.id.txtStatus);

				LinearLayout layoutStatus = (LinearLayout) view
						.findViewById(R.id.layoutStatus);

				// optString returns an empty string for a missing key, so a sparse row shows
				// blanks instead of failing.
				String rollNumber = jsonArray.getJSONObject(position).optString(
						"Roll_number");

				String studentName = jsonArray.getJSONObject(position)
						.optString("student_name");

				String status = jsonArray.getJSONObject(position).optString(
						"status");
				String userImage = jsonArray.getJSONObject(position).optString(
						"Profile_photo");

				// The match uses contains, so any status text that includes one of these words
				// gets that colour. A status matching none of them has no background, as a new
				// row has.
				if (status.contains("Present"))
				{
					layoutStatus.setBackgroundColor(Color
							.parseColor("#009944"));
				} else if (status.contains("Absent"))
				{
					layoutStatus.setBackgroundColor(Color.RED);
				} else if (status.contains("Leave"))
				{
					layoutStatus.setBackgroundColor(Color
							.parseColor("#e6b121"));
				} else if (status.contains("Holiday"))
				{
					layoutStatus.setBackgroundColor(Color.BLUE);
				} else
				{
					layoutStatus.setBackgroundColor(Color.TRANSPARENT);
				}

				txtRollNumber.setText("Roll Number" + ": " + rollNumber);
				txtStudentName.setText(studentName);
				txtStatus.setText(status);

				// An empty photo path becomes profile_default.png for both the path and the name.
				// Otherwise the name is the last segment after '/', so "uploads/p/42.jpg" gives
				// "42.jpg", and the loader gets both the full path and that name.
				String path = userImage;

				if (path.length() == 0)
				{
					userImage = "profile_default.png";

					path = userImage;

				} else
				{
					String[] arrPath = path.split("/");

					userImage = arrPath[arrPath.length - 1];
				}

				imageLoader.DisplayUserImage(context, path, imgUserImage,
						userImage);
			} catch (Exception ex)
			{
			}

			return view;
		}
	}

	/**
	 * Posts the toast to the UI thread, so callers on any thread can use it.
	 */
	public void showToast(final String toast)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				Toast.makeText(appContext, toast, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Opens a date picker set to today, not to the date already in the field. On set, it writes
	 * yyyy-MM-dd into the given view and reloads the list.
	 */
	public void showDateTimeDialog(final TextView textViewControl)
	{
		final Calendar calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);

		isDateFired = false;

		DatePickerDialog datePickerDialog = new DatePickerDialog(appContext,
				R.style.AlertDialogTheme,
				new DatePickerDialog.OnDateSetListener()
				{

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth)
					{

						// Ignores callbacks from a picker no longer on screen and every callback
						// after the first for this dialog, since isDateFired stays true until the
						// next showDateTimeDialog.
						if (!view.isShown() || isDateFired)
						{
							return;
						}

						isDateFired = true;

						ActivityAttendance.this.year = year;
						ActivityAttendance.this.month = monthOfYear;
						ActivityAttendance.this.day = dayOfMonth;

						StringBuilder dateBuilder = new StringBuilder();
						// %02d pads to two digits; month index 2 and day 5 give -03-05 after the
						// year.
						dateBuilder.append(String.format("%02d",
								ActivityAttendance.this.year));
						dateBuilder.append("-").append(
								String.format("%02d",
										(ActivityAttendance.this.month + 1)));
						dateBuilder.append("-").append(
								String.format("%02d",
										ActivityAttendance.this.day));

						// Writes the filter field only when it has no text; the next line writes
						// the target view, which from the click handler is this same field.
						if (edtxtFilterStartDate.length() == 0)
						{
							edtxtFilterStartDate.setText(dateBuilder);
						}

						textViewControl.setText(dateBuilder);

						getAttendanceFromService();

					}
				}, year, month, day);

		datePickerDialog.show();

	}
}
