package com.soltaro.sms.user_interface;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.soltaro.sms.R;
import com.soltaro.sms.app_global.AppGlobal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Plays one video with its name and date: VIDEOURL is a file on this phone, or the key of an
 * uploaded activity, which is read from the bucket (AppGlobal.cloudFrontUrl). VIDEODATE is a date
 * text or a time in milliseconds.
 */
public class ActivityOfflineGalleryDetail extends ActivityDrawerBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_gallery_detail);
        String name = getIntent().getStringExtra("VIDEONAME");
        InitMenuAndDrawer(name == null ? "Video" : name);
        String date = String.valueOf(getIntent().getStringExtra("VIDEODATE"));
        try {
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(Long.parseLong(date)));
        } catch (NumberFormatException e) {
            // already a date text
        }
        ((TextView) findViewById(R.id.txtVideoName)).setText(name);
        ((TextView) findViewById(R.id.txtVideoDate)).setText(date);

        String url = String.valueOf(getIntent().getStringExtra("VIDEOURL"));
        VideoView videoView = (VideoView) findViewById(R.id.videoView);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        if (url.startsWith("/")) {
            videoView.setVideoPath(url);
        } else {
            videoView.setVideoURI(Uri.parse(url.startsWith("http") ? url : AppGlobal.cloudFrontUrl + url));
        }
        videoView.start();
    }
}
