/*
 * Runs the login screen. On Android 6.0 and later it asks for storage and location permissions,
 * and sets up the email and password fields only once those are granted; on older versions it sets
 * them up at once. The credentials are posted as the "verifyLogin" request through
 * AsyncTaskBackgroundProcess. A successful reply has its keys, classes, sections and user object
 * stored in preferences and the local SQLite database, and then ActivityMain starts and this
 * screen finishes. Logging in with an email other than the last stored one first asks for
 * confirmation, then clears the app data and rebuilds the tables. A long press on the sign-in text
 * copies the database file to the app's external files folder on a background task.
 */
package com.soltaro.sms.user_interface;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.soltaro.sms.R;
import com.soltaro.sms.app_global.AppGlobal;
import com.soltaro.sms.asynctask.AsyncTaskBackgroundProcess;
import com.soltaro.sms.asynctask.OnAsyncRequestCompleted;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

	/**
	 * Also receives the result of the permission request, which it matches by request code 1.
	 */
	public class ActivityLogin extends AppCompatActivity implements
			ActivityCompat.OnRequestPermissionsResultCallback {

		Button btnSignIn;
		/**
		 * Static, so the flag outlives this activity instance. It is set by onCreate, onResume and
		 * onRequestPermissionsResult, and it gates the keyboard "done" login.
		 */
		public static boolean isPermissionGranted = false;
		/**
		 * Holds this activity, not the application context, so the dialogs, toasts and database
		 * calls below are all tied to the current screen.
		 */
		static Context appContext;
		EditText userEmailTF, passwordTF;
		TextView txtSignin;
		CheckBox chkRemember;
		ImageView imageEye;
		/**
		 * Mirrors the "isChecked" preference so the confirm-and-clear path in AttemptLogin can
		 * write the remember choice back after the data is wiped.
		 */
		boolean isCheckedGlobal = false;
		/**
		 * Static, so onCreate resets it to false to match a masked password field on every new
		 * screen.
		 */
		static boolean isViewPassword;
		AppGlobal objAppGlobal;

		/**
		 * All three must be granted. onRequestPermissionsResult compares its result count against
		 * this array's length.
		 */
		private final static String[] APP_PERMISSIONS = {
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION, };

		@Override
		protected void onCreate(@android.support.annotation.Nullable Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.activity_login);
			appContext = this;
			isViewPassword = false;

			objAppGlobal = (AppGlobal) appContext.getApplicationContext();

			// Check for Permissions
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
				if (!hasPermissionsGranted(APP_PERMISSIONS)) {
					// InitControls is not called on this branch; it runs later from
					// onRequestPermissionsResult once every permission is granted.
					requestTelenotesPermissions();
				} else {
					isPermissionGranted = true;
					InitControls();
				}
			} else {
				isPermissionGranted = true;
				InitControls();
			}


			if(objAppGlobal.GCM_ENABLED) {
				// Fetching the token runs off the main thread, so GCM_REGID may still hold its old
				// value if the user logs in right away.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							objAppGlobal.GCM_REGID = objAppGlobal.readString(appContext, "GcmToken", "");

							// The stored token read just above is overwritten here by the current
							// one from Firebase.
							objAppGlobal.GCM_REGID = FirebaseInstanceId.getInstance().getToken();
							objAppGlobal.writeString(appContext, "GcmToken", objAppGlobal.GCM_REGID);
							Log.d("DeviceToken", objAppGlobal.GCM_REGID);
						} catch (NullPointerException e) {
							// If any step throws NullPointerException, "0" becomes the device id
							// that is sent with the login token.
							objAppGlobal.GCM_REGID = "0";
							e.printStackTrace();
						}
					}
				}).start();

			}
		}

		/**
		 * Shows a two-button dialog; each button writes a server address into the "domainURL"
		 * preference.
		 */
		private void showDialog()
		{
			// setup the alert builder
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityLogin.appContext, R.style.AlertDialogTheme);
			builder.setMessage("Environment:");

			builder.setPositiveButton("Production", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					objAppGlobal.writeString(appContext, "domainURL", AppGlobal.productionServer);
				}
			});

			builder.setNeutralButton("UAT", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					objAppGlobal.writeString(appContext, "domainURL", AppGlobal.productionServer);
				}
			});

			// create and show the alert dialog
			AlertDialog dialog = builder.create();
			dialog.show();
		}

		/**
		 * Looks up the views and attaches their listeners. It must run before AttemptLogin, which
		 * reads the two text fields.
		 */
		public void InitControls() {

			userEmailTF = (EditText) findViewById(R.id.txt_userEmail);
			passwordTF = (EditText) findViewById(R.id.txt_password);

			chkRemember = (CheckBox) findViewById(R.id.chkRemember);

			passwordTF.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
										KeyEvent event) {

					// IME_NULL covers the hardware Enter key, while IME_ACTION_DONE covers the
					// soft keyboard's done key. Returning true consumes the event so the keyboard
					// does not handle it again.
					if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
						if (isPermissionGranted) {
							if (objAppGlobal.isNetworkAvailableForUpload(appContext)) {
								AttemptLogin();
							} else {
								Toast.makeText(appContext,
										"Network not available.", Toast.LENGTH_SHORT).show();
							}

						} else {
							Toast.makeText(appContext,
									"You did't enabled required permission, ",
									Toast.LENGTH_SHORT).show();
						}
						return true;
					}
					return false;
				}
			});

			// Password visibility toggle
			imageEye = (ImageView) findViewById(R.id.imageEye);

			// Sign In TextView
			txtSignin = (TextView) findViewById(R.id.txtSignin);
			// A tap here calls AttemptLogin directly, without the permission and network checks
			// used by the keyboard action.
			txtSignin.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					AttemptLogin();
				}
			});

			txtSignin.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Each long press starts a new backup task with its own progress dialog.
					new AsyncBackupDatabase().execute();
					return true;
				}
			});



			chkRemember
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Writes every change through to the "isChecked" preference at once,
							// so the choice sticks even if login is never attempted.
							if (isChecked) {
								isCheckedGlobal = true;
								objAppGlobal.writeBoolean(getApplicationContext(),
										"isChecked", true);
							} else {
								isCheckedGlobal = false;
								objAppGlobal.writeBoolean(getApplicationContext(),
										"isChecked", false);
							}
						}
					});

			// Restores the saved email and password only when "remember" was on; otherwise the
			// fields start empty.
			isCheckedGlobal = objAppGlobal.readBoolean(appContext,
					"isChecked", false);
			if (isCheckedGlobal) {
				chkRemember.setChecked(true);
				userEmailTF.setText(objAppGlobal.readString(appContext, "userEmail", ""));
				passwordTF.setText(objAppGlobal.readString(appContext, "password", ""));

			} else {
				chkRemember.setChecked(false);
				userEmailTF.setText("");
				passwordTF.setText("");
			}


			imageEye.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Setting the transformation to null shows the password as plain text, and a
					// new PasswordTransformationMethod masks it again.
					if (isViewPassword) {
						isViewPassword = false;
						passwordTF.setTransformationMethod(new PasswordTransformationMethod());

					} else {
						isViewPassword = true;

						passwordTF.setTransformationMethod(null);
					}
				}
			});

			// Reaching the login controls marks the session as ended. saveCredentialInfo sets it
			// back to true after a successful login.
			objAppGlobal.writeBoolean(getApplicationContext(), "session", false);


		}

		/**
		 * Posts to the UI thread, so it can be called from any thread, including a request
		 * callback.
		 */
		public void showToast(final String toast) {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(ActivityLogin.this, toast, Toast.LENGTH_SHORT).show();
				}
			});
		}

		public void AttemptLogin() {

			try {

				objAppGlobal.userEmail = userEmailTF.getText().toString();
				objAppGlobal.password = passwordTF.getText().toString();

				// compareTo("") != 0 means the string is not empty, so both fields must have at
				// least one character; whitespace alone still passes.
				if (objAppGlobal.userEmail.compareTo("") != 0 && objAppGlobal.password.compareTo("") != 0) {

					String strPreviousEmail = objAppGlobal.readString(appContext, "userEmail", "");

					// The warning appears only when an email was stored before and it differs. On
					// a first login the stored value is "" and the check goes straight to
					// continueLoginProces.
					if(strPreviousEmail.length() > 0 && strPreviousEmail.compareTo(objAppGlobal.userEmail) != 0){

						try {
							AlertDialog.Builder builder = new AlertDialog.Builder(appContext, R.style.AlertDialogTheme);
							builder.setTitle("Warning");
							builder.setMessage("Email is different from previous login email, Your all data will be delete.\nDo you want to continue?");
							builder.setIcon(android.R.drawable.ic_dialog_info);
							builder.setPositiveButton("Login",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// Wipes the data first, then re-reads both fields and
											// writes the remember flag back, so the new login uses
											// what is on screen after the clear.
											objAppGlobal.clearApplicationData(appContext);

											objAppGlobal.userEmail = userEmailTF.getText().toString();
											objAppGlobal.password = passwordTF.getText().toString();

											if (isCheckedGlobal) {
												objAppGlobal.writeBoolean(getApplicationContext(),
														"isChecked", true);
											} else {
												objAppGlobal.writeBoolean(getApplicationContext(),
														"isChecked", false);
											}

											// Tables are dropped and created again before the
											// request, so the reply from the new account fills
											// empty tables. BannerDate is reset between the two
											// steps.
											objAppGlobal.DropAllTables(appContext);
                             				objAppGlobal.writeString(getApplicationContext(), "BannerDate", "");
											objAppGlobal.CreateTables(appContext);
											continueLoginProces();
											dialog.dismiss();
										}
									});
							builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									dialog.dismiss();
								}
							});
							builder.show();

						} catch (Exception e) {
							e.printStackTrace();
						}
						// Returns right away; the login goes on only from the dialog's "Login"
						// button.
						return;
					}
					else{
						continueLoginProces();
					}
				} else {
					showToast("Fields can't left blank.");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Builds the request body and handles the reply. All writes to storage happen in the
		 * callback, and only when the reply has "success" set to true.
		 */
		private void continueLoginProces() {

			// LinkedHashMap keeps the fields in insertion order, token first and then app_type.
			Map<String, Object> postValues = new LinkedHashMap<String, Object>();
			postValues.put("token", objAppGlobal.getTokenWithGcm(objAppGlobal.userEmail,objAppGlobal.password, objAppGlobal.GCM_REGID));
			postValues.put("app_type", "admin");

			String versionName = "Android App " + objAppGlobal.versionRelease + ", " + objAppGlobal.manufacturer
					+ ", " + objAppGlobal.model;

			new AsyncTaskBackgroundProcess(appContext, postValues ,"verifyLogin",
					new OnAsyncRequestCompleted() {
						@Override
						public void OnAsyncRequestCompleted(boolean isSuccess, JSONObject result) {
							try {
								if (result != null) {
									boolean isSuccessVal = result.optBoolean("success");

									if (isSuccessVal) {
										JSONObject jResult = result.getJSONObject("result");

										// The access and secret keys are saved before the role
										// check, so they are stored even when a student login is
										// turned away below.
										objAppGlobal.writeString(appContext, "access_key", jResult.optString("access_key"));
										objAppGlobal.writeString(appContext, "secret_key", jResult.optString("secret_key"));

										// A student role gets an info dialog and stays on this
										// screen. Classes, credentials and the session flag are
										// not saved.
										if (jResult.optInt("role_id") == AppGlobal.Role_Student) {
											//students not allowed to login

											// show dialog
											android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(appContext, R.style.AlertDialogTheme);
											builder.setTitle("Login");
											builder.setMessage("Login not supported in this version. Please stay in touch. Thanks.");
											builder.setIcon(android.R.drawable.ic_dialog_info);
											builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
											});
											builder.show();

											return;
										}

										// Classes are saved from the reply first and then removed,
										// so the user object stored under "userObject" leaves out
										// the class list.
										saveClassesData(jResult);
										jResult.remove("classes");

										// Copies "Name" into "FatherName" inside the stored user
										// object; optString gives "" when Name is missing.
										jResult.put("FatherName", jResult.optString("Name"));

										if (jResult.has("child_info"))
											objAppGlobal.jsonArrayStudents = jResult.getJSONArray("child_info");

										// Credentials and the session flag are stored before
										// ActivityMain starts, so the next screen can read them.
										saveCredentialInfo(jResult);
										loginSucceed();

									} else {
										showToast("Invalid email or password.");
									}
								} else {
									showToast("Failed to login.");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).execute();

		}

		/**
		 * Opens the database for this one row and closes it in finally. The JSON keys "Class" and
		 * "Section" go into the ClassID and SectionID columns.
		 */
		public void saveStudents(Context context, JSONObject object) {

			SQLiteDatabase db = null;
			try {
				db = context.openOrCreateDatabase("dbSchoolSystem.db",
						context.MODE_PRIVATE, null);

				ContentValues cv = new ContentValues();

				cv.put("ID", object.optString("ID"));
				cv.put("Name", object.optString("Name"));
				cv.put("Phone", object.optString("Phone"));
				cv.put("Gender", object.optString("Gender"));
				cv.put("Email", object.optString("Email"));
				cv.put("Birthday", object.optString("Birthday"));
				cv.put("Address", object.optString("Address"));
				cv.put("Profile_photo", object.optString("Profile_photo"));
				cv.put("RegID", object.optString("RegID"));
				cv.put("ClassID", object.optString("Class"));
				cv.put("SectionID", object.optString("Section"));

				// insert returns -1 instead of throwing when SQLite rejects a row, so a rejected
				// row is skipped without a log.
				db.insert("SMS_STUDENTS", null, cv);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}

		/**
		 * Same single-row pattern as saveStudents, but the student, class and section ids come in
		 * as parameters rather than from the JSON.
		 */
		public void saveParents(Context context,
								long StudentID,
								long ClassID,
								long SectionID,
								JSONObject object)
		{
			SQLiteDatabase db = null;
			try {
				db = context.openOrCreateDatabase("dbSchoolSystem.db",
						context.MODE_PRIVATE, null);

				ContentValues cv = new ContentValues();

				cv.put("ID", object.optString("ID"));
				cv.put("StudentID", StudentID);
				cv.put("Name", object.optString("Name"));
				cv.put("Phone", object.optString("Phone"));
				cv.put("Gender", object.optString("Gender"));
				cv.put("Email", object.optString("Email"));
				cv.put("Birthday", object.optString("Birthday"));
				cv.put("Address", object.optString("Address"));
				cv.put("Profile_photo", object.optString("Profile_photo"));
				cv.put("ClassID", ClassID);
				cv.put("SectionID", SectionID);

				db.insert("SMS_PARENTS", null, cv);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}

		private void loginSucceed() {
			Intent i = new Intent(this, ActivityMain.class);
			startActivity(i);

			// Finishing removes the login screen from the back stack, so Back from ActivityMain
			// does not return here.
			finish();
		}

		private void saveCredentialInfo(JSONObject objJsonInfo) {

			try {

				// The password is stored as entered, along with the email, so the "remember"
				// option can fill both fields next time.
				objAppGlobal.writeString(getApplicationContext(), "userObject", objJsonInfo.toString());
				objAppGlobal.writeString(getApplicationContext(), "userEmail", objAppGlobal.userEmail);
				objAppGlobal.writeString(getApplicationContext(), "password", objAppGlobal.password);

				objAppGlobal.writeBoolean(getApplicationContext(), "session", true);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Returns true as soon as any one permission needs an explanation; an empty array returns
		 * false.
		 */
		private boolean shouldShowRequestPermissionRationale(String[] permissions) {
			for (String permission : permissions) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						permission)) {
					return true;
				}
			}
			return false;
		}

		@SuppressLint("NewApi")
		private void requestTelenotesPermissions() {
			if (shouldShowRequestPermissionRationale(APP_PERMISSIONS)) {
				// When an explanation is due, the dialog is shown first and its "Ok" button makes
				// the request.
				ConfirmationDialog(appContext);
			} else {
				// Request code 1 is the only code that onRequestPermissionsResult handles itself.
				ActivityCompat.requestPermissions(ActivityLogin.this,
						APP_PERMISSIONS, 1);
			}
		}

		/*
		 * Callback received when a permissions request has been completed.
		 */
		@Override
		public void onRequestPermissionsResult(int requestCode,
											   @NonNull String[] permissions, @NonNull int[] grantResults) {
			if (requestCode == 1) {
				// The flag is true only when the result count equals the number of permissions
				// asked for and each result is PERMISSION_GRANTED. For example, three results with
				// one denied give false. An empty array from a cancelled request also gives false,
				// and then InitControls is not called.
				isPermissionGranted = grantResults.length == APP_PERMISSIONS.length;
				if (grantResults.length == APP_PERMISSIONS.length) {
					for (int result : grantResults) {
						if (result != PackageManager.PERMISSION_GRANTED) {
							isPermissionGranted = false;
							break;
						}
					}
					if (isPermissionGranted) {
						InitControls();
					}
				}
			} else {
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
			}
		}

		/**
		 * Returns false at the first permission not granted, so one missing permission is enough
		 * to trigger a new request.
		 */
		private boolean hasPermissionsGranted(String[] permissions) {
			for (String permission : permissions) {
				if (ActivityCompat.checkSelfPermission(appContext,
						permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
			return true;
		}

		public void ConfirmationDialog(Context objContext) {

			AlertDialog.Builder builder = new AlertDialog.Builder(objContext, R.style.AlertDialogTheme);
			builder.setTitle("Permissions");
			builder.setMessage("This app requires some permissions for enable its features.");
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
											int which) {

							dialog.dismiss();

							ActivityCompat.requestPermissions(
									ActivityLogin.this,
									APP_PERMISSIONS, 1);

						}
					});
			builder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
											int which) {
							dialog.dismiss();

							// Declining the explanation closes the login screen instead of leaving
							// it without its controls set up.
							finish();
						}
					});
			builder.show();
		}

		@Override
		public void onPause() {
			super.onPause();
		}

		@Override
		public void onResume() {
			super.onResume();

			// Resets the stored company id to 0 each time this screen comes to the front.
			objAppGlobal.writeInteger(appContext,  "DefaultCompanyId", 0);

			// Check for Permissions
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
				// This runs again on every resume, so the permission prompt returns while anything
				// is still denied. It only sets the flag; it does not call InitControls.
				if (!hasPermissionsGranted(APP_PERMISSIONS)) {
					requestTelenotesPermissions();
				} else {
					isPermissionGranted = true;
				}
			} else {
				isPermissionGranted = true;
			}
		}

		/**
		 * Puts every JSON object in the array into CRM_Employees inside one transaction. Each key
		 * becomes a column, and each value is stored as its string form: {"ID":5,"Name":"A"} gives
		 * ID "5" and Name "A".
		 */
		public void SaveJsonArrayInDb(JSONArray resultArray) {

			SQLiteDatabase db = null;
			try {

				db = appContext.openOrCreateDatabase("dbSchoolSystem.db",
						appContext.MODE_PRIVATE, null);

				// A non-exclusive transaction lets readers keep reading while all the inserts are
				// held back until the commit.
				db.beginTransactionNonExclusive();

				for (int index = 0; index < resultArray.length(); index++) {

					ContentValues cv = new ContentValues();

					JSONObject jResult = resultArray.getJSONObject(index);

					Iterator<String> keys = jResult.keys();

					while (keys.hasNext()) {
						String key = keys.next();
						cv.put(key, jResult.optString(key));
					}

					db.insert("CRM_Employees", null, cv);
				}
				// If any step above throws, this line is skipped, and endTransaction in finally
				// rolls back every insert made in this call.
				db.setTransactionSuccessful();

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.endTransaction();
					db.close();
				}
			}
		}


		/**
		 * Drops and recreates both tables on each call, so a second login does not add duplicate
		 * class or section rows.
		 */
		public void saveClassesData(JSONObject object) {
			try {
				objAppGlobal.ExecuteQuery( appContext, "DROP TABLE IF EXISTS SMS_CLASSES;");
				objAppGlobal.ExecuteQuery( appContext, "DROP TABLE IF EXISTS SMS_SECTIONS;");

				objAppGlobal.ExecuteQuery( appContext, objAppGlobal.CREATE_QUERY_SMS_CLASSES);
				objAppGlobal.ExecuteQuery( appContext, objAppGlobal.CREATE_QUERY_SMS_SECTIONS);

				if(object != null){
					if(object.length() > 0){
						if(object.has("classes")){
							JSONArray array = object.getJSONArray("classes");
							if(array != null)
								if(array.length() > 0) {
									for(int i = 0; i < array.length(); i++) {
										JSONObject objClass = array.getJSONObject(i);

										// For example, classes
										// [{"ID":3,"Sections":[{"ID":7},{"ID":8}]}] gives one
										// class row and two section rows, each with ClassID 3.
										saveClasses(appContext, objClass);

										if(objClass.has("Sections")) {
											JSONArray arraySec = objClass.getJSONArray("Sections");
											if(arraySec != null)
												if(arraySec.length() > 0) {
													for(int j = 0; j < arraySec.length(); j++) {
														JSONObject objSection = arraySec.getJSONObject(j);

														// optLong gives 0 when the class has no numeric ID,
														// and its sections are then stored with ClassID 0.
														long ClassID = objClass.optLong("ID");

														saveSections(appContext, ClassID, objSection);
													}
												}
										}

									}
								}
						}
					}
				}

			} catch (Exception e) {
				// Each insert uses its own connection with no shared transaction, so rows saved
				// before an exception stay in the tables.
				e.printStackTrace();
			}
		}

		/**
		 * Stores only the ID and Name of one class. Any other fields, including Sections, are
		 * handled by saveClassesData.
		 */
		public void saveClasses(Context context, JSONObject object) {

			SQLiteDatabase db = null;
			try {
				db = context.openOrCreateDatabase("dbSchoolSystem.db",
						context.MODE_PRIVATE, null);

				ContentValues cv = new ContentValues();

				cv.put("ID", object.optString("ID"));
				cv.put("Name", object.optString("Name"));

				db.insert("SMS_CLASSES", null, cv);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}



		/**
		 * ClassID comes from the parent class object, which links each section back to its class.
		 */
		public void saveSections(Context context, long ClassID, JSONObject object) {

			SQLiteDatabase db = null;
			try {
				db = context.openOrCreateDatabase("dbSchoolSystem.db",
						context.MODE_PRIVATE, null);

				ContentValues cv = new ContentValues();

				cv.put("ID", object.optString("ID"));
				cv.put("Name", object.optString("Name"));
				cv.put("ClassID", ClassID);

				db.insert("SMS_SECTIONS", null, cv);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}



	/**
	 * An inner class, so it uses the activity's getExternalFilesDir and getDatabasePath. It copies
	 * the database file while a spinner is shown and reports the result in a toast.
	 */
	public class AsyncBackupDatabase extends AsyncTask<String, Void, Boolean> {

		/**
		 * Built in the constructor on the calling thread, shown in onPreExecute and dismissed in
		 * onPostExecute. It stays null if the constructor fails.
		 */
		ProgressDialog p_dialog;

		/**
		 * Must be called on the UI thread, since it creates a dialog; the long-press handler does
		 * this.
		 */
		public AsyncBackupDatabase() {

			try {
				p_dialog = new ProgressDialog(appContext);

				p_dialog.setMessage("Copying...");
				p_dialog.setCancelable(true);
				p_dialog.setCanceledOnTouchOutside(false);
				p_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);



			}
			catch (RuntimeException e) {
				e.printStackTrace();
			}

		}

		protected void onPreExecute() {

			super.onPreExecute();

			try {
				if (p_dialog != null) {
					p_dialog.setMessage("Copying...");
					p_dialog.show();
				}
			} catch (RuntimeException e) {

			}
		}

		@Override
		protected Boolean doInBackground(String... params) {

			try {
				// the app's own folder on external storage, which other apps do not share
				File sd = getExternalFilesDir(null);
				File data = Environment.getDataDirectory();

				if (sd.canWrite()) {
					// The backup keeps the same file name, so each backup replaces the last copy
					// in that folder.
					String currentDBPath = getDatabasePath("dbSchoolSystem.db").getPath();

					String backupDBPath = "dbSchoolSystem.db";
					File currentDB = new File(currentDBPath);
					File backupDB = new File(sd, backupDBPath);

					if (currentDB.exists()) {
						// Both channels are closed by try-with-resources, even if the transfer
						// fails.
						try (FileChannel src = new FileInputStream(currentDB).getChannel();
							 FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
							// Copies src.size() bytes starting at position 0, which is the whole
							// file as it was at that moment.
							dst.transferFrom(src, 0, src.size());
						}
						return true;
					}



				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Reached when the folder is not writable, the database file does not exist yet, or
			// any step throws.
			return false;
		}

		protected void onPostExecute(final Boolean result) {

			try {

				if (p_dialog != null) {
					p_dialog.dismiss();
				}

				// Runs on the UI thread after doInBackground, so the toast reports the value that
				// method returned.
				Toast.makeText(appContext, result ? "Backup Successfully" : "Backup failed", Toast.LENGTH_SHORT).show();

			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	}
