/*
 * Sets up the signed-in home screen: it starts the SMS sending service, wires the toolbar, drawer
 * and navigation menu, and fills a two-page pager with tabs. Intents that reach an existing
 * instance go through onNewIntent, so their TabPosition also selects the page. A camera result
 * that lands here is passed on to the activities fragment. A tapped drawer item closes the drawer,
 * and after a short delay AppGlobal.onNavigationItemSelect opens that item's screen, except for
 * home.
 */
package com.soltaro.sms.user_interface;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.soltaro.sms.R;
import com.soltaro.sms.app_global.AppGlobal;
import com.soltaro.sms.sms_manager.SendMessageService;

/**
 * The home screen after sign-in: the feature grid (FragmentHome) on the first tab and the class
 * activities' photos and videos (FragmentCaptureEvents) on the second, under a navigation drawer.
 * The int extra TabPosition chooses the tab that shows first.
 */
public class ActivityMain extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Static, so it holds the toggle of the ActivityMain created most recently.
     */
    static ActionBarDrawerToggle toggle;
    AppGlobal objAppGlobal;
    ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The cast requires the app's Application class to be AppGlobal.
        objAppGlobal = (AppGlobal) getApplicationContext();
        // The SMS queue goes on being drained in the background while the user is signed in.
        startService(new Intent(this, SendMessageService.class));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title is cleared because the text shown is the toolbar's own toolbar_title view.
        toolbar.setTitle("");
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(R.string.app_name);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState matches the hamburger icon to the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // A null tint shows the menu icons in their own colours.
        navigationView.setItemIconTintList(null);
        objAppGlobal.updateNavigationDrawer(this, navigationView);

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // FragmentPagerAdapter calls getItem only when it has no fragment for a position,
                // so each page is built once and then reused.
                return position == 0 ? FragmentHome.newInstance() : FragmentCaptureEvents.newInstance();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? "Home" : "Class Activities";
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
        // 0 opens Home, 1 opens Class Activities.
        pager.setCurrentItem(getIntent().getIntExtra("TabPosition", 0));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent makes later getIntent calls return its extras and not the first
        // launch's.
        setIntent(intent);
        pager.setCurrentItem(intent.getIntExtra("TabPosition", 0));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The activities tab's camera answers here; what it took is stored as a gallery pick is.
        if (requestCode == AppGlobal.CAMERA_CAPTURE && resultCode == RESULT_OK) {
            // The result is given to every FragmentCaptureEvents that is attached, under request
            // code 1, with the intent from AppGlobal.capturedFile in place of the camera's data.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof FragmentCaptureEvents) {
                    fragment.onActivityResult(1, resultCode, AppGlobal.capturedFile(this, data));
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and leaves the screen only when the drawer is already
        // shut.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
        // The 200 ms delay lets the drawer start closing before another screen opens.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Home is already showing, so that item only closes the drawer.
                if (item.getItemId() != R.id.nav_home) {
                    objAppGlobal.onNavigationItemSelect(ActivityMain.this, item);
                }
            }
        }, 200);
        // Returning true marks the item as handled.
        return true;
    }
}
