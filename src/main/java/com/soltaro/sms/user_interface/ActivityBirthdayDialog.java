/*
 * Shows a birthday image that fades in, on a window whose background is replaced with a color
 * parsed by Color.parseColor; tapping txtGotIt closes it. onCreate binds the views before starting
 * the animation, because the animation method writes into imgBirthday.
 */
package com.soltaro.sms.user_interface;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltaro.sms.R;
import com.soltaro.sms.app_global.AppGlobal;

import org.json.JSONArray;

public class ActivityBirthdayDialog extends Activity {

    AppGlobal objAppGlobal = null;
    Context appContext;
    int requestCode = 0;
    ImageView imgBirthday;
    private JSONArray jsonArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Set on the window itself, so this color, not the theme's default, shows around the
        // dialog layout.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#30000000")));

        setContentView(R.layout.activity_birthday_dialog);

        appContext = this;
        objAppGlobal = (AppGlobal) appContext.getApplicationContext();
        imgBirthday = (ImageView) findViewById(R.id.imgBirthday);

        TextView txtGotIt = (TextView) findViewById(R.id.txtGotIt);
        txtGotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Must follow the imgBirthday lookup, which the animation method dereferences.
        StartBirthdayAnimaiton();
    }

    private void StartBirthdayAnimaiton() {

        try {
            // Any failure while loading the animation or decoding the drawable is caught, leaving
            // the image empty and the dialog still usable.
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in_long);
            Bitmap bitmapImg = BitmapFactory.decodeResource(getApplicationContext().getResources(),
                    R.drawable.birthday);
            imgBirthday.setImageBitmap(bitmapImg);
            // setAnimation attaches the fade without starting it explicitly; with no start time
            // set, it begins on the view's first drawn frame.
            imgBirthday.setAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
