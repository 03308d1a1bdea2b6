/*
 * Edits one row of the van table, which has the text columns van and naim. A positive "id" extra
 * loads that row and saving updates it; without one, saving inserts a new row. The done item
 * saves, and the activity closes only on success.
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

public class ActivityVan extends ActivityBase {

	private SQLiteDatabase database;

	private EditText vanEditText, naimEditText;
	private SQLiteCursor cursor = null;

	/**
	 * 0 marks a new row, and this value decides between update and insert in saveVan.
	 */
	private long vanId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before ActivityBase's onCreate runs, so the base class already sees
		// the content view.
		setContentView(R.layout.activity_van);
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_van));

		vanEditText = (EditText) findViewById(R.id.etVan);
		naimEditText = (EditText) findViewById(R.id.etNaim);

		database = PurchaseDatabase.getOrCreateInstance(this).getDatabase();

		Bundle b = getIntent().getExtras();
		if (b != null) {
			// getLong returns 0 when the extra is missing, so an intent without "id" opens an
			// empty form.
			vanId = b.getLong("id");
		}
		if (vanId > 0) {
			// The row is read once into the fields, and its cursor is closed right away.
			cursor = database.rawQuery("select * from van where _id=?", new String[]{String.valueOf(vanId)});
			cursor.moveToFirst();
			vanEditText.setText(cursor.getString("van", ""));
			naimEditText.setText(cursor.getString("naim", ""));
			cursor.close();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ok, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// When saving fails, the toast has already been shown and the item falls through to super,
		// so the activity stays open with the entered text.
		if (item.getItemId() == R.id.action_done)
			if (saveVan()) {
				finish();
				return true;
			}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
	}

	/**
	 * Returns true only when both fields are non-blank and the database call throws no
	 * SQLException. naim is checked before van, so only the first problem is reported.
	 */
	public boolean saveVan() {
		ContentValues values = new ContentValues();
		String str;
		str = naimEditText.getText().toString();
		// Whitespace-only input is rejected, but the text stored is the untrimmed original.
		if (TextUtils.isEmpty(str.trim())) {
			Toast.makeText(this, "Наименование не может быть пустым!",
					Toast.LENGTH_SHORT).show();
			return false;
		}
		values.put("naim", str);
		str = vanEditText.getText().toString();
		if (TextUtils.isEmpty(str.trim())) {
			Toast.makeText(this, "Код вида аналитики не может быть пустым!",
					Toast.LENGTH_SHORT).show();
			return false;
		}
		values.put("van", str);
		if (vanId > 0) {
			try {
				database.update("van", values, "_id=?", new String[]{String.valueOf(vanId)});
			} catch (SQLException e) {
				Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
				return false;
			}
		} else {
			try {
				// CONFLICT_NONE adds no conflict clause, so any constraint violation surfaces
				// through the catch below.
				database.insertWithOnConflict("van", null, values,
						SQLiteDatabase.CONFLICT_NONE);
			} catch (SQLException e) {
				Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
				return false;
			}
		}
		return true;
	}

}
