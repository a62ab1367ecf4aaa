/*
 * Plays the video whose URI comes as the launching intent's data, with a standard media
 * controller, under a banner ad. onCreate looks up both views, and onResume and onPause then use
 * them: onResume loads an ad and starts playback with the screen kept on, and onPause pauses
 * playback and releases the screen.
 */
package org.android.tvprogpro;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class VideoActivity extends Activity {
	private VideoView myVideoView;
	/**
	 * Found in onCreate; onResume gives it a fresh ad request each time.
	 */
	private AdView madView = null; 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
    	final Uri SrcPath = getIntent().getData();

        setContentView(R.layout.video);

        myVideoView = (VideoView) findViewById(R.id.myvideoview);
        myVideoView.setVideoURI(SrcPath);
        
        myVideoView.setMediaController(new MediaController(this));
        
        madView = (AdView) this.findViewById(R.id.adVideo);
    }

    @Override
    public void onResume() {
    	super.onResume();
    	
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        // Start loading the ad in the background.
        madView.loadAd(adRequest);
    	
        myVideoView.getHolder().setKeepScreenOn(true);
        myVideoView.requestFocus();
        // Called on every resume, including the first one after onCreate, so playback begins once
        // the activity is visible.
        myVideoView.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        
        myVideoView.getHolder().setKeepScreenOn(false);
        myVideoView.pause();
    }
    
    /**
     * Only delegates to the superclass; this runs only if the manifest declares configChanges for
     * the activity, otherwise the system recreates it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    

}
