/*
 * Edit form for one row of table ana, holding a code and a name. Started with an "id" extra, it
 * loads that row and saves with an update. Without one, it prefills the code with the "van" extra
 * and saves with an insert. The done menu item closes the screen only when saveAnalysis returns
 * true.
 */
package by.evmetia.purchase;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteCursor;
import org.sqlite.database.sqlite.SQLiteDatabase;

public class ActivityAna extends ActivityBase
{
	private SQLiteDatabase db;
	private SQLiteCursor cursor;

	/**
	 * Zero means a new row; onCreate sets it from the "id" extra.
	 */
	private long anaId = 0;
	private String vanCode;
	private EditText codeEdit;
	private EditText nameEdit;

	/**
	 * Checks the name before the code and stops at the first blank one. A value of only spaces is
	 * rejected, but a valid value is stored untrimmed. Any SQLException is shown as a long toast
	 * and returned as false, so the screen stays open.
	 */
	public boolean saveAnalysis ()
	{
		ContentValues values = new ContentValues();

		String naim = nameEdit.getText().toString();
		if (TextUtils.isEmpty(naim.trim()))
		{
			Toast toast = Toast.makeText(this, "Наименование не может быть пустым!", Toast.LENGTH_SHORT);
			toast.show();
			return false;
		}
		values.put("naim", naim);

		String ana = codeEdit.getText().toString();
		if (TextUtils.isEmpty(ana.trim()))
		{
			Toast toast = Toast.makeText(this, "Код аналитики не может быть пустым!", Toast.LENGTH_SHORT);
			toast.show();
			return false;
		}
		values.put("ana", ana);

		if (anaId > 0)
		{
			try
			{
				db.update("ana", values, "_id=?", new String[] { String.valueOf(anaId) });
			}
			catch (SQLException ex)
			{
				Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
				return false;
			}
		}
		else
		{
			try
			{
				db.insertWithOnConflict("ana", null, values, SQLiteDatabase.CONFLICT_NONE);
			}
			catch (SQLException ex)
			{
				Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		// The layout must be set before super.onCreate, because ActivityBase.onCreate looks up the
		// toolbar in it.
		setContentView(R.layout.activity_ana);
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_ana));

		codeEdit = (EditText)findViewById(R.id.etAna);
		nameEdit = (EditText)findViewById(R.id.etNaim);

		db = PurchaseDatabase.getOrCreateInstance(this).getDatabase();

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			anaId = extras.getLong("id", 0);
			vanCode = extras.getString("van", "");
		}

		if (anaId > 0)
		{
			cursor = db.rawQuery("select * from ana where _id=?", new String[] { String.valueOf(anaId) });
			cursor.moveToFirst();

			codeEdit.setText(cursor.getString("ana", ""));
			nameEdit.setText(cursor.getString("naim", ""));

			cursor.close();
		}
		else
			codeEdit.setText(vanCode);
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.ok, menu);
		return true;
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
		// saveAnalysis runs only for the done item; a failed save falls through to the base
		// handler instead of finishing.
		if (id == R.id.action_done && saveAnalysis())
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
