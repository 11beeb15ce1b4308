/*
 * Lists the media rows of the SMS_ACTIVITIES table in a grid and lets the user add picked files,
 * rename or delete them, and queue uploads or downloads for AmazonUploadService through
 * SMS_AMAZONQUEUE. onCreateView wires the views and fills the grid either from the database
 * (Initialize, InitilizeData) or from the static cache AppGlobal.arrayListOfflineGallery
 * (updateAdapter). onResume reloads the list and registers VideoUploadReceiver, and onPause
 * unregisters it. VideoListAdapter picks each row's buttons from its SyncFlag and DownloadVideoID,
 * and those buttons write new flags and start the service when no task is running. The context,
 * activity, adapter, swipe guard and the administrator's class and section choice are static and
 * shared.
 */
package com.soltaro.sms.user_interface;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.soltaro.sms.R;
import com.soltaro.sms.amazon_s3.AmazonS3TransferUtility;
import com.soltaro.sms.amazon_s3.AmazonUploadService;
import com.soltaro.sms.app_global.ActivityCustomDialog;
import com.soltaro.sms.app_global.AppGlobal;
import com.soltaro.sms.bitmap_utility.ImageLoader;
import com.soltaro.sms.bitmap_utility.UtilsGetImagePath;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCaptureEvents extends Fragment implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Request code compared in onRequestPermissionsResult; READ_PERMISSIONS holds the one storage
     * permission the permission helpers below ask about.
     */
    private static final int REQUEST_READ_PERMISSIONS = 1;
    private static final String[] READ_PERMISSIONS = {"android.permission.READ_EXTERNAL_STORAGE"};
    /**
     * Set in onAttach and read by the adapter, the receiver and most helpers. Because they are
     * static, they hold the most recently attached activity for every instance of this fragment.
     */
    public static Context mContext;
    public static Activity mActivity;
    static int selectedHuddlePosition;
    static AlertDialog.Builder builder = null;
    /**
     * One shared AppGlobal instance through which most database queries, queue inserts and
     * running-task checks in this file are made.
     */
    static AppGlobal objAppGlobal = new AppGlobal();
    static int currentPosition = 0;
    static int total_found = 0;
    static int global_position = 0;
    /**
     * Guard against overlapping swipe refreshes. A swipe on either layout sets it before calling
     * RefreshFragment, and RefreshFragment, Initialize and updateAdapter clear it, so a swipe that
     * arrives while it is true is ignored.
     */
    public static boolean isSwipeRefresh = false;
    View mMainView;
    /**
     * Only one of these two layouts is visible at a time. InitilizeData shows the first when the
     * cached list is non-null and the second when it is null, and updateAdapter also shows the
     * second for an empty list. Both carry the same refresh listener, so the user can pull to
     * refresh from either state.
     */
    private SwipeRefreshLayout swipeRefreshCapturedEvents;
    private SwipeRefreshLayout swipeRefreshCapturedEvents1;
    /**
     * Static, so the receiver and OpenInputDialog reach the current adapter. InitilizeData with
     * status 0 and updateAdapter replace it with a new instance; InitilizeData with status 1 and
     * the receiver keep it and swap its data list in place.
     */
    public static VideoListAdapter adapter;
    TextView txt_title, txtNoVideoInfo;
    ImageView imgModuleIcon;
    GridView gridViewGallery;
    private ProgressDialog progress;
    private NotificationManager mNotifyManager;
    private Notification.Builder mBuilder;
    private static final int VIDEO_CAPTURE = 101;
    /**
     * VideoUploadReceiver touches the grid only while this equals 0.
     */
    static int mScrollState;
    /**
     * Created and registered on the host activity in onResume and unregistered in onPause, so
     * broadcasts reach the grid only while the fragment is resumed.
     */
    public VideoUploadReceiver uploadReceiver;
    /**
     * Parsed in onAttach from the saved userObject text. Its role_id decides whether the class
     * filters and the upload bar are shown. If that text does not parse, the field stays null.
     */
    JSONObject jsonObjectUsers;
    ImageView img_icondelete;
    PopupWindow changeStatusPopUp = null;
    SimpleAdapter simpleadapter = null;
    EditText edtxt_search;
    String new_filename;

    TextView txtClasses, txtSections, txtSort;
    LinearLayout layoutFilters;
    /**
     * Plain factory with no arguments bundle; all state comes from statics and the host activity.
     */
    public static FragmentCaptureEvents newInstance() {
        FragmentCaptureEvents fragment = new FragmentCaptureEvents();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Only an Activity context is stored, because mContext is cast to Activity right after. The
     * user object is read here, before onCreateView, so that onCreateView can read role_id from
     * it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            mContext = context;
            mActivity = (Activity) mContext;
            try {
                jsonObjectUsers = new JSONObject(AppGlobal.readString(mContext, "userObject", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * selectedClassID starts at -1, which the upload handlers treat as no choice and answer with
     * an error alert. 0 is the General Activities entry, which hides the section picker, and
     * choosing any class resets selectedSectionID to 0. Being static, the choice outlives the view
     * and is shared by every instance.
     */
    static long selectedClassID = -1, selectedSectionID = 0;
    static String selectedClassName = "", selectedSectionName = "";
    /**
     * Looks up the views and wires the class and section pickers, the grid click, both swipe
     * layouts and the two floating buttons, then fills the grid. The layout is inflated with
     * attachToRoot false because the fragment manager adds the returned view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        mMainView = inflater.inflate(R.layout.fragment_layout_capture_events, container, false);
        gridViewGallery = (GridView) mMainView.findViewById(R.id.gridViewGallery);
        imgModuleIcon = (ImageView) mMainView.findViewById(R.id.imgModuleIcon);

        layoutFilters = (LinearLayout) mMainView.findViewById(R.id.layoutFilters);
        txtClasses = (TextView) mMainView.findViewById(R.id.txtClasses);
        txtSections = (TextView) mMainView.findViewById(R.id.txtSections);
        txtClasses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the choice list with General Activities first, followed by every
                // SMS_CLASSES row, and opens ActivityCustomDialog for a result. onActivityResult
                // handles the SelectClass code and reads ID and Name from the object the dialog
                // returns.
                try {
                    // The first entry stands for activities not bound to a class.
                    JSONArray arrayClasses = new JSONArray();
                    JSONObject objGeneral = new JSONObject();
                    objGeneral.put("ID", 0);
                    objGeneral.put("Name", "General Activities");
                    arrayClasses.put(objGeneral);

                    JSONArray array = objAppGlobal.SelectRecordFromDatabse(mContext, "SELECT * FROM SMS_CLASSES;");

                    for(int a = 0; a < array.length(); a++)
                    {
                        arrayClasses.put(array.optJSONObject(a));
                    }
                    if (arrayClasses.length() > 0) {
                        Intent dialogIntent = new Intent(mContext, ActivityCustomDialog.class);
                        dialogIntent.putExtra("jsonArray",  arrayClasses.toString());
                        dialogIntent.putExtra("Request", AppGlobal.SelectClass);
                        startActivityForResult(dialogIntent, AppGlobal.SelectClass);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        txtSections.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sections are filtered by the class picked last, which is built into the SQL as a
                // number. The picker opens only when the query gives a non-null array with at
                // least one row, so a class without sections opens no dialog.
                JSONArray array = objAppGlobal.SelectRecordFromDatabse(mContext, "SELECT * FROM SMS_SECTIONS WHERE ClassID =" + selectedClassID + ";");
                if (array != null) {
                    if(array.length() > 0) {
                        Intent dialogIntent = new Intent(mContext, ActivityCustomDialog.class);
                        dialogIntent.putExtra("jsonArray", array.toString());
                        dialogIntent.putExtra("Request", AppGlobal.SelectSection);
                        startActivityForResult(dialogIntent, AppGlobal.SelectSection);
                    }
                }
            }
        });

        // Only administrators and vice principals see the filters. For teachers the upload handler
        // takes class and section from the saved user object instead of selectedClassID and
        // selectedSectionID.
        int RoleID = jsonObjectUsers.optInt("role_id");
        if(RoleID == AppGlobal.Role_Administrator || RoleID == AppGlobal.Role_V_Principal)
        {
            layoutFilters.setVisibility(View.VISIBLE);
        }
        else
        {
            layoutFilters.setVisibility(View.GONE);
        }

        gridViewGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position,
                                    long id) {
                // The position indexes the static AppGlobal.arrayListOfflineGallery, the list the
                // adapter was built from. Videos open ActivityOfflineGalleryDetail with request
                // code 255 and HUDDLEID -1, and images open in an external viewer; rows of any
                // other file type do nothing. A row with a missing or non-numeric ID or FileType
                // throws, and the outer catch drops the click.
                try {
                    HashMap<String, String> hashMap = AppGlobal.arrayListOfflineGallery.get(position);
                    String FilePath = hashMap.get("FilePath");
                    int ID = Integer.parseInt(hashMap.get("ID"));
                    int fileType = Integer.parseInt(hashMap.get("FileType"));
                    if (fileType == AppGlobal.TYPE_VIDEO) {
                        Intent intent = new Intent(mContext, ActivityOfflineGalleryDetail.class);
                        intent.putExtra("HUDDLEID", -1);
                        intent.putExtra("VIDEOID", ID);
                        intent.putExtra("VIDEOURL", FilePath);
                        intent.putExtra("VIDEONAME", hashMap.get("FileName"));
                        intent.putExtra("VIDEODATE", hashMap.get("CreatedDate"));
                        startActivityForResult(intent, 255);
                    } else if (fileType == AppGlobal.TYPE_IMAGES) {
                        try {
                            // From API 24 a file URI handed to another app throws
                            // FileUriExposedException, so a FileProvider content URI with a read
                            // grant is used instead. Its authority is the package name plus
                            // .provider and must match a provider declared with that authority.
                            // Older versions pass the plain file URI.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                                Intent intentPicture = new Intent(Intent.ACTION_VIEW);
                                intentPicture.setAction(Intent.ACTION_VIEW);
                                intentPicture.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intentPicture.setDataAndType(FileProvider.getUriForFile(FragmentCaptureEvents.this.getContext(), getContext().getPackageName() + ".provider", new File(FilePath)), "image/*");
                                startActivity(intentPicture);
                            }
                            else{
                                Intent intentPicture = new Intent(Intent.ACTION_VIEW);
                                intentPicture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intentPicture.setDataAndType(Uri.fromFile(new File(FilePath)), "image/*");
                                startActivity(intentPicture);
                            }
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        });

        swipeRefreshCapturedEvents = (SwipeRefreshLayout) mMainView.findViewById(R.id.swipeRefreshCapturedEvents);
        swipeRefreshCapturedEvents1 = (SwipeRefreshLayout) mMainView.findViewById(R.id.swipeRefreshCapturedEvents1);
        swipeRefreshCapturedEvents.setColorSchemeResources(android.R.color.holo_blue_dark);
        swipeRefreshCapturedEvents1.setColorSchemeResources(android.R.color.holo_blue_dark);
        // Both swipe layouts run the same refresh, guarded by isSwipeRefresh; RefreshFragment
        // stops the spinners of both once the reload is done.
        swipeRefreshCapturedEvents.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!isSwipeRefresh) {
                    isSwipeRefresh = true;
                    RefreshFragment(mActivity, mContext);
                }
            }
        });

        swipeRefreshCapturedEvents1.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!isSwipeRefresh) {
                    isSwipeRefresh = true;
                    RefreshFragment(mActivity, mContext);
                }
            }
        });


        txtNoVideoInfo = (TextView) mMainView.findViewById(R.id.txtNoVideoInfo);
        ActivityMain.toggle.setDrawerIndicatorEnabled(true);
        // On the first creation the list is read from the database behind a progress dialog, and
        // later creations reuse the static list without a query. Either way, onResume then calls
        // FillArrayFromDatabase and reads the table again.
        if (AppGlobal.arrayListOfflineGallery == null) {
            Initialize();
        } else {
            updateAdapter(mActivity, mContext);
        }
        // A message extra on the host activity's intent is shown once. Removing it when Ok is
        // pressed keeps the dialog from coming back the next time the view is created from the
        // same intent.
        if(mActivity.getIntent().hasExtra("message"))
        {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogTheme);
                builder.setTitle("SMS");
                builder.setMessage(mActivity.getIntent().getStringExtra("message"));
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mActivity.getIntent().removeExtra("message");
                    }
                });
                builder.show();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        FloatingActionButton fab = (FloatingActionButton) mMainView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppGlobal.writeInteger(getContext(), "FileType", -1);
                objAppGlobal.videoCaptureRequest(getActivity(), 0);
            }
        });


        FloatingActionButton fabGallery = (FloatingActionButton) mMainView.findViewById(R.id.fabGallery);
        fabGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFromStorage();
            }
        });
        return mMainView;
    }

    public void selectFromStorage()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            startActivityForResult(intent, 1);
        } else {
            if (Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP_MR1) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
            }
            else {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
            }
        }
    }

    /**
     * Handles four request codes: 1 for a file picked through selectFromStorage, 2, and the class
     * and section pickers. The picker results carry a JSON object under ResultObject with ID and
     * Name keys.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        // A picked file needs RESULT_OK and a non-null intent with data. A cancelled pick arrives
        // without these and is ignored.
        if (requestCode == 1 && resultCode == getActivity().RESULT_OK && returnedIntent != null && returnedIntent.getData() != null) {
            try {
                Uri uri = returnedIntent.getData();
                String filePath = UtilsGetImagePath.getPath(getContext(), uri);

                // The type is chosen from the resolved path after lowercasing. IMG_01.JPG becomes
                // img_01.jpg and is added as an image, song.M4A as audio and clip.mp4 as video.
                // photo.jpeg ends in peg and gets the unsupported alert. A null path throws inside
                // the try, so the pick is dropped without a message.
                if(filePath.toLowerCase().endsWith("jpg") || filePath.toLowerCase().endsWith("png")) {
                    // For images, a rotated and compressed copy is written to the cache, while the
                    // row added next records the picked file's own path and name.
                    saveBitmapAndRoutate(filePath);
                    AddToDatabase(filePath, new File(filePath).getName(), "", "", AppGlobal.TYPE_IMAGES);
                }
                else if(filePath.toLowerCase().endsWith("mp3") || filePath.toLowerCase().endsWith("m4a")){
                    AddToDatabase(filePath, new File(filePath).getName(), "", "", AppGlobal.TYPE_AUDEO);
                }
                else if(filePath.toLowerCase().endsWith("mp4")){
                    AddToDatabase(filePath, new File(filePath).getName(), "", "", AppGlobal.TYPE_VIDEO);
                }
                else{
                    showAlert("Error", "Selected file doesn't support.\nSupported file are\nMP4, JPG, PNG");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if(requestCode==2 && resultCode == getActivity().RESULT_OK) {
            // Request code 2 only clears AppGlobal.isSwipeRefresh, a flag separate from this
            // class's isSwipeRefresh.
            AppGlobal.isSwipeRefresh=false;
        }
        else if (requestCode == AppGlobal.SelectClass && resultCode == getActivity().RESULT_OK)
        {
            // Choosing a class clears the section choice and its label. Class ID 0, the General
            // Activities entry, hides the section picker with INVISIBLE, which keeps its space in
            // the layout; any other ID shows it again.
            try {
                JSONObject jsonObject = new JSONObject(returnedIntent.getStringExtra("ResultObject"));
                selectedClassID = jsonObject.optLong("ID");
                selectedClassName = jsonObject.optString("Name");
                selectedSectionID = 0;
                selectedSectionName = "";
                txtClasses.setText(selectedClassName);
                txtSections.setText(selectedSectionName);
                if(selectedClassID == 0)
                {
                    txtSections.setVisibility(View.INVISIBLE);
                }
                else
                {
                    txtSections.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if (requestCode == AppGlobal.SelectSection && resultCode == getActivity().RESULT_OK)
        {
            // Only the section changes; the class choice stays as it was.
            try {
                JSONObject jsonObject = new JSONObject(returnedIntent.getStringExtra("ResultObject"));
                selectedSectionID = jsonObject.optLong("ID");
                selectedSectionName = jsonObject.optString("Name");
                txtSections.setText(selectedSectionName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Inserts one row for a local file into SMS_ACTIVITIES, opening dbSchoolSystem.db directly and
     * running AppGlobal.CREATE_QUERY_SMS_ACTIVITIES first. The row starts with SyncFlag 0,
     * DownloadVideoID 0 and the current time in milliseconds as CreatedDate, so the adapter binds
     * it in its default branch with the upload and delete buttons. The grid is not refreshed here;
     * the row appears on the next reload, such as FillArrayFromDatabase in onResume. A
     * RuntimeException drops the insert silently, and the finally block closes the database on
     * every path.
     */
    public void AddToDatabase(String filePath, String FileName, String ThumbnailUrl, String AmazonKey, int FileType) {
        SQLiteDatabase mydatabase = null;
        try {
            Date date = new Date();
            long vDuration = 0;
            mydatabase = getContext().openOrCreateDatabase("dbSchoolSystem.db", android.content.Context.MODE_PRIVATE, null);
            mydatabase.execSQL(AppGlobal.CREATE_QUERY_SMS_ACTIVITIES);
            ContentValues contentValues = new ContentValues();
            try {
                File FileObject = new File(filePath);
                // Duration is read from the file's metadata as a millisecond string. For images,
                // or any file the retriever cannot read or that has no duration, an exception is
                // thrown inside this inner try, so vDuration stays 0 and the insert still happens.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(FileObject.getPath());
                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                retriever.release();
                vDuration = Long.parseLong(time);

            } catch (Exception e) {
                e.printStackTrace();
            }
            contentValues.put("FilePath", filePath);
            contentValues.put("FileName", FileName);
            contentValues.put("FileSize", new File(filePath).length());
            contentValues.put("FileType", FileType);
            contentValues.put("ThumbnailUrl", ThumbnailUrl);
            // Stored as text; a 65 second clip, for example, is stored as 65000. The adapter
            // parses it with Long.parseLong and formats it with AppGlobal.getCompleteTimeString.
            contentValues.put("Duration", String.valueOf(vDuration));
            contentValues.put("CreatedDate", date.getTime());
            contentValues.put("DownloadVideoID", 0);
            contentValues.put("OriginalFileName", "");
            contentValues.put("AmazonKey", "");
            contentValues.put("AmazonAction", "");
            contentValues.put("IsReferenced", 0);
            contentValues.put("SyncFlag", 0);
            mydatabase.insert("SMS_ACTIVITIES", null, contentValues);
        } catch (RuntimeException e) {

        } finally {
            if (mydatabase != null) {
                mydatabase.close();
            }
        }
    }

    private class AsyncBackupDatabase extends AsyncTask<String, Void, Boolean> {
        ProgressDialog p_dialog;
        public AsyncBackupDatabase () {
            try {
                p_dialog = new ProgressDialog(mActivity);
                p_dialog.setMessage("Copying...");
                p_dialog.setCancelable(true);
                p_dialog.setCanceledOnTouchOutside(false);
                p_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        @Override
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
                File sd = Environment.getExternalStorageDirectory();
                File data = Environment.getDataDirectory();

                if (sd.canWrite()) {
                    String sibmeDatabase = mActivity.getPackageName();
                    String sibmeCurrentDB = "/data/data/" + sibmeDatabase + "/databases/dbSchoolSystem.db";


                    File currentDB = new File(sibmeCurrentDB);
                    File backupDB = new File(sd, "dbSchoolSystem.db");


                    if (currentDB.exists()) {
                        FileChannel src = new FileInputStream(currentDB).getChannel();
                        FileChannel dst = new FileOutputStream(backupDB).getChannel();

                        dst.transferFrom(src, 0, src.size());
                        src.close();
                        dst.close();
                        Toast.makeText(mContext, "Backup Successfully", Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            try {
                if (p_dialog != null)
                    p_dialog.dismiss();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Decodes the whole picked image, rotates it by the angle its EXIF orientation tag calls for
     * and writes it as JPEG at quality 60 to compressedImage.jpg in the external cache. It returns
     * the rotated bitmap, or null on an IOException. For example, orientation 6 gives 90 degrees,
     * so a 4000 by 3000 photo is written as 3000 by 4000.
     */
    public Bitmap saveBitmapAndRoutate(String filePath) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            File dest = new File(getContext().getExternalCacheDir().getAbsolutePath(), "compressedImage.jpg");
            // A path starting with /external_files is not read directly; the image is read from
            // capturedImage.jpg in the external cache instead.
            if (filePath.startsWith("/external_files")) {
                filePath = getContext().getExternalCacheDir().getAbsolutePath() + "/capturedImage.jpg";
            }
            // If decoding fails, thumb is null. The resulting NullPointerException is not an
            // IOException, so it reaches the catch in onActivityResult and the row is not added.
            Bitmap thumb = BitmapFactory.decodeFile(filePath);
            ExifInterface exif = new ExifInterface(filePath);

            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            System.out.println(orientation);

            float angle = exifToDegrees(orientation);
            System.out.println(angle);


            Matrix mtx = new Matrix();
            mtx.postRotate(angle);
            String path = dest.getAbsolutePath();
            Bitmap bmp = thumb.createBitmap(thumb);
            Bitmap bmRotated = Bitmap.createBitmap(thumb, 0, 0, bmp.getWidth(), bmp.getHeight(), mtx, true);

            FileOutputStream fOut = new FileOutputStream(path);
            bmRotated.compress(Bitmap.CompressFormat.JPEG, 60, fOut);
            fOut.flush();
            fOut.close();


            return bmRotated;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Shows a one-button information dialog in the same theme as the other alerts; Ok only
     * dismisses it.
     */
    public void showAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Runs after a swipe. Initialize reads the table again behind a progress dialog and rebuilds
     * the adapter, then both spinners are stopped and the swipe guard and
     * AppGlobal.isForceRefreshOfflineGallery are cleared. The reload runs on the calling thread,
     * so the spinner stays until the query returns.
     */
    public void RefreshFragment(Activity mActivity, Context mContext) {
        Initialize();
        swipeRefreshCapturedEvents.setRefreshing(false);
        swipeRefreshCapturedEvents1.setRefreshing(false);
        isSwipeRefresh = false;
        AppGlobal.isForceRefreshOfflineGallery = false;
    }

    /**
     * Because the force flag is set just before the test, the condition holds on every call: the
     * table is read again, both force flags end false and updateAdapter rebuilds the grid. Since
     * onResume calls this, the grid is reloaded each time the fragment resumes.
     */
    public void FillArrayFromDatabase() {

        AppGlobal.isForceRefreshOfflineGallery = true;
        if (AppGlobal.arrayListOfflineGallery == null || AppGlobal.isForceRefreshOfflineGallery) {
            AppGlobal.isForceRefreshOfflineGallery = false;
            AppGlobal.isForceRefreshOfflineGalleryDetail = false;

            // Selects rows with FileType from 0 to 2 inclusive, newest ID first. The same query is
            // repeated in InitilizeData and VideoUploadReceiver, so a change to the filter has to
            // be made in each place.
            AppGlobal.arrayListOfflineGallery = objAppGlobal.SelectRecord(mContext, "SELECT  * FROM SMS_ACTIVITIES WHERE FileType >=0 AND FileType < 3 ORDER BY ID DESC;");
            updateAdapter(mActivity, mContext);
        }
    }

    /**
     * A new ProgressDialog is created on every call and shown by InitilizeData(0), whose finally
     * block dismisses it. A NullPointerException here is swallowed and leaves the grid as it was.
     */
    public void Initialize() {
        try {
            progress = new ProgressDialog(mActivity);
            progress.setMessage("Loading.");
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            InitilizeData(0);
            isSwipeRefresh = false;
        } catch (NullPointerException e) {
        }
    }

    /**
     * Removes database rows whose local file no longer exists, checking only rows with
     * DownloadVideoID 0. The matching SMS_AMAZONQUEUE entry is deleted by the same ID, the key
     * that queue entries share with their activity row. A null query result means nothing is
     * checked, and a row with a non-numeric ID throws.
     */
    public void CheckVideoFileExists() {
        ArrayList<HashMap<String, String>> arrayList = objAppGlobal.SelectRecord(mContext, "SELECT * FROM SMS_ACTIVITIES WHERE DownloadVideoID = 0;");
        String FilePath = "";
        File file;
        if (arrayList != null)
            for (int i = 0; i < arrayList.size(); i++) {
                FilePath = arrayList.get(i).get("FilePath");
                file = new File(FilePath);
                if (!file.exists()) {
                    objAppGlobal.ExecuteQuery(mContext, "DELETE FROM SMS_ACTIVITIES WHERE ID = " + Integer.parseInt(arrayList.get(i).get("ID")) + ";");
                    objAppGlobal.ExecuteQuery(mContext, "DELETE FROM SMS_AMAZONQUEUE WHERE ID =" + Integer.parseInt(arrayList.get(i).get("ID")) + ";");
                }
            }
    }

    /**
     * Renames a video file and its row. The text box starts with the current name minus its last
     * four characters, so clip.mp4 shows clip, and input is capped at 50 characters. On OK, .mp4
     * is appended and slashes are removed so the file stays in its folder; an existing target only
     * shows a toast.
     */
    public void OpenInputDialog(final int file_id, String FilePath) {
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext, R.style.AlertDialogTheme);
        alert.setTitle("Rename");
        final EditText editText = new EditText(mActivity);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        alert.setView(editText);
        final File srcFile = new File(FilePath);

        String FileName = srcFile.getName();
        editText.setText(FileName.substring(0, FileName.length() - 4));
        editText.setSelection(editText.getText().length());
        // The soft keyboard is toggled when the dialog opens and toggled again by the dismiss
        // listener, which runs however the dialog closes.
        final InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String FileName = editText.getText().toString() + ".mp4";
                FileName = FileName.replace("/", "");
                File myFile = new File(srcFile.getParent(), FileName);
                if (!myFile.exists()) {
                    srcFile.renameTo(myFile);
                    // Quotes are doubled so names containing an apostrophe keep the statement valid.
                    String query = "UPDATE SMS_ACTIVITIES SET FilePath='" + myFile.getAbsolutePath().replace("'", "''") + "', FileName='" + myFile.getName().replace("'", "''") + "' WHERE ID =" + file_id + ";";
                    objAppGlobal.ExecuteQuery(mContext, query);
                    // Cached thumbnails are named by cutting the last three characters and adding
                    // png, so clip.mp4 gives clip.png. Both the old and the new name are deleted,
                    // so getView writes a fresh thumbnail for the renamed file.
                    File oldPng = new File(mActivity.getExternalCacheDir(), srcFile.getName().substring(0, srcFile.getName().length() - 3) + "png");
                    File newPng = new File(mActivity.getExternalCacheDir(), myFile.getName().substring(0, myFile.getName().length() - 3) + "png");
                    oldPng.delete();
                    newPng.delete();
                    // Status 1 reloads the list without the progress dialog and swaps it into the
                    // existing adapter, which is notified two lines down.
                    InitilizeData(1);
                    dialog.dismiss();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(mActivity, "File already exist.", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    return;
                }
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        });
        alert.show();
    }

    /**
     * A BitmapDrawable's own bitmap is returned without copying. Any other drawable is drawn onto
     * a new ARGB_8888 bitmap of its intrinsic size, which must be positive in both dimensions or
     * createBitmap throws.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Writes a 200 by 150 PNG thumbnail of the video at the path in the first argument into the
     * external cache under file_name. It returns true when the stream was written and closed. If
     * no frame can be extracted, bkImage is null, an empty file is still created and true is
     * returned; getView treats files under 5 bytes as missing, so it tries again on the next bind.
     */
    public Boolean CreateVideoThumbnail(String displayName, String file_name) {


        try {

            String fpath = mActivity.getExternalCacheDir().getAbsolutePath();
            File dir = new File(fpath);
            if (!dir.exists())
                dir.mkdir();
            File pic = new File(mActivity.getExternalCacheDir(), file_name);
            Bitmap bkImage = null;
            // extractThumbnail scales and centre-crops to exactly 200 by 150, so a 1920 by 1080
            // frame loses its sides rather than being stretched.
            bkImage = ThumbnailUtils.extractThumbnail(ThumbnailUtils.createVideoThumbnail(displayName, MediaStore.Video.Thumbnails.MINI_KIND), 200, 150);

            FileOutputStream out = new FileOutputStream(pic);
            if (bkImage != null)
                bkImage.compress(Bitmap.CompressFormat.PNG, 100, out);
            try {
                out.flush();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Same as CreateVideoThumbnail but starting from a decoded bitmap; a null bitmap also leaves
     * an empty file and returns true.
     */
    public Boolean CreateImageThumbnail(Bitmap bitmap, String file_name) {


        try {

            String fpath = mActivity.getExternalCacheDir().getAbsolutePath();
            File dir = new File(fpath);
            if (!dir.exists())
                dir.mkdir();
            File pic = new File(mActivity.getExternalCacheDir(), file_name);
            Bitmap bkImage = null;
            bkImage = ThumbnailUtils.extractThumbnail(bitmap, 200, 150);

            FileOutputStream out = new FileOutputStream(pic);
            if (bkImage != null)
                bkImage.compress(Bitmap.CompressFormat.PNG, 100, out);
            try {
                out.flush();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private static void CreateImageThumbnail22222(Bitmap bitmap, String file_name) {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        File dir = new File(root + "/saved_images");
        dir.mkdirs();
        File pic = new File(dir, "Image-.jpg");
        if (pic.exists())
            pic.delete();
        try {
            FileOutputStream out = new FileOutputStream(pic);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * refresh_status 0 shows the progress dialog and builds a new adapter positioned at the top.
     * Status 1 reuses the current adapter and only swaps its data, leaving notification to the
     * caller. Returns false when the list is null or an exception other than NullPointerException
     * occurs, and true otherwise. The finally block dismisses the progress dialog on every path.
     */
    public boolean InitilizeData(int refresh_status) {
        try {

            if (refresh_status == 0)
            {
                progress.show();
                progress.setProgress(1);
            }

            AppGlobal.arrayListOfflineGallery = objAppGlobal.SelectRecord(mContext, "SELECT  * FROM SMS_ACTIVITIES WHERE FileType >=0 AND FileType < 3 ORDER BY ID DESC;");


            // A non-null list, even an empty one, shows the first layout and gets an adapter. Only
            // a null list switches to the second layout and clears the grid's adapter.
            if (AppGlobal.arrayListOfflineGallery != null) {
                swipeRefreshCapturedEvents.setVisibility(View.VISIBLE);
                swipeRefreshCapturedEvents1.setVisibility(View.GONE);
                imgModuleIcon.setVisibility(View.VISIBLE);
                String videoCount;
                if (AppGlobal.arrayListOfflineGallery.size() == 1) {
                    videoCount = AppGlobal.arrayListOfflineGallery.size() + " Video";
                } else {
                    videoCount = AppGlobal.arrayListOfflineGallery.size() + " Videos";
                }

                if (refresh_status == 1) {
                    // With no adapter yet, the NullPointerException here is caught below and true
                    // is still returned.
                    adapter.data = AppGlobal.arrayListOfflineGallery;
                } else {
                    if(refresh_status == 0 && progress != null)
                    try {
                        progress.dismiss();
                    } catch (Exception ee) {
                    }

                    adapter = new VideoListAdapter(mActivity, AppGlobal.arrayListOfflineGallery);
                    gridViewGallery.setAdapter(adapter);
                    gridViewGallery.setSelection(0);
                }
            } else {
                gridViewGallery.setAdapter(null);
                imgModuleIcon.setVisibility(View.VISIBLE);
                swipeRefreshCapturedEvents.setVisibility(View.GONE);
                swipeRefreshCapturedEvents1.setVisibility(View.VISIBLE);
                return false;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (
                Exception e)
        {
            e.printStackTrace();
            return false;
        } finally

        {
            if (progress != null)
                try {
                    progress.dismiss();
                } catch (Exception ee) {
                }
        }
        return true;
    }

    /**
     * Builds a fresh adapter from the cached list when it has rows and shows the first layout. An
     * empty or null list shows the second layout and leaves any adapter already set on the grid in
     * place. The swipe guard is cleared either way.
     */
    public void updateAdapter(Activity mActivity, Context mContext) {
        if (AppGlobal.arrayListOfflineGallery != null) {
            if (AppGlobal.arrayListOfflineGallery.size() > 0) {
                swipeRefreshCapturedEvents.setVisibility(View.VISIBLE);
                swipeRefreshCapturedEvents1.setVisibility(View.GONE);
                String videoCount;
                if (AppGlobal.arrayListOfflineGallery.size() == 1) {
                    videoCount = AppGlobal.arrayListOfflineGallery.size() + " Video";
                } else {
                    videoCount = AppGlobal.arrayListOfflineGallery.size() + " Videos";
                }
                adapter = new VideoListAdapter(FragmentCaptureEvents.mActivity, AppGlobal.arrayListOfflineGallery);
                gridViewGallery.setAdapter(adapter);
            }else
            {
                swipeRefreshCapturedEvents.setVisibility(View.GONE);
                swipeRefreshCapturedEvents1.setVisibility(View.VISIBLE);
            }
        } else {
            swipeRefreshCapturedEvents.setVisibility(View.GONE);
            swipeRefreshCapturedEvents1.setVisibility(View.VISIBLE);
        }
        isSwipeRefresh = false;
    }

    /**
     * Linear search comparing each row's ID parsed as an int. With IDs 12, 9 and 4 in list order,
     * itemID 9 returns 1. The cached list must be non-null.
     */
    public int GetItemPosition(int itemID) {
        // an ID that the gallery does not list (a diary upload) is no row's
        int itemPosition = -1;
        for (int position = 0; position < AppGlobal.arrayListOfflineGallery.size(); position++) {
            if (Integer.parseInt(AppGlobal.arrayListOfflineGallery.get(position).get("ID")) == itemID) {
                itemPosition = position;
                break;
            }
        }
        return itemPosition;
    }


    /**
     * Reloads the table first, so the grid reflects rows added or changed while the fragment was
     * paused, such as a file picked in onActivityResult. Then it registers a new receiver for the
     * upload action broadcast. A NullPointerException in either step is ignored, and if it comes
     * before registration the receiver stays unregistered.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            FillArrayFromDatabase();
            uploadReceiver = new VideoUploadReceiver();
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.sibme.broadcast.UPLOAD_ACTION");
            mActivity.registerReceiver(uploadReceiver, statusIntentFilter);
        } catch (NullPointerException e) {

        }
    }

    /**
     * Pairs with the registration in onResume, so broadcasts stop reaching the grid while the
     * fragment is not resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (uploadReceiver != null) {
            mActivity.unregisterReceiver(uploadReceiver);
        }
    }

    private boolean shouldShowRequestPermissionRationale(String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission)) {
                return true;
            }
        }
        return false;
    }

    @SuppressLint("NewApi")
    private void requestVideoPermissions(int requestCode) {
        if (shouldShowRequestPermissionRationale(READ_PERMISSIONS)) {
            ActivityCompat.requestPermissions(mActivity, READ_PERMISSIONS, REQUEST_READ_PERMISSIONS);
        } else {
            ActivityCompat.requestPermissions(mActivity, READ_PERMISSIONS, REQUEST_READ_PERMISSIONS);
        }
    }

    /**
     * Only the first grant result is checked, which matches the single permission in
     * READ_PERMISSIONS. The toast asks the user to repeat the action, since nothing here retries
     * it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_READ_PERMISSIONS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(mContext, "Permission granted, Please try again.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, "Permission denied, Please enable storage permission.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private boolean hasPermissionsGranted(String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Turns an EXIF orientation value into a rotation in degrees: 6 gives 90, 3 gives 180 and 8
     * gives 270. Any other value, including the default 1 used when the tag is missing, gives 0,
     * so the image is not rotated.
     */
    private static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == 6) {
            return 90;
        }
        if (exifOrientation == 3) {
            return 180;
        }
        if (exifOrientation == 8) {
            return 270;
        }
        return 0;
    }

    /**
     * Reacts to upload broadcasts carrying RECORDID, MESSAGE, STATUS, AMAZONACTION and PROCESS
     * extras, and does nothing unless mScrollState is 0. It updates the progress ring of the
     * record's row when that row is on screen, and reloads the list for status 255 or when PROCESS
     * is true. For status 5 with PROCESS, it also shows MESSAGE in a dialog.
     */
    public class VideoUploadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int recordID = intent.getIntExtra("RECORDID", 0);

            String message = intent.getStringExtra("MESSAGE");
            int status = intent.getIntExtra("STATUS", 0);
            final String amazonAction = intent.getStringExtra("AMAZONACTION");
            boolean isProcess = intent.getBooleanExtra("PROCESS", false);

            if(mScrollState == 0)
            {
                int itemPosition = GetItemPosition(recordID);

                GridView gridViewGalleryPLace = gridViewGallery;
                int firstListItemPosition = gridViewGalleryPLace.getFirstVisiblePosition();
                int lastListItemPosition = gridViewGalleryPLace.getLastVisiblePosition();
                // Only rows currently on screen have a progress ring to update.
                if (itemPosition >= firstListItemPosition && itemPosition <= lastListItemPosition)
                {
                    // Grid children exist only for visible rows and start at the first visible
                    // position, so the child index is the offset: with rows 6 to 11 visible, row 8
                    // is child 2. A record missing from the list gives -1, which fails the range
                    // test.
                    int itemIndex = itemPosition - firstListItemPosition;
                    DonutProgress donutProgress = (DonutProgress) gridViewGallery.getChildAt(itemIndex).findViewById(R.id.donut_progress);
                    donutProgress.setMax(100);
                    // The percentage is read from preferences under AmazonUploadProgress_ plus the
                    // record ID, for example AmazonUploadProgress_42, not from the intent. It is
                    // cast from long to int for a ring whose maximum is 100.
                    int uploadProgress = (int) AppGlobal.readLong(context, "AmazonUploadProgress_" + recordID, 0);
                    donutProgress.setProgress(uploadProgress);
                }
                // Reloading replaces the static list and hands it to the existing adapter, so rows
                // show their new SyncFlag without rebuilding the adapter or resetting the scroll
                // position.
                if (status == 255) {
                    AppGlobal.arrayListOfflineGallery = objAppGlobal.SelectRecord(context, "SELECT  * FROM SMS_ACTIVITIES WHERE FileType >=0 AND FileType < 3 ORDER BY ID DESC;");
                    if(AppGlobal.arrayListOfflineGallery != null) {
                        adapter.data = AppGlobal.arrayListOfflineGallery;
                        adapter.notifyDataSetChanged();
                    }
                }
                if (isProcess) {

                    AppGlobal.arrayListOfflineGallery = objAppGlobal.SelectRecord(context, "SELECT  * FROM SMS_ACTIVITIES WHERE FileType >=0 AND FileType < 3 ORDER BY ID DESC;");
                    if(AppGlobal.arrayListOfflineGallery != null) {
                        adapter.data = AppGlobal.arrayListOfflineGallery;
                        adapter.notifyDataSetChanged();
                    }

                    if (status == 5) {
                        AppGlobal.isForceRefreshOfflineGallery = true;
                        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
                        builder.setTitle("SMS");
                        builder.setMessage(message);
                        builder.setIcon(android.R.drawable.ic_dialog_info);
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // When AMAZONACTION is UPLOADING, Ok restarts ActivityMain at tab
                                // 0 with CLEAR_TOP and finishes the current activity. The cached
                                // list is cleared first, so the new fragment's onCreateView takes
                                // the Initialize path and reads the table.
                                if (amazonAction.compareTo("UPLOADING") == 0) {
                                    Intent intent = new Intent(getActivity(), ActivityMain.class);
                                    intent.putExtra("TabPosition", 0);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                    AppGlobal.arrayListOfflineGallery = null;
                                    startActivity(intent);
                                    getActivity().finish();
                                }
                            }
                        });
                        builder.show();
                    }
                }
            }
        }
    }

    /**
     * Reads the video's duration in milliseconds, stores it in the row's Duration column and
     * returns it as text. Any failure, such as an unreadable file, returns "0" and leaves the
     * column unchanged. getView calls this when a video row has an empty duration.
     */
    public String updateVideoDuration(int ID, File videoPath) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoPath.getPath());
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();
            long vDuration = Long.parseLong(time);
            objAppGlobal.ExecuteQuery(mContext, "UPDATE SMS_ACTIVITIES SET Duration = '" + vDuration + "' WHERE ID = " + ID);
            return String.valueOf(vDuration);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0";
    }

    /**
     * Grid adapter over the database rows, each a map from column name to string value. getView
     * picks each row's buttons from its SyncFlag and DownloadVideoID and wires them to database
     * updates, queue entries and AmazonUploadService. InitilizeData and the receiver may replace
     * data directly.
     */
    public class VideoListAdapter extends BaseAdapter {

        private Activity activity;
        private ArrayList<HashMap<String, String>> data;
        private LayoutInflater inflater = null;
        public ImageLoader imageLoader;
        private final int INVALID = -1;
        protected int UPDATE_POS = INVALID;
        protected int LAST_POS = INVALID;
        private final int huddleIDForUpload = 0;
        private final int observationID = 0;
        private SparseBooleanArray mSelectedItemsIds;
        HashMap<String, String> videoList = new HashMap<String, String>();
        UserHolder holder = null;

        public VideoListAdapter(Activity a, ArrayList<HashMap<String, String>> valueList) {
            mSelectedItemsIds = new SparseBooleanArray();
            activity = a;
            data = valueList;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            imageLoader = new ImageLoader(mContext, false, 0);
        }

        /**
         * data is never null here, because every place in this file that builds the adapter or
         * reassigns its data first checks the list for null.
         */
        public int getCount() {
            return data.size();
        }

        /**
         * Returns the position, not the row. Callers read the row from
         * AppGlobal.arrayListOfflineGallery by position, as the grid click does.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Binds one row. On first use it inflates the row and caches its child views in a
         * UserHolder, then sets the role-dependent upload bar and picks the visible buttons from
         * SyncFlag. It fills in the name, age and duration, loads or creates the thumbnail and
         * attaches click listeners for this position. Any exception is logged, and the view is
         * returned as far as it was bound.
         */
        @SuppressLint("NewApi")
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                // videoList and holder are adapter fields reassigned on every call, so the click
                // listeners below read their row through data or the cached list and position, not
                // through videoList.
                videoList = data.get(position);
                if (convertView == null) {
                    holder = new UserHolder();
                    if(!(new File(videoList.get("FilePath"))).exists() && (Integer.parseInt(videoList.get("DownloadVideoID")) == 0))
                        convertView = inflater.inflate(R.layout.layout_offline_gallery2, null);
                    else
                        convertView = inflater.inflate(R.layout.layout_offline_gallery2, null);

                    holder.layoutUploadBar = (LinearLayout) convertView.findViewById(R.id.layoutUploadBar);
                    holder.donut_progress = (DonutProgress) convertView.findViewById(R.id.donut_progress);

                    holder.img_thumbnail = (ImageView) convertView.findViewById(R.id.img_thumbnail);
                    holder.txt_filetime = (TextView) convertView.findViewById(R.id.txt_filetime);
                    holder.txt_filename = (TextView) convertView.findViewById(R.id.txt_filename);
                    holder.txt_created = (TextView) convertView.findViewById(R.id.txt_created);

                    holder.img_upload = (ImageView) convertView.findViewById(R.id.img_upload);
                    holder.imgDownload = (ImageView) convertView.findViewById(R.id.imgDownload);
                    holder.imgPauseUploading = (ImageView) convertView.findViewById(R.id.imgPauseUploading);
                    holder.imgResumeUploading = (ImageView) convertView.findViewById(R.id.imgResumeUploading);
                    holder.imgCancelUpload = (ImageView) convertView.findViewById(R.id.imgCancelUpload);
                    holder.img_check = (ImageView) convertView.findViewById(R.id.img_check);
                    holder.img_delete = (ImageView) convertView.findViewById(R.id.img_delete);
                    holder.img_playround = (ImageView) convertView.findViewById(R.id.img_playround);
                    convertView.setTag(holder);
                } else {
                    holder = (UserHolder) convertView.getTag();
                }
                int RoleID = jsonObjectUsers.optInt("role_id");
                // Role IDs up to AppGlobal.Role_V_Principal see the upload bar and ring; this test
                // relies on the numeric order of the role constants.
                if(RoleID <= AppGlobal.Role_V_Principal) {
                    holder.layoutUploadBar.setVisibility(View.VISIBLE);
                    holder.donut_progress.setVisibility(View.VISIBLE);
                }
                else {
                    holder.layoutUploadBar.setVisibility(View.GONE);
                    holder.donut_progress.setVisibility(View.GONE);

                }

                // Each of these columns has to parse as an int; a missing or non-numeric value
                // throws and is logged by the catch at the end of getView.
                final int fileType = Integer.parseInt(videoList.get("FileType"));
                final int syncFlag = Integer.parseInt(videoList.get("SyncFlag"));
                final int downloadVideoID = Integer.parseInt(videoList.get("DownloadVideoID"));

                // A recycled view keeps any visibility that no later step sets, so each SyncFlag
                // branch below sets the views it needs for its state.
                holder.img_playround.setVisibility(View.GONE);
                holder.txt_filetime.setVisibility(View.GONE);
                if (fileType == AppGlobal.TYPE_VIDEO) {
                    holder.img_playround.setVisibility(View.VISIBLE);
                    holder.txt_filetime.setVisibility(View.VISIBLE);
                }

                // SyncFlag 1: only the ring, pause and cancel buttons are shown; resume, check,
                // upload, delete and the play icon are hidden.
                if (syncFlag == 1) {
                    holder.donut_progress.setVisibility(View.VISIBLE);
                    holder.imgPauseUploading.setVisibility(View.VISIBLE);
                    holder.imgCancelUpload.setVisibility(View.VISIBLE);
                    holder.imgResumeUploading.setVisibility(View.GONE);
                    holder.img_check.setVisibility(View.GONE);
                    holder.img_upload.setVisibility(View.GONE);
                    holder.img_delete.setVisibility(View.GONE);
                    holder.img_playround.setVisibility(View.GONE);
                    holder.txt_filetime.setVisibility(View.GONE);
                } else if (syncFlag == 2 || syncFlag == 7 || syncFlag == 6) {

                    holder.donut_progress.setVisibility(View.GONE);
                    holder.imgPauseUploading.setVisibility(View.GONE);
                    holder.imgResumeUploading.setVisibility(View.VISIBLE);

                    holder.img_check.setVisibility(View.GONE);
                    holder.img_upload.setVisibility(View.GONE);
                    holder.img_delete.setVisibility(View.GONE);
                    if (fileType == AppGlobal.TYPE_VIDEO) {
                        holder.img_playround.setVisibility(View.VISIBLE);
                        holder.txt_filetime.setVisibility(View.VISIBLE);
                    }
                } else if (syncFlag == 4) {
                    holder.donut_progress.setVisibility(View.GONE);
                    holder.imgPauseUploading.setVisibility(View.GONE);
                    holder.donut_progress.setVisibility(View.VISIBLE);
                    holder.img_playround.setVisibility(View.GONE);
                    holder.img_check.setVisibility(View.GONE);

                    holder.imgResumeUploading.setVisibility(View.VISIBLE);
                    if (fileType == AppGlobal.TYPE_VIDEO) {
                        holder.img_playround.setVisibility(View.VISIBLE);
                        holder.txt_filetime.setVisibility(View.VISIBLE);
                    }
                } else if (syncFlag == 5) {
                    if (downloadVideoID == 0) {
                        holder.img_upload.setVisibility(View.GONE);
                        holder.imgDownload.setVisibility(View.GONE);
                    } else {
                        holder.img_upload.setVisibility(View.GONE);
                        holder.imgDownload.setVisibility(View.GONE);
                    }

                    holder.donut_progress.setVisibility(View.GONE);
                    if (fileType == AppGlobal.TYPE_VIDEO) {
                        holder.img_playround.setVisibility(View.VISIBLE);
                        holder.txt_filetime.setVisibility(View.VISIBLE);
                    }

                    holder.img_check.setVisibility(View.VISIBLE);
                } else {

                    // Any other SyncFlag, such as 0 for a new row or after a cancel, shows the
                    // delete button and one transfer button: upload for a row with DownloadVideoID
                    // 0, and download for any other value.
                    if (downloadVideoID == 0) {
                        holder.img_upload.setVisibility(View.VISIBLE);
                        holder.imgDownload.setVisibility(View.GONE);
                    } else {
                        holder.img_upload.setVisibility(View.GONE);
                        holder.imgDownload.setVisibility(View.VISIBLE);
                    }

                    holder.donut_progress.setVisibility(View.GONE);
                    holder.imgPauseUploading.setVisibility(View.GONE);
                    holder.imgCancelUpload.setVisibility(View.GONE);

                    holder.txt_filetime.setVisibility(View.VISIBLE);
                    holder.img_check.setVisibility(View.GONE);
                    holder.img_delete.setVisibility(View.VISIBLE);
                }

                String filename = videoList.get("FileName");

                holder.txt_filename.setText(filename);
                // For SyncFlag 5 the age text is prefixed with Uploaded or Downloaded, depending
                // on DownloadVideoID. Other rows show only the age of CreatedDate, which is in
                // milliseconds.
                if (Integer.parseInt(videoList.get("SyncFlag")) == 5) {
                    long createdDate = Long.parseLong(videoList.get("CreatedDate"));
                    if (Integer.parseInt(videoList.get("DownloadVideoID")) == 0)
                        holder.txt_created.setText("Uploaded " + objAppGlobal.getTimeAgo("", createdDate));
                    else
                        holder.txt_created.setText("Downloaded " + objAppGlobal.getTimeAgo("", createdDate));
                } else {
                    long createdDate = Long.parseLong(videoList.get("CreatedDate"));
                    holder.txt_created.setText((objAppGlobal.getTimeAgo("", createdDate)));
                }

                // This step settles txt_filetime for every row that reaches it, overriding the
                // branches above: videos show it and other types do not.
                holder.txt_filetime.setVisibility(View.GONE);
                if (fileType == AppGlobal.TYPE_VIDEO) {
                    String time = videoList.get("Duration");
                    // A missing or empty duration shows as zero unless the file exists. When it
                    // does, both the adapter's row map and videoList get the stored value, so
                    // later bindings of this row skip the retriever.
                    if (time == null || time.compareTo("")==0) {
                        time = "0";

                        // Duration is missing, read it from the file and store it.
                        String FilePath = videoList.get("FilePath");
                        File file = new File(FilePath);
                        if (file.exists()) {
                            time = updateVideoDuration(Integer.parseInt(videoList.get("ID")), file);
                            data.get(position).put("Duration", time);
                            videoList.put("Duration", time);
                        }
                    }
                    long milliseconds = Long.parseLong(time);
                    if (milliseconds == 0) Long.parseLong("0");
                    holder.txt_filetime.setVisibility(View.VISIBLE);
                    holder.txt_filetime.setText(AppGlobal.getCompleteTimeString(milliseconds));
                }

                android.graphics.BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                Bitmap bkImage = null;
                File pic = null;
                // Thumbnails live in the external cache under the file name with its last three
                // characters replaced by png: trip.mp4 gives trip.png and photo.jpg gives
                // photo.png. OpenInputDialog and the delete handler build the same name to remove
                // the file.
                if (fileType == AppGlobal.TYPE_VIDEO) {
                    pic = new File(mActivity.getExternalCacheDir(), videoList.get("FileName").substring(0, videoList.get("FileName").length() - 3) + "png");
                } else {
                    pic = new File(mActivity.getExternalCacheDir(), videoList.get("FileName").substring(0, videoList.get("FileName").length() - 3) + "png");
                }

                final File finalPic = pic;
                // Local thumbnails are used only for rows with an empty ThumbnailUrl; for other
                // rows img_thumbnail is not set here.
                if (videoList.get("ThumbnailUrl").compareTo("") == 0) {
                    // A cached file under 5 bytes counts as missing, so the empty file written
                    // when thumbnail creation produced no bitmap is regenerated on the next bind.
                    if (finalPic.exists() && finalPic.length() >= 5) {
                        bkImage = BitmapFactory.decodeFile(finalPic.toString(), options);
                    } else {
                        if (fileType == AppGlobal.TYPE_VIDEO) {
                            if (CreateVideoThumbnail(videoList.get("FilePath"), finalPic.getName())) {
                                bkImage = BitmapFactory.decodeFile(finalPic.getAbsolutePath(), options);
                            }
                        } else if (fileType == AppGlobal.TYPE_IMAGES) {
                            // Images are decoded at full size from the original file to build the
                            // small thumbnail, and then the thumbnail file is decoded for display.
                            // If writing the thumbnail fails, the full-size bitmap is shown
                            // instead.
                            bkImage = BitmapFactory.decodeFile(videoList.get("FilePath"), options);
                            if(CreateImageThumbnail(bkImage, finalPic.getName())) {
                                bkImage = BitmapFactory.decodeFile(finalPic.getAbsolutePath(), options);
                            }
                        }
                    }
                    if (bkImage != null) {
                        holder.img_thumbnail.setImageBitmap(bkImage);
                    } else {
                        Drawable defaultImg = getResources().getDrawable(R.mipmap.ic_launcher);
                        Bitmap cirDefaultImage = drawableToBitmap(defaultImg);
                        holder.img_thumbnail.setImageBitmap(cirDefaultImage);
                    }
                }

                // Starts an upload when AppGlobal.isNetworkAvailable returns true, reading role,
                // class and section again from the saved user object, with 0 for a missing class
                // or section. A row with SyncFlag 5 first asks for confirmation. Teachers upload
                // to their own class and section. Administrators and vice principals use the
                // filter choice and get an error alert while selectedClassID is still -1; any
                // other role does nothing.
                holder.img_upload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            boolean isOffline = AppGlobal.isNetworkAvailable(mActivity);
                            if (isOffline) {
                                JSONObject mainUserObject = new JSONObject(AppGlobal.readString(mContext, "userObject", ""));
                                int RoleID = mainUserObject.optInt("role_id");
                                long classID = mainUserObject.optLong("class", 0);
                                long sectionID = mainUserObject.optLong("section", 0);

                                UPDATE_POS = INVALID;
                                HashMap<String, String> videoListInsider = new HashMap<String, String>();
                                if (Integer.parseInt(data.get(position).get("SyncFlag")) == 5) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogTheme);
                                    builder.setTitle("SMS");
                                    builder.setMessage("This file was already uploaded. Are you sure you want to upload another copy?");
                                    builder.setIcon(android.R.drawable.ic_dialog_info);
                                    builder.setPositiveButton("Upload", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            HashMap<String, String> videoListFromDatabase = data.get(position);
                                            if(RoleID == AppGlobal.Role_Teacher) {
                                                SetupUpload(position, classID, sectionID);
                                            }
                                            else if(RoleID == AppGlobal.Role_Administrator || RoleID == AppGlobal.Role_V_Principal)
                                            {
                                                if(selectedClassID == -1)
                                                {
                                                    objAppGlobal.showAlert(mContext, "Error", "Please select All School or Class to upload.", false);
                                                }
                                                else {
                                                    SetupUpload(position, selectedClassID, selectedSectionID);
                                                }
                                            }
                                        }
                                    });
                                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.show();
                                } else {
                                    if(RoleID == AppGlobal.Role_Teacher) {
                                        SetupUpload(position, classID, sectionID);
                                    }
                                    else if(RoleID == AppGlobal.Role_Administrator || RoleID == AppGlobal.Role_V_Principal)
                                    {
                                        if(selectedClassID == -1)
                                        {
                                            objAppGlobal.showAlert(mContext, "Error", "Please select All School or Class to upload.", false);
                                        }
                                        else
                                        {
                                            SetupUpload(position, selectedClassID, selectedSectionID);
                                        }
                                    }
                                }
                            } else {
                                Toast.makeText(mActivity, "Network not found.", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Queues a download when the network check passes. A row with SyncFlag 5 only gets
                // an information dialog, and both of its buttons just close it.
                holder.imgDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean isOffline = AppGlobal.isNetworkAvailable(mActivity);
                        if (isOffline) {
                            UPDATE_POS = INVALID;
                            HashMap<String, String> videoListInsider = new HashMap<String, String>();
                            if (Integer.parseInt(data.get(position).get("SyncFlag")) == 5) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogTheme);
                                builder.setTitle("SMS");
                                builder.setMessage("This video was already downloaded.");
                                builder.setIcon(android.R.drawable.ic_dialog_info);
                                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.show();
                            } else {
                                SetupDownload(mContext, position);
                            }
                        } else {
                            Toast.makeText(mActivity, "Network not found.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // Pauses only a row with SyncFlag 1. It writes 2 to the row map and the database,
                // resets the running-task marker to 0 and pauses the transfer whose uploadId is
                // kept in this record's own preferences file, using 0 when none is stored.
                holder.imgPauseUploading.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UPDATE_POS = INVALID;
                        HashMap<String, String> videoListFromDatabase = AppGlobal.arrayListOfflineGallery.get(position);
                        int recordID = Integer.parseInt(videoListFromDatabase.get("ID"));
                        SharedPreferences sharedPreferences = mActivity.getSharedPreferences("sibmeUpload" + recordID, Context.MODE_PRIVATE);

                        if (Integer.parseInt(videoListFromDatabase.get("SyncFlag")) == 1) {
                            videoListFromDatabase.put("SyncFlag", String.valueOf(2));
                            data.set(position, videoListFromDatabase);
                            objAppGlobal.ExecuteQuery(mContext, "UPDATE SMS_ACTIVITIES SET SyncFlag =2 WHERE ID =" + recordID + ";");
                            notifyDataSetChanged();
                            objAppGlobal.SetRunningTask(mContext, 0);
                            AmazonS3TransferUtility.UploadPause(sharedPreferences.getInt("uploadId", 0));
                            mActivity.getIntent().putExtra("huddleID", 0);
                        }
                    }
                });

                // Resumes after the upload network check. If SMS_AMAZONQUEUE returns a result for
                // its first row, this row gets SyncFlag 1 and its queue entry gets 7, the grid is
                // redrawn, and AmazonUploadService starts when no task is marked running. When the
                // queue query returns null, nothing changes.
                holder.imgResumeUploading.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UPDATE_POS = INVALID;
                        HashMap<String, String> videoListFromDatabase = AppGlobal.arrayListOfflineGallery.get(position);
                        int recordID = Integer.parseInt(videoListFromDatabase.get("ID"));

                        if (!objAppGlobal.isNetworkAvailableForUpload(mContext)) {
                            Toast.makeText(mContext, "Network not found.", Toast.LENGTH_SHORT).show();
                        } else {
                            ArrayList<HashMap<String, String>> _arrayUploadQueue = objAppGlobal.SelectRecord(mContext, "SELECT * FROM SMS_AMAZONQUEUE LIMIT 1;");
                            if (_arrayUploadQueue != null) {
                                AppGlobal.isThreadCanceled = false;
                                videoListFromDatabase.put("SyncFlag", String.valueOf(1));
                                data.set(position, videoListFromDatabase);
                                objAppGlobal.ExecuteQuery(mContext, "UPDATE SMS_ACTIVITIES SET SyncFlag =1 WHERE ID =" + recordID + ";");
                                objAppGlobal.ExecuteQuery(mContext, "UPDATE SMS_AMAZONQUEUE SET SyncFlag =7 WHERE ID =" + recordID + ";");
                                notifyDataSetChanged();
                                if (objAppGlobal.GetRunningTask(mContext) == 0) {

                                    Intent amazonService = new Intent(mContext, AmazonUploadService.class);
                                    mActivity.startService(amazonService);
                                }
                            }
                        }

                    }
                });

                // Cancels a transfer after confirmation, using download wording for a row with
                // DownloadVideoID above 0. On Ok, the transfer is cancelled by its stored uploadId
                // and the record's preferences are cleared. SyncFlag goes back to 0, the queue
                // entry is deleted and the running-task marker reset, so the row returns to the
                // default branch with its upload or download button.
                holder.imgCancelUpload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UPDATE_POS = INVALID;
                        String alertTitle = "Cancel Upload", alertMessage = "Do you want to cancel this upload?";
                        int downloadRecordID = Integer.parseInt(data.get(position).get("DownloadVideoID"));
                        if (downloadRecordID > 0) {
                            alertTitle = "Cancel Download";
                            alertMessage = "Do you want to cancel this download?";
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogTheme);
                        builder.setTitle(alertTitle);
                        builder.setMessage(alertMessage);
                        builder.setIcon(android.R.drawable.ic_dialog_info);
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                HashMap<String, String> videoListFromDatabase = AppGlobal.arrayListOfflineGallery.get(position);
                                int recordID = Integer.parseInt(videoListFromDatabase.get("ID"));
                                SharedPreferences sharedPreferences = mActivity.getSharedPreferences("sibmeUpload" + recordID, Context.MODE_PRIVATE);
                                AmazonS3TransferUtility.UploadCancel(sharedPreferences.getInt("uploadId", 0));
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.clear();
                                editor.commit();
                                objAppGlobal.ExecuteQuery(mContext, "UPDATE SMS_ACTIVITIES SET SyncFlag = 0 WHERE ID =" + recordID + ";");
                                objAppGlobal.ExecuteQuery(mContext, "DELETE FROM SMS_AMAZONQUEUE WHERE ID =" + recordID + ";");
                                data.get(position).put("SyncFlag", "0");
                                objAppGlobal.SetRunningTask(mContext, 0);
                                notifyDataSetChanged();
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                });

                // Deletes after a confirmation that cannot be dismissed by tapping outside. The
                // thumbnail and, where allowed, the media file are removed first, then the
                // database row. The queue entry is deleted only when the activity row delete
                // reports success, and Initialize then reloads the list behind a progress dialog
                // and rebuilds the adapter.
                holder.img_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme);
                        alert.setTitle("Delete File");
                        alert.setMessage("Do you want to delete file?");
                        alert.setIcon(android.R.drawable.ic_dialog_info);
                        alert.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                HashMap<String, String> hashMap = AppGlobal.arrayListOfflineGallery.get(position);
                                if (hashMap.size() > 0) {
                                    File file = new File(hashMap.get("FilePath"));
                                    // only a file in the app's own folders goes; a picked one stays the user's
                                    if (AppGlobal.isAppsOwnFile(mActivity, file.getPath())) {
                                        file.delete();
                                    }

                                    File thumbnail = new File(mActivity.getExternalCacheDir(), file.getName().substring(0, file.getName().length() - 3) + "png");
                                    thumbnail.delete();

                                    if (objAppGlobal.ExecuteQuery(mContext, "DELETE FROM SMS_ACTIVITIES WHERE ID =" + Integer.parseInt(hashMap.get("ID")))) {
                                        objAppGlobal.ExecuteQuery(mContext, "DELETE FROM SMS_AMAZONQUEUE WHERE ID =" + Integer.parseInt(hashMap.get("ID")));
                                        Toast.makeText(mContext, "File deleted successfully.", Toast.LENGTH_SHORT).show();
                                    }
                                    Initialize();
                                }
                            }
                        });
                        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                        alert.setCancelable(false);
                        final AlertDialog alertDialog = alert.create();
                        alertDialog.show();
                    }
                });

            } catch (StringIndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        private void DeleteAndScanFile(final Context mContext, String fPath, final File fi) {
            String fpath = fPath.substring(fPath.lastIndexOf("/") + 1);
            Log.i("fpath", fpath);
            try {
                MediaScannerConnection.scanFile(mContext,
                        new String[]{Environment.getExternalStorageDirectory().toString() + "/images/" + fpath.toString()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                if (uri != null)
                                    mContext.getContentResolver().delete(uri, null, null);

                                fi.delete();
                                System.out.println("file Deleted :" + fi.getPath());

                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                Log.i("ExternalStorage", "-> uri=" + uri);
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        /**
         * Sets the row's SyncFlag to 1 in the database first. Only when that update succeeds is
         * the row map changed, an upload entry queued with the file type, class and section, and
         * the service started if no task is marked running. The local data map shadows the adapter
         * field, which is reached as this.data.
         */
        public void SetupUpload(int position, long class_id, long section_id) {
            try {
                HashMap<String, String> data = this.data.get(position);
                int videoID = Integer.parseInt(data.get("ID"));
                String FileName = data.get("FileName");
                String FilePath = data.get("FilePath");
                String creationDate = objAppGlobal.TimestampToTimeString(Long.parseLong(data.get("CreatedDate")));
                String OfflineFileName = data.get("FileName");
                Date date = new Date();
                String NewFileName = OfflineFileName.substring(0, OfflineFileName.length() - 4) + "-" + objAppGlobal.TimestampToTimeString(date.getTime()) + ".mp4";
                String syncFlag = data.get("SyncFlag");
                int fileType = Integer.parseInt(data.get("FileType"));

                if (objAppGlobal.ExecuteQuery(mContext, "UPDATE SMS_ACTIVITIES SET SyncFlag =1 WHERE ID =" + videoID)) {
                    this.data.get(position).put("SyncFlag", String.valueOf(1));
                    objAppGlobal.AddToQueue(mContext, videoID, FileName, FilePath, OfflineFileName, OfflineFileName, "", AppGlobal.ACTION_UPLOAD, fileType, class_id, section_id);
                    notifyDataSetChanged();
                    if (objAppGlobal.GetRunningTask(mContext) == 0) {
                        Intent amazonService = new Intent(mContext, AmazonUploadService.class);
                        mActivity.startService(amazonService);
                    }
                }

            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        /**
         * Same sequence as SetupUpload, but for a download. The queue entry carries the row's
         * AmazonKey and OriginalFileName, with 0 for file type, class and section. Any exception
         * is logged, and if it comes before the database update the row stays as it was.
         */
        public void SetupDownload(Context mContext, int position) {
            try {

                HashMap<String, String> data = this.data.get(position);
                int videoID = Integer.parseInt(data.get("ID"));
                String FileName = data.get("FileName");
                String FilePath = data.get("FilePath");
                String NewFileName = data.get("FileName");
                String AmazonKey = data.get("AmazonKey");
                String OrgFileName = data.get("OriginalFileName");
                if (objAppGlobal.ExecuteQuery(mContext, "UPDATE SMS_ACTIVITIES SET SyncFlag =1 WHERE ID =" + videoID)) {
                    this.data.get(position).put("SyncFlag", String.valueOf(1));
                    objAppGlobal.AddToQueue(mContext, videoID, FileName, FilePath, NewFileName, OrgFileName, AmazonKey, AppGlobal.ACTION_DOWNLOAD, 0, 0, 0);
                    notifyDataSetChanged();
                    if (objAppGlobal.GetRunningTask(mContext) == 0) {
                        Intent amazonService = new Intent(mContext, AmazonUploadService.class);
                        mActivity.startService(amazonService);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class AsyncTaskCopyFile extends AsyncTask<Void, Integer, String> {
        String videoFile = "";
        Context mContext;
        ProgressDialog progressDialog;

        AsyncTaskCopyFile(Context mContext, String videoFile) {
            this.mContext = mContext;
            this.videoFile = videoFile;
            progressDialog = new ProgressDialog(mContext);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage("Copying File...");
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                File cameraDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/Camera");
                if (!cameraDir.exists()) {
                    cameraDir.mkdirs();
                }
                long total = 0;
                try {
                    File sourceFile = new File(videoFile);
                    File targetFile = new File(cameraDir.getAbsolutePath(), sourceFile.getName());
                    if (targetFile.exists()) {
                        return "File already exists.";
                    }
                    long length = sourceFile.length();
                    if (sourceFile.exists()) {
                        InputStream inputStream = new FileInputStream(videoFile);
                        FileOutputStream outputStream = new FileOutputStream(targetFile.getAbsolutePath());
                        byte[] buffer = new byte[1024];
                        int count;
                        while ((count = inputStream.read(buffer)) > 0) {
                            total += count;
                            outputStream.write(buffer, 0, count);
                            publishProgress((int) (100 * total / length));
                        }
                        inputStream.close();
                        outputStream.close();
                        // Make the copied file visible in the device gallery.
                        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        scanIntent.setData(Uri.fromFile(targetFile));
                        mActivity.sendBroadcast(scanIntent);
                        MediaScannerConnection.scanFile(mActivity, new String[]{targetFile.getAbsolutePath()}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                        Log.v("grokkingandroid", "file " + path + " was scanned seccessfully: " + uri);
                                    }
                                });
                        return "File copied successfully.";
                    }
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                    return "Error while copying.";
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Child views of one row, looked up once when the row view is inflated and stored as its tag
     * so that recycled views skip findViewById.
     */
    class UserHolder {
        LinearLayout layoutUploadBar;
        DonutProgress donut_progress;
        ImageView img_thumbnail;
        TextView txt_filetime;
        TextView txt_filename;
        TextView txt_created;
        ImageView img_upload;
        ImageView imgDownload;
        ImageView imgPauseUploading;
        ImageView imgResumeUploading;
        ImageView imgCancelUpload;
        ImageView img_check;
        ImageView img_delete;
        ImageView img_playround;
    }

}
