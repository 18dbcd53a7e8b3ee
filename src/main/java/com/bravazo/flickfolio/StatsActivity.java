/*
 * Shows a statistics screen. It reads a SnapStatistics object passed in the launching intent under
 * the "stats" key and writes each of its counters as text into the stats layout. It also shows the
 * current month and year.
 */
package com.bravazo.flickfolio;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.bravazo.flickfolio.data.SnapStatistics;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StatsActivity extends Activity {
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.stats);
		
		// The launching intent must carry this extra, because every field read below dereferences
		// it.
		SnapStatistics stats = (SnapStatistics)getIntent().getSerializableExtra("stats");
		
		TextView date = (TextView)findViewById(R.id.date);
		TextView bytes = (TextView)findViewById(R.id.bytes);
		TextView hits = (TextView)findViewById(R.id.hits);
		TextView small = (TextView)findViewById(R.id.small);
		TextView medium = (TextView)findViewById(R.id.medium);
		TextView large = (TextView)findViewById(R.id.large);
		TextView xlarge = (TextView)findViewById(R.id.xlarge);
		TextView x2large = (TextView)findViewById(R.id.x2large);
		TextView x3large = (TextView)findViewById(R.id.x3large);
		TextView original = (TextView)findViewById(R.id.original);

		Date now = new Date();
		// MM-yyyy gives a two-digit month, a dash and a four-digit year, taken from the device
		// clock and not from the statistics.
		SimpleDateFormat fmt = new SimpleDateFormat("MM-yyyy");
		date.setText(fmt.format(now));
		// Concatenating with the empty string turns each numeric counter into its decimal text.
		bytes.setText("" + stats.m_bytes);
		hits.setText("" + stats.m_hits);
		small.setText("" + stats.m_small);
		medium.setText("" + stats.m_medium);
		large.setText("" + stats.m_large);
		xlarge.setText("" + stats.m_XLarge);
		x2large.setText("" + stats.m_X2Large);
		x3large.setText("" + stats.m_X3Large);
		original.setText("" + stats.m_original);
	}
}
