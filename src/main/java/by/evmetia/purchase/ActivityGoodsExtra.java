/*
 * Shows one item's details as HTML in a WebView, chosen by the barcode passed in the launch
 * extras. When a supplier code is also passed, it first looks up that supplier's price in the
 * assort table. It then reads the goods row for the barcode and builds the HTML from the photo,
 * name, unit, prices, stock, reserve, the fld2 to fld5 text fields and any value entered for this
 * barcode in the current order lines. If no goods row exists, nothing is loaded and the WebView
 * stays blank.
 */
package by.evmetia.purchase;

import android.content.ContentValues;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.File;
import java.util.Locale;

/**
 * Информация о товаре
 */
public class ActivityGoodsExtra extends ActivityBase {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The content view is set before the base onCreate runs, so the base class starts with
		// this layout already in place; keep this order.
		setContentView(R.layout.activity_goods_extra);
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Информация о товаре");
		ImageView image=(ImageView) findViewById(R.id.image);
		WebView webView=(WebView) findViewById(R.id.webView);
		// A transparent background lets the activity background show behind the loaded HTML.
		webView.setBackgroundColor(Color.TRANSPARENT);
		// Параметры запуска
		Bundle extras=getIntent().getExtras();
		// Without extras there is no barcode, so the screen keeps an empty WebView.
		if (extras == null)
			return;
		String barcode = extras.getString("barcode");
        String supplier = extras.getString("supplier");// код поставщика
		// Accumulates the HTML; it stays empty when no goods row is found, and then nothing is
		// loaded at the end.
		String s="";
		// Stays null when no supplier is given or no assort row matches, and the supplier-price
		// line is then left out; an unparsable stored price becomes 0.0 instead.
		Double price=null;// цена
        String value=null;
		if (!TextUtils.isEmpty(supplier)) {
            // берем цену поставщика
            ContentValues cv=PurchaseDatabase.getInstance().rowToValues("assort", new String[]{"price"},
                    "barcode=? and post==?",
                    new String[]{barcode, supplier});
            if (cv != null) {
                price = FileUtils.parseDoubleOrDefault(cv.getAsString("price"), 0.0D);
            }
        }
        // A null column list asks for the whole goods row, since many of its fields are read
        // below.
        ContentValues cv = PurchaseDatabase.getInstance().rowToValues("goods", null,
                "barcode=?", new String[]{barcode});
		if (cv != null) {
		    // Фото
			value = cv.getAsString("image");
			// The image view is hidden when a file name is stored but the file is missing; an
			// empty name leaves the view as the layout defines it.
			if (!TextUtils.isEmpty(value)) {
				// The stored name is appended directly to imagesDir, so that string must end with
				// a path separator for the path to resolve.
				String file = AppEnvironment.getInstance().imagesDir + value;
				if (!(new File(file)).exists())
					image.setVisibility(View.GONE);
				else {
					image.setImageURI(Uri.parse(file));
					image.invalidate();
				}
			}
			// Наименование
            String naim = cv.getAsString("naim");
            // ЕИ
            String unit = cv.getAsString("unit");
			// РРЦ
			double goodsPrice = FileUtils.parseDoubleOrDefault(cv.getAsString("price"), 0.0D);
			// Остаток
            double goodsQuant = FileUtils.parseDoubleOrDefault(cv.getAsString("quant"), 0.0D);
            // Резерв
            double goodsReserve = FileUtils.parseDoubleOrDefault(cv.getAsString("reserve"), 0.0D);
			// Every fragment uses the same navy colour resource and size arguments; the name and
			// unit get an empty label, the other values a short label.
			s += AppEnvironment.getInstance().buildStyledText("", naim.trim(), getString(R.string.colorNavy), "big", true, null);
			s += "<br>";
            // Штрихкод
			s += AppEnvironment.getInstance().buildStyledText("ШК:", barcode, getString(R.string.colorNavy), "big", true, null);
			if (!TextUtils.isEmpty(unit))
			    s += AppEnvironment.getInstance().buildStyledText("", unit, getString(R.string.colorNavy), "big", true, null);
			s += "<br>";
            // РРЦ
            s += AppEnvironment.getInstance().buildStyledText("ЦенаР:", String.format(Locale.ROOT, "%.2f", goodsPrice), getString(R.string.colorNavy), "big", true, null);
            // Цена
            if (price != null)
                s += AppEnvironment.getInstance().buildStyledText("ЦенаП:", String.format(Locale.ROOT, "%.2f", price), getString(R.string.colorNavy), "big", true, null);
            // Остаток
            s += AppEnvironment.getInstance().buildStyledText("Ост:", FileUtils.formatDecimal(goodsQuant, 3), getString(R.string.colorNavy), "big", true, null);
            // Резерв
            s += AppEnvironment.getInstance().buildStyledText("Рез:", FileUtils.formatDecimal(goodsReserve, 3), getString(R.string.colorNavy), "big", true, null);
            // Before this break, prices are printed with two decimals under Locale.ROOT, so the
            // separator is a dot (12.5 becomes 12.50), while stock and reserve go through
            // formatDecimal with three places.
            s += "<br>";
            // POS Поля
			StringBuffer fields = new StringBuffer();
			 // Non-empty fields from fld2 to fld5 are joined with <br> only between them; for
			 // example, fld2 empty, fld3 A and fld4 B give A<br>B.
			 for (int i = 2; i <= 5; i++) {
			    value = cv.getAsString(String.format("fld%d", i));
                if (value.isEmpty())
                    continue;
                if (fields.length() != 0)
                    fields.append("<br>");
                if (!value.isEmpty())
                    fields.append(value);
			}
            if (fields.length() != 0) {
                s += fields.toString();
            }

			// Введенные значения POS полей
            if (!AppSettings.getInstanceOrNull().orderLines.isEmpty()) {
                // Adds the pos_field3 value entered for this barcode, but only when the current
                // order holds a line for it.
                if (AppSettings.getInstanceOrNull().orderLines.containsKey(barcode)) {
                    s += "<br>";
                    s += AppSettings.getInstanceOrNull().orderLines.get(barcode).getAsString("pos_field3");
                }
            }
        }
		if (!TextUtils.isEmpty(s))
			webView.loadDataWithBaseURL(null, s, "text/html", "UTF-8", null);
	}

    @Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
