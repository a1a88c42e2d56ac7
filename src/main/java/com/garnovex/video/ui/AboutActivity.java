/*
 * Shows an about screen with a back button that closes it and a label that puts a version prefix
 * string in front of the app's version name.
 */
package com.garnovex.video.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.garnovex.common.utils.Utils;
import com.garnovex.video.R;

public class AboutActivity extends Activity {

	private TextView mVersion;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, which is why it comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		initUI();
	}

	private void initUI() {
		final Button titleButton = (Button) this.findViewById(R.id.myvideo);
		titleButton.setText(R.string.intro_title);
		final Button back = (Button) this.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AboutActivity.this.finish();
			}

		});

		mVersion = (TextView) findViewById(R.id.about_version_tv);
		String mobeeVersion = this.getString(R.string.mobee_version);
		String version = Utils.getAppVersionName(this);
		// The prefix and the version are joined with no separator, so any spacing has to come from
		// the string resource.
		mVersion.setText(mobeeVersion + version);

	}
	

}
