/*
 * Wires the back and my-video buttons of a layout that is already inflated, so the constructor
 * must run after setContentView. Back finishes the activity. My-video starts Main with
 * FLAG_ACTIVITY_CLEAR_TOP, so an existing Main on the stack is reused, and then finishes the
 * caller. A button missing from the layout only logs a warning, and its getter then returns null.
 */
package com.garnovex.video.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.garnovex.common.utils.Logger;
import com.garnovex.video.R;

public class MyVideoHead {
	private static final Logger logger = new Logger();
	
	private Activity mActivity;
	private Button mBackButton;
	private Button mMyVideoButton;
	
	public MyVideoHead(Activity activity) {
		mActivity = activity;
		initialize();
	}
	
	private void initialize() {
		// With no activity, both buttons stay null and nothing is wired.
		if(mActivity == null) {
			logger.e("null activity");
			return;
		}
		
		mBackButton = (Button) mActivity.findViewById(R.id.back);
		mMyVideoButton = (Button) mActivity.findViewById(R.id.myvideo);

        if(mBackButton != null) {
        	mBackButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					logger.d("finish on back");
					mActivity.finish();
				}
        	});
        } else {
        	logger.w("no back button was found");
        }
        
        if(mMyVideoButton != null) {
        	mMyVideoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent i = new Intent(mActivity, Main.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mActivity.startActivity(i);
					mActivity.finish();
				}
        	});
        } else {
        	logger.w("no myvideo button was found");
        }
	}
	
	public Button getBackButton() {
		return mBackButton;
	}
	public Button getMyVideoButton() {
		return mMyVideoButton;
	}
}
