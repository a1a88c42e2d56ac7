/*
 * Shows the download list screen with no title bar, building a head and a sub-head whose title
 * comes from the "title" extra, or the MyDownload string when that extra is missing or empty.
 */
package com.garnovex.video.ui;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.Window;

import com.garnovex.common.utils.Logger;
import com.garnovex.video.R;

public class DownloadedList extends ListActivity {
	private static final Logger logger = new Logger();
	private MyVideoHead mMyVideoHead = null;
	private MyVideoSubHead mMyVideoSubHead = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android rejects the window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.download_list);

		String title = getIntent().getStringExtra("title");
		if (null == title || title.length() <= 0) {
			title = getString(R.string.MyDownload);
		}

		mMyVideoHead = new MyVideoHead(this);
		mMyVideoSubHead = new MyVideoSubHead(this, title);
	}
}
