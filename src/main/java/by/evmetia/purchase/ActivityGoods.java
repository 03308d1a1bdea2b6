/*
 * Shows the goods table as a list, filtered by origin country and search text and, when the screen
 * was started for a result, by one supplier's assortment and transit supplier. queryGoods builds
 * the single query behind every list from the fields supplierCode, mainPostCode, countryCode and
 * selectedOnly, which the spinners and menu set before calling refreshList. In result mode,
 * onCreate first clears docQuantity and docComment on every goods row. A long click opens a dialog
 * whose confirm button writes that row's quantity and comment back into goods. getMarkedItems then
 * reads rows with a positive docQuantity: the done action returns them to the caller, and back
 * asks for confirmation while any exist.
 */
package by.evmetia.purchase;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.sqlite.database.sqlite.SQLiteCursor;
import org.sqlite.database.sqlite.SQLiteDatabase;

import app.util.AlertDialogs;

public class ActivityGoods
	extends ActivityList {

	/**
	 * Opened in onCreate; ConfirmClickListener also writes goods through this field, which is why
	 * it is package-visible.
	 */
	SQLiteDatabase database;

	private GoodsAdapter goodsAdapter;
	private SearchableSpinner supplierSpinner;
	private ItemAdapter supplierAdapter;
	private SearchableSpinner countrySpinner;
	private ItemAdapter countryAdapter;

	/**
	 * Non-null only when the activity was started for a result. It switches on marking, the
	 * subtitle count and the extra menus, and switches off opening the detail screen.
	 */
	private Object callingActivity;

	/**
	 * Taken from the intent extras and kept only if that supplier has assortment. When non-null,
	 * queryGoods joins assort and rows show its price and quantity.
	 */
	private String supplierCode = null;
	/**
	 * Transit supplier picked in the second spinner; null, from the "Все" entry, drops the
	 * assort.mainpost condition.
	 */
	private String mainPostCode = null;
	/**
	 * Country picked in the first spinner; null or empty means no country condition.
	 */
	private String countryCode = null;
	/**
	 * Toggled by the selected-only menu item; when set, only rows with docQuantity > 0 are listed.
	 */
	private boolean selectedOnly = false;

	/// Возвращает отмеченные строки с количеством и комментарием
	private HashMap<String, Item> getMarkedItems() {

		// Keyed by barcode, so each good appears once. An empty map means nothing is marked, which
		// both onBackPressed and the done action test.
		HashMap<String, Item> res = new HashMap<String, Item>();
		final String query = String.format("SELECT barcode, docQuantity, docComment FROM goods WHERE docQuantity > 0");
		SQLiteCursor cursor = database.rawQuery(query, null);

		if (cursor != null && cursor.moveToFirst()) {

			do {

				final String code = cursor.getString("barcode", "");
				// The Item's balance slot carries the supplier's assortment price for the good, or
				// 0 when no supplier is set.
				final double priceVat = (supplierCode != null) ? PurchaseDatabase.getInstance().getAssortPrice(code, supplierCode) : 0;

				final double quantity = cursor.getDouble("docQuantity");
				final String comment = cursor.getString("docComment", "");
				res.put(code, new Item(quantity, priceVat, comment));

			} while (cursor.moveToNext());

		}

		cursor.close();
		return res;

	}

	/// Запрашивает товары по заданному условию
	private SQLiteCursor queryGoods(String filter) {

		// null fields selects every column of goods.
		String[] fields = null;
		String from = "goods";
		// Starts as an always-true condition so that each later clause can be appended with AND.
		String where = "1=1";

		if (supplierCode != null) {

			// The assort columns are aliased so GoodsAdapter can read them as assort_price and
			// assort_quant next to goods' own price and quant.
			fields = new String[] { "goods.*", "assort.price as assort_price, assort.quant as assort_quant" };
			// The assort.post condition below keeps only goods with an assort row for this
			// supplier. A good with several such rows is listed once per row unless mainpost
			// narrows it.
			from = "goods left join assort on goods.barcode=assort.barcode";

			// Условия
			where = String.format("assort.post='%s'", supplierCode.replace("'", "''"));
			if (mainPostCode != null)
				where += " AND assort.mainpost = '" + mainPostCode.replace("'", "''") + "'";

		}

		// filter is SQL text supplied by the caller, such as the search's like clause; the caller
		// doubles its own quotes.
		if (!TextUtils.isEmpty(filter)) {
			where += " AND " + filter;
		}

		// An empty string counts as no country. Quotes are doubled, so O'Land becomes 'O''Land' in
		// the SQL.
		if (!TextUtils.isEmpty(countryCode)) {
			where += " AND goods.country = '" + countryCode.replace("'", "''") + "'";
		}

		if (selectedOnly) {
			where += " AND goods.docQuantity > 0 ";
		}

		if (TextUtils.isEmpty(where)) where = null;
		// Sorted by naim. The returned cursor stays open for the adapter that receives it.
		return database.query(from, fields, where, null, null, null, "naim");

	}

	@Override
	public boolean handleMultiChoiceAction(ActionMode mode, MenuItem item) {
		return super.handleMultiChoiceAction(mode, item);
	}

	@Override
	public boolean createMultiChoiceMenu(ActionMode mode, Menu menu) {
		return super.createMultiChoiceMenu(mode, menu);
	}

	@Override
	public boolean handleItemLongClick(AdapterView<?> parent, View view, int position, long id) {

		// Ввод количества
		final Context context = this;
		LayoutInflater inflater = LayoutInflater.from(this);
		final EditText quantityField;
		EditText commentField;
		{
			// The row view parameter is reused to hold the dialog layout; the clicked row itself
			// is reached through the adapter below.
			view = inflater.inflate( R.layout.add_goods, null, false );
			quantityField = (EditText)view.findViewById( R.id.quantity );
			quantityField.setInputType( InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER );
			InputFilter[] filters = new InputFilter[1];
			// The filter gets 0, 9999.999 and 3 places, the same 3 places the field's initial text
			// is formatted with.
			filters[0] = new DecimalInputFilter(0d, 9999.999d, 3);
			quantityField.setFilters(filters);
			quantityField.setEms(10);
			commentField = (EditText)view.findViewById( R.id.comment );
		}

		// CursorAdapter.getItem moves the shown adapter's cursor to the long-clicked position,
		// which may be in a search adapter, and returns it.
		SQLiteCursor cursor = (SQLiteCursor)getListView().getAdapter().getItem(position);
		final String barcode = cursor.getString("barcode", "");
		final double quantity = cursor.getDouble("docQuantity");
		final String comment = cursor.getString("docComment", "");
		quantityField.setText(FileUtils.formatDecimal(quantity, 3));

		if (!TextUtils.isEmpty(comment)) {
			commentField.setText(comment);
		}

		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setTitle("");
		{
			builder.setView(view);
			// With only this default handling, any press would close the dialog.
			// QuantityDialogListener attaches its own handler once the dialog is shown, so empty
			// input can keep it open.
			builder.setPositiveButton( R.string.ok, null );
		}

		Dialog dialog = builder.create();
		// The keyboard opens together with the dialog only when the setting asks for it.
		if (AppSettings.getInstanceOrNull().showSoftKeyboard) {
			dialog.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE );
		}
		dialog.setOnShowListener( new QuantityDialogListener( this, quantityField, commentField, context, barcode, position ) );

		dialog.show();
		return false;

	}

	@Override
	public boolean prepareMultiChoiceMenu(ActionMode mode, Menu menu) {

		// Pins the done action to the action bar instead of the overflow menu.
		MenuItem item = menu.findItem( R.id.action_done );
		if (item != null) {
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return super.prepareMultiChoiceMenu( mode, menu );

	}

	@Override
	public boolean onSearchTextChanged(String search) {

		android.widget.ListView listView = null;
		SQLiteCursor cursor;
		// An empty search restores the list built by refreshList. Otherwise a new adapter is built
		// on a filtered cursor, and goodsAdapter is kept for the return.
		if (search == null || search.isEmpty()) {
			listView = getListView();
			listView.setAdapter(goodsAdapter);
		} else {
			// Matches the text anywhere in barcode followed by name. The search is lower-cased and
			// its quotes doubled, so Ab'C becomes like '%ab''c%'.
			cursor = queryGoods("_lower(goods.barcode || goods.naim) like '%" + search.toLowerCase().replace("'", "''") + "%'");
			GoodsAdapter searchAdapter = new GoodsAdapter(this, cursor, 0);
			listView = getListView();
			listView.setAdapter(searchAdapter);
		}

		return super.onSearchTextChanged(search);

	}

	@Override
	public void refreshList(final Integer selectedPosition) {

		// Заполним список для таблицы
		super.refreshList(null);

		// Выберем все данные
		new Handler().post(new Runnable() {

			@Override
			public void run() {

				// Counts marked rows across all goods, regardless of the current filters.
				final String sql = "SELECT count(*) FROM goods WHERE docQuantity > 0";

				// Runs in a posted task, so the adapter swap happens after the current callback
				// returns. super gets null, and selectedPosition is reapplied here once the new
				// adapter is set.
				SQLiteCursor cursor = queryGoods(null);
				// goodsAdapter is replaced each time, so clearing a search afterwards returns to
				// the latest filtered list.
				goodsAdapter = new GoodsAdapter(ActivityGoods.this, cursor, 0);
				getListView().setAdapter(goodsAdapter);

				if (selectedPosition != null) {
					getListView().selectPosition(selectedPosition);
				}

				// Cleared first, so the subtitle stays empty outside result mode; with three
				// marked rows it shows ОТОБРАНО: 3.
				getSupportActionBar().setSubtitle("");
				if (callingActivity != null) {

					final SQLiteCursor countCursor = database.rawQuery(sql, null);
					if (countCursor.moveToFirst()) getSupportActionBar().setSubtitle(String.format("ОТОБРАНО: %d", countCursor.getInt(0)));
					countCursor.close();

				}

			}

		});

	}

	@Override
	public void onBackPressed() {

		// Any row with a positive quantity counts as an unapplied change, and leaving then needs a
		// confirmation.
		final Map<String, Item> items = getMarkedItems();

		if (items.isEmpty()) {

			super.onBackPressed();

		} else {

			AlertDialogs.showConfirm(this, "Вы действительно хотите вернуться, не применив изменения?", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					if (which == DialogInterface.BUTTON_POSITIVE) {
						dialog.cancel();
						// Calls the superclass back handling directly, since calling onBackPressed
						// again would ask once more.
						ActivityGoods.super.onBackPressed();
					}

				}

			});

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Заголовок окна
		getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_goods));

		// Откроем БД
		database = PurchaseDatabase.getOrCreateInstance(this).getDatabase();

		// Выбор страны происхождения
		findViewById( R.id.divider ).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.spinnerLabel1)).setText("Страна происхождения");
		findViewById( R.id.spinnerLabel1 ).setVisibility(View.VISIBLE);

		//------------------------------------------------------------------------------------------------------------------------------------- Страна происхождения
		{

			countrySpinner = (SearchableSpinner) findViewById(R.id.spinner1);
			countrySpinner.setVisibility(View.VISIBLE);
			countrySpinner.setTitle("Страна происхождения");

			// Each distinct non-empty country becomes a choice whose name and code are both the
			// country value.
			final String sql = String.format("select distinct country from goods order by 1");
			SQLiteCursor cursor = database.rawQuery(sql, null);

			ArrayList<Choice> items = new ArrayList<Choice>();
			// The null code of "Все" clears countryCode, so the list shows every country.
			items.add(new Choice("Все", null));
			if (cursor != null && cursor.moveToFirst()) {
				do {

					final String code = cursor.getString("country", "");
					final String name = cursor.getString("country", "");
					if (!code.isEmpty() && !name.isEmpty()) {
						items.add(new Choice(name, code));
					}

				} while (cursor.moveToNext());
			}

			cursor.close();

			countryAdapter = new ItemAdapter(this, android.R.layout.simple_list_item_1, items);
			countrySpinner.setAdapter(countryAdapter);
			countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

					// Reads the spinner's own selected index rather than position; -1 means
					// nothing is chosen.
					final int selectedIndex = countrySpinner.getSelectedItemPos();
					if (selectedIndex != -1) {

						// Сохраним код
						final Choice item = countryAdapter.getEntry(selectedIndex);
						countryCode = item.getCode();

						// Обновим список
						refreshList(null);

					}

				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
		}

		//------------------------------------------------------------------------------------------------------------------------------------- Поставщик
		callingActivity = getCallingActivity();
		// Marking and the supplier filter exist only in result mode.
		if (callingActivity != null) {

			// Параметры по умолчанию
			{

				final Bundle extras = getIntent().getExtras();
				if (extras != null) {

					// Отфильтруем
					supplierCode = extras.getString("supplier");

					// A supplier with no assortment falls back to showing all goods under the
					// default title.
					if (!PurchaseDatabase.getInstance().hasAssortForPost(supplierCode)) {
						supplierCode = null;
					} else {
						getSupportActionBar().setTitle("Ассортимент");
					}

				}

			}
			// Показывать надо только те строки, те которые есть ассортименте

			if (supplierCode != null) {

				// Lists each transit supplier (mainpost) of this supplier once, with its name from
				// ana; rows missing either value are skipped below.
				final String sql = String.format("select mainpost, ana.naim from assort left join ana on assort.mainpost = ana.ana where assort.post='%s' group by 1", supplierCode.replace("'", "''"));
				SQLiteCursor cursor = database.rawQuery(sql, null);

				ArrayList<Choice> items = new ArrayList<Choice>();
				items.add(new Choice("Все", null));
				if (cursor != null && cursor.moveToFirst()) {
					do {

						final String code = cursor.getString("mainpost", "");
						final String name = cursor.getString("naim", "");
						if (!code.isEmpty() && !name.isEmpty()) {
							items.add(new Choice(name, code));
						}

					} while (cursor.moveToNext());
				}

				cursor.close();

				// The list always holds at least the "Все" entry, so the second spinner is set up
				// here before its adapter is assigned.
				if (!items.isEmpty()) {

					((TextView) findViewById(R.id.spinnerLabel2)).setText("Поставщик-транзитер");
					findViewById( R.id.spinnerLabel2 ).setVisibility(View.VISIBLE);

					supplierSpinner = (SearchableSpinner) findViewById(R.id.spinner2);
					supplierSpinner.setVisibility(View.VISIBLE);
					supplierSpinner.setTitle("Поставщик-транзитер");
					supplierSpinner.setSearchable(true);

				}

				supplierAdapter = new ItemAdapter(this, android.R.layout.simple_list_item_1, items);
				supplierSpinner.setAdapter(supplierAdapter);
				supplierSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

						final int selectedIndex = supplierSpinner.getSelectedItemPos();
						if (selectedIndex != -1) {

							// Сохраним код
							final Choice item = supplierAdapter.getEntry(selectedIndex);
							mainPostCode = item.getCode();

							// Обновим список
							refreshList(null);

						}

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

			}

			// Сбросим отметки
			ContentValues values = new ContentValues();
			// Every goods row starts unmarked each time the screen opens for a result, so marks
			// from an earlier pick do not carry over.
			values.put("docQuantity", 0);
			values.put("docComment", "");
			database.update("goods", values, null, null);

			// Выделяем строки нажатием
			getListView().setChoiceMode(android.widget.ListView.CHOICE_MODE_SINGLE);
			getListView().setFocusableInTouchMode(true);

		}

		// Builds the first list after all filters and modes are set.
		refreshList(null);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.search, menu);
		// The search menu is always added. The selected-only toggle and the done action appear
		// only in result mode.
		if (callingActivity != null) {

			// Показать только отобранные
			getMenuInflater().inflate(R.menu.selected_only, menu);

			// А добавить
			getMenuInflater().inflate(R.menu.ok, menu);

		}
		return super.onCreateOptionsMenu(menu);

	}

	/**
	 * Binds one goods row from whichever cursor it was given. It reads supplierCode and
	 * callingActivity at bind time to decide which fields to show.
	 */
	private class GoodsAdapter
		extends CursorAdapter {

		public GoodsAdapter(Context context, Cursor c, int flags) {

			super(context, c, flags);

		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			final SQLiteCursor goodsCursor;
			final RowHolder holder;
			final double documentQuant, quant, quantAssort, reserve, priceAssort;
			final String barcode, inPack, unit;
			final double price;

			holder = (RowHolder)view.getTag();
			goodsCursor = (SQLiteCursor)cursor;

			// Статистика по позиции
			barcode = goodsCursor.getString("barcode", "");
			price = goodsCursor.getDouble("price");

			// assort_price and assort_quant exist only in the joined query, so they are read only
			// when supplierCode is set.
			priceAssort = (supplierCode != null) ? goodsCursor.getDouble("assort_price") : 0D;
			{

				quantAssort = (supplierCode != null) ? goodsCursor.getDouble("assort_quant") : 0;

			}

			quant = goodsCursor.getDouble("quant");
			reserve = goodsCursor.getDouble("reserve");

			// Реквизиты
			unit = goodsCursor.getString("unit", "");
			inPack = goodsCursor.getString("inpack", "");

			// Наименование
			{
				final String color = goodsCursor.getString("color", "");
				// A reused row first gets back the layout's color, which an empty or unparsable color keeps.
				holder.naimText.setTextColor(holder.naimColors);
				if (!color.isEmpty()) {

					try {

						final int _color = Color.parseColor(color);

						// Используем, если удалось распознать
						try {

							holder.naimText.setTextColor(_color);

						} catch ( Exception e ) {

							// Ошибка установки цвета

						}

					} catch ( Exception e ) {

						// Не распознали цвет

					}

				}
			}

			// Hidden first so that reused rows outside result mode do not keep an earlier row's
			// document values.
			holder.documentCommentText.setVisibility(View.GONE);
			holder.documentQuantText.setVisibility(View.GONE);

			if (callingActivity != null) {

				documentQuant = goodsCursor.getDouble("docQuantity");
				String documentComment = goodsCursor.getString("docComment", "");

				// По умолчанию не показываем
				holder.documentQuantText.setText("");
				holder.documentCommentText.setText("");

				// Показать только в случае
				if (documentQuant > 0) {

					holder.documentQuantText.setText(FileUtils.formatDecimal(documentQuant, 3));
					holder.documentQuantText.setVisibility(View.VISIBLE);
					holder.documentCommentText.setVisibility( TextUtils.isEmpty(documentComment) ? View.GONE : View.VISIBLE );
					holder.documentCommentText.setText(documentComment);

				} else {
					holder.documentQuantText.setVisibility(View.GONE);
				}

			}

			holder.inPackText.setText(inPack);
			holder.unitText.setText(unit);

			// Количество в упаковке показываем, только если оно задано
			{
				// Shown only for a positive number: "6" shows, while "0" or "" hides both the
				// label and the value.
				final int visibility = (!TextUtils.isEmpty(inPack) && !(Double.valueOf(inPack) <= 0)) ? View.VISIBLE : View.GONE;
				holder.labelInPackText.setVisibility(visibility);
				holder.inPackText.setVisibility(visibility);
			}

			holder.naimText.setText(goodsCursor.getString("naim", ""));
			holder.barcodeText.setText(goodsCursor.getString("barcode", ""));
			holder.priceText.setText(FileUtils.formatDecimal(price, 2));

			holder.labelPriceAssortText.setVisibility( (supplierCode == null) ? View.GONE : View.VISIBLE );
			holder.priceAssortText.setVisibility( (supplierCode == null) ? View.GONE : View.VISIBLE );
			if (supplierCode != null) {
				holder.priceAssortText.setText(FileUtils.formatDecimal(priceAssort, 2));
			}

			holder.labelQuantAssortText.setVisibility( (supplierCode == null) ? View.GONE : View.VISIBLE );
			holder.quantAssortText.setVisibility( (supplierCode == null) ? View.GONE : View.VISIBLE );
			if (supplierCode != null) {
				holder.quantAssortText.setText(FileUtils.formatDecimal(quantAssort, 3));
			}

			holder.quantText.setText(FileUtils.formatDecimal(quant, 3));
			holder.reserveText.setText(FileUtils.formatDecimal(reserve, 3));

			//----------------------------------------------------------------- Доп. поля

			// Непустые поля fld2..fld5 выводим построчно
			StringBuffer spec = new StringBuffer();
			// For example, fld2 "A", fld3 "" and fld4 "B" give "A<br>B", rendered as two lines
			// through fromHtml.
			for (int i = 2; i <= 5; i++) {

				String entry = goodsCursor.getString(String.format("fld%d", i), "");
				if (!entry.isEmpty()) {
					if (spec.length() != 0) spec.append("<br>");
					if (!entry.isEmpty()) {
						spec.append(entry);
					}
				}

			}

			int visibility;
			if (spec.length() != 0) {

				holder.fieldsText.setText(DialogUtils.fromHtml(spec.toString()));
				visibility = View.VISIBLE;

			} else {

				visibility = View.GONE;

			}

			holder.fieldsText.setVisibility(visibility);

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {

			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.row_goods_item, parent, false);
			// A RowHolder is created once per inflated view, and bindView reuses it through the
			// tag.
			view.setTag(new RowHolder(view));

			return view;

		}

		private class RowHolder {

			TextView naimText;
			/**
			 * The layout's own text colors, captured once so bindView can restore them before
			 * applying a row color.
			 */
			ColorStateList naimColors;
			TextView documentQuantText;
			TextView documentCommentText;
			TextView labelInPackText;
			TextView inPackText;
			TextView unitText;
			TextView labelPriceAssortText;
			TextView priceAssortText;
			TextView labelQuantAssortText;
			TextView quantAssortText;
			TextView quantText;
			TextView reserveText;
			TextView barcodeText;
			TextView priceText;
			TextView fieldsText;

			public RowHolder(View root) {
				naimText = (TextView)root.findViewById(R.id.naim);
				naimColors = naimText.getTextColors();
				documentQuantText = (TextView)root.findViewById(R.id.documentQuant);
				documentCommentText = (TextView)root.findViewById(R.id.documentComment);
				labelInPackText = (TextView)root.findViewById(R.id.labelInPack);
				inPackText = (TextView)root.findViewById(R.id.InPack);
				unitText = (TextView)root.findViewById(R.id.unit);
				labelPriceAssortText = (TextView)root.findViewById(R.id.labelPriceAssort);
				priceAssortText = (TextView)root.findViewById(R.id.priceAssort);
				labelQuantAssortText = (TextView)root.findViewById(R.id.labelQuantAssort);
				quantAssortText = (TextView)root.findViewById(R.id.quantAssort);
				quantText = (TextView)root.findViewById(R.id.quant);
				reserveText = (TextView)root.findViewById(R.id.reserve);
				barcodeText = (TextView)root.findViewById(R.id.barcode);
				priceText = (TextView)root.findViewById(R.id.price);
				fieldsText = (TextView)root.findViewById(R.id.fields);
			}

		} // class RowHolder

	}

	/**
	 * One good's result for the caller: quantity and comment from the goods row, with the
	 * assortment price stored in balance.
	 */
	public static class Item
		implements Parcelable {

		double quantity;
		double balance;
		String comment;

		public Item(double quantity, double balance, String comment) {
			this.quantity = quantity;
			this.comment = comment;
			this.balance = balance;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			// All three fields travel as strings in the order the parcel constructor reads them
			// back; quantity 2.5 is written as "2.5" and parsed again with Double.valueOf.
			out.writeStringArray( new String []{ String.valueOf( quantity ), String.valueOf( balance ), comment } );
		}

		public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
			@Override
			public Item createFromParcel(Parcel parcel) {
				return new Item( parcel );
			}

			@Override
			public Item[] newArray(int size) {
				return new Item[size];
			}
		};

		public Item(Parcel parcel) {
			// readStringArray fills an array of the written length, so the size must stay 3 to
			// match writeToParcel.
			String [] data = new String[3];
			parcel.readStringArray( data );
			quantity = Double.valueOf( data[0] );
			balance = Double.valueOf( data[1] );
			comment = data[2];
		}

		@Override
		public String toString() {
			return "";
		}

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		super.onItemClick(parent, view, position, id);
		// Outside result mode, a click opens the detail screen for the row's barcode. The supplier
		// passed is null there, since supplierCode is only set in result mode.
		if (callingActivity == null) {
			Intent intent = new Intent(this, ActivityGoodsExtra.class);
			intent.putExtra("barcode", ((SQLiteCursor) getListView().getAdapter().getItem(position)).getString("barcode", ""));
			intent.putExtra("supplier", supplierCode);
			startActivity(intent);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case R.id.action_done:

				// The done action returns every marked row, or keeps the screen open with an alert
				// when there are none.
				final Map<String, ActivityGoods.Item> items = getMarkedItems();
				if (items.isEmpty()) {

					AlertDialogs.showAlert(this, "Нет отмеченных позиций!");

				} else {

					final Intent data = new Intent();
					// The HashMap goes into the intent as a Serializable extra.
					data.putExtra( "items", (HashMap<String, Item>)items );
					// A caller that picks one good (ActivityDocumentEnter) reads it as "barcode".
					data.putExtra( "barcode", items.keySet().iterator().next() );

					// Вернём отмеченные позиции
					setResult( Activity.RESULT_OK, data );

					// Закрываемся
					finish();

				}

				break;

			case R.id.action_selected_only:
				// Toggles and reloads; onPrepareOptionsMenu then shows the new state as the item's
				// check mark.
				selectedOnly = !selectedOnly;
				refreshList(null);
				break;

		}

		return super.onOptionsItemSelected(item);

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem item;

		item = menu.findItem(R.id.action_selected_only);

		if (item != null) {
			item.setCheckable(true);
			item.setChecked(selectedOnly);
		}

		return super.onPrepareOptionsMenu(menu);

	}

}
