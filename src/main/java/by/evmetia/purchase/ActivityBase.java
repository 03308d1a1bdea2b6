/*
 * Base activity that installs the layout's toolbar as the support action bar with a back arrow and
 * sends the home item to onBackPressed. Subclasses call setContentView before super.onCreate,
 * because the toolbar is found by id in the current layout. A static helper sizes a list view so
 * that it shows all its rows without scrolling.
 */
package by.evmetia.purchase;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public class ActivityBase extends ActivityScanner
{
	// Sets the list view height to the sum of its item heights
	public static void fitListViewToContent (android.widget.ListView listView)
	{
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null)
			return;

		int totalHeight = 0;
		View listItem = null;
		int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < listAdapter.getCount(); i++)
		{
			// The previous row view is passed back as convertView, so an adapter that recycles
			// views measures every row in one view.
			listItem = listAdapter.getView(i, listItem, listView);
			if (i == 0)
				listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
			listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Dividers sit only between rows: three rows of 48 px with a 2 px divider give 144 + 2 × 2
		// = 148.
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
		listView.requestLayout();
	}

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Find the toolbar view inside the activity layout
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		toolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			toolbar.setSubtitleTextColor(Color.parseColor("#DCDCDC"));
		// Placeholder title; subclasses set their own after super.onCreate.
		toolbar.setTitle("Activity");
		toolbar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back_inverted);

		setSupportActionBar(toolbar);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onDestroy ()
	{
		super.onDestroy();
	}

	@Override
	protected void onPause ()
	{
		super.onPause();
	}

	@Override
	protected void onResume ()
	{
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		// Handle home buttons
		switch (item.getItemId())
		{
			case android.R.id.home:
				// The home arrow acts like the back key, so it returns to the previous screen
				// rather than to a fixed parent.
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
