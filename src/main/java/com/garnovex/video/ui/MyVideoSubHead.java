/*
 * Sets the sub_title text of an already inflated layout from a string or a string resource; a null
 * text or a missing sub_title view leaves the layout unchanged.
 */
package com.garnovex.video.ui;

import android.app.Activity;
import android.widget.TextView;

import com.garnovex.video.R;

public class MyVideoSubHead {
	private Activity mActivity;
	private TextView mTextSubTitle;
	
	public MyVideoSubHead(Activity tActivity, int resId) {
		this(tActivity, tActivity.getString(resId));
	}
	public MyVideoSubHead(Activity tActivity, String text) {
		mActivity = tActivity;
		mTextSubTitle = (TextView) mActivity.findViewById(R.id.sub_title);
		
        if(text != null && mTextSubTitle != null) {
        	mTextSubTitle.setText(text);
        }
	}
	
	public String getTitleText() {
		return (String) mTextSubTitle.getText();
	}
}
