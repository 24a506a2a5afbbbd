package com.miredor.japaneseenglishdictionary;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the app's credits and licences.
 */
public class CopyrightActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		TextView textView = new TextView(this);
		textView.setText(R.string.copyright);
		// setPadding takes pixels, so this margin does not scale with screen density.
		textView.setPadding(30, 30, 30, 30);
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(textView);
		setContentView(scrollView);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up just finishes, returning to whatever screen started this one.
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
