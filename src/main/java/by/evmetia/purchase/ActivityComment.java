/*
 * Lets the user type a comment or pick one from a list, then returns it to the caller. The edit
 * field starts with the "comment" extra. The list is read line by line from the file named comment
 * in the purchase directory, and tapping a line replaces the edit text. The done item puts the
 * text in a "comment" result extra with RESULT_OK and then goes back.
 */
package by.evmetia.purchase;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class ActivityComment extends ActivityBase implements AdapterView.OnItemClickListener
{
	private android.widget.ListView listView;
	private AppCompatEditText commentEdit;

	@Override
	public void onItemClick (AdapterView<?> adapterView, View view, int i, long l)
	{
		commentEdit.setText(listView.getAdapter().getItem(i).toString());
	}

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		// Set before super.onCreate so that ActivityBase can find the toolbar in this layout.
		setContentView(R.layout.activity_comment);
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Комментарий");

		listView = (android.widget.ListView)findViewById(R.id.listView);
		listView.setOnItemClickListener(this);

		commentEdit = (AppCompatEditText)findViewById(R.id.editComment);

		String comment;
		Intent intent = getIntent();
		if (intent != null && (comment = intent.getStringExtra("comment")) != null)
			commentEdit.setText(comment);

		commentEdit.requestFocus();

		List<String> list = new ArrayList<>();

		String fileName = AppEnvironment.getInstance().purchaseDir + "comment";
		// A missing or unreadable file leaves the list empty, and the error is dropped.
		try
		{
			Scanner scanner = new Scanner(new FileInputStream(fileName));

			while (scanner.hasNextLine())
			{
				String nextLine = scanner.nextLine().replaceAll("\n", "");
				list.add(nextLine);
			}

			scanner.close();
		}
		catch (IOException ignored) { }

		ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, list);
		listView.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.ok, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy ()
	{
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_done)
		{
			Intent result = new Intent();
			result.putExtra("comment", commentEdit.getText().toString());
			// The result is set before onBackPressed finishes the activity, so the caller receives
			// it.
			setResult(RESULT_OK, result);
			onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}
}
