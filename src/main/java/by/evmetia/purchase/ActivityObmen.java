/*
 * Data-exchange screen whose two buttons share one click handler. The import button loads data
 * either through OnlineDbLoader or through XmlExchange, chosen by the onlineEnable setting, and
 * the export button sends documents through XmlExchange.
 */
package by.evmetia.purchase;

import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.View;

/**
 * Обмен данными.
 */
public class ActivityObmen extends ActivityBase implements android.view.View.OnClickListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_obmen);
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_obmen));
		AppCompatButton buttonImportDb = (AppCompatButton) findViewById(R.id.buttonImportDb);
        AppCompatButton buttonExportDocs = (AppCompatButton) findViewById(R.id.buttonExportDocs);
		// The export button is hidden, so only import can be pressed, though both buttons get the
		// listener.
		buttonExportDocs.setVisibility(View.GONE);
        buttonImportDb.setOnClickListener(this);
        buttonExportDocs.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonImportDb:
			// The setting is read on each click, so a change applies without reopening the screen.
			if (AppSettings.getInstanceOrNull().onlineEnable) {
				OnlineDbLoader dbLoader=new OnlineDbLoader(ActivityObmen.this);
				dbLoader.downloadDatabase(true, false);
			} else {
				XmlExchange exchange = new XmlExchange(ActivityObmen.this);
				exchange.importCatalogs(false, false);
			}
			break;
		case R.id.buttonExportDocs:
			// Отправка документов
            XmlExchange xmlExchange = new XmlExchange(ActivityObmen.this);
			xmlExchange.exportDocuments(null);
			break;
		}
	}

}
