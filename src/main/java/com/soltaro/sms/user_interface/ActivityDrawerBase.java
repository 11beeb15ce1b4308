package com.soltaro.sms.user_interface;

import android.content.Context;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.soltaro.sms.R;
import com.soltaro.sms.app_global.AppGlobal;
import com.soltaro.sms.asynctask.AsyncTaskBackgroundProcess;
import com.soltaro.sms.asynctask.OnAsyncRequestCompleted;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The toolbar, drawer and server call that the screens share, as the other screens set them up:
 * the toolbar shows the title and an up arrow that closes the screen, and the drawer's items are
 * handled by AppGlobal.
 */
public abstract class ActivityDrawerBase extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    Context appContext;
    AppGlobal objAppGlobal;

    public void InitMenuAndDrawer(String title) {
        appContext = this;
        objAppGlobal = (AppGlobal) getApplicationContext();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        toggle.setDrawerIndicatorEnabled(false);

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setItemIconTintList(null);
        objAppGlobal.updateNavigationDrawer(appContext, navigationView);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                objAppGlobal.onNavigationItemSelect(appContext, item);
            }
        }, 200);
        return true;
    }

    /** Posts the endpoint with the stored user's token and the given parameters. */
    public void postToServer(String endpoint, Map<String, Object> params, OnAsyncRequestCompleted callback) {
        Map<String, Object> request = new LinkedHashMap<String, Object>();
        AppGlobal.userEmail = AppGlobal.readString(appContext, "userEmail", "");
        AppGlobal.password = AppGlobal.readString(appContext, "password", "");
        request.put("token", AppGlobal.getToken(AppGlobal.userEmail, AppGlobal.password));
        request.putAll(params);
        new AsyncTaskBackgroundProcess(appContext, request, endpoint, callback).execute();
    }

    public void showToast(String text) {
        Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
    }
}
