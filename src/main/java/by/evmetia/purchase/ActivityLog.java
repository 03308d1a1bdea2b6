/*
 * Lists this app's error lines from the device log, newest first, and opens a dialog with the full
 * entry when one is tapped. onCreate creates the list and fills it through readLogcat before the
 * adapter is attached, so the list is a snapshot taken once each time the activity is created.
 * Each kept line becomes an HTML snippet that both the row and the dialog render through
 * HtmlCompat.
 */
package by.evmetia.purchase;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import app.util.HtmlCompat;
import app.util.ResourceTexts;

/**
 * Лог приложения
 */
public class ActivityLog extends ActivityList {
	
	private LogAdapter logAdapter = null; 
	private ArrayList<String> logLines = null;
	
	/**
	 * Runs logcat with -d, so it dumps the current buffer and exits instead of streaming; if the
	 * command cannot start, the list stays empty.
	 */
	private void readLogcat() {
		Process process = null;
		 String[] runCommand = new String[] { "logcat", "-d", getPackageName() + ":E"};
		
	    try {
	    	process = Runtime.getRuntime().exec(runCommand);
	    } catch (IOException e) {
	    	return;
	    } 

	    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
	    String line;
	    try {
			while ((line = bufferedReader.readLine()) != null) {
				// A line is kept only if it contains the package fragment and has E as its
				// character at index 31; lines of 31 characters or fewer get an empty type and are
				// skipped.
				if (!line.contains("evmetia.purch"))
					continue;
				// Только ошибки пока берем.
				String type="";
				if (line.length() > 31)
					type=line.substring(31, 32);
				if (!type.equalsIgnoreCase("E"))
					continue;
				
				// Разбираем строку лога
				String entry = String.format("<font color=%s>", 
				        ResourceTexts.getShortString(getApplicationContext(), R.color.colorPrimaryDark));
				// The first 17 characters form the coloured header and the text from index 32
				// forms the red message; the length check above ensures both substrings are in
				// range.
				entry += line.substring(0, 17);
				entry += "</font>";
				entry += "<br>";
				entry += "<small><font color=red>";
				entry += line.substring(32);
				entry += "</font></small>";
				// Entries containing duplicate column or Unknown bits set are dropped; the rest
				// are inserted at index 0, so the last line read appears at the top.
				if (!entry.contains("duplicate column")
						&& !entry.contains("Unknown bits set"))
					logLines.add(0, entry); 
			}
		} catch (IOException e) {
		}
	    // Also closes the process's streams.
	    process.destroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Log");
	    logLines = new ArrayList<String>();
	    readLogcat();
		logAdapter = new LogAdapter(this, R.id.textLog, logLines);
		getListView().setAdapter(logAdapter);
	}

    @Override
	protected void onDestroy() {
	    super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		super.onItemClick(parent, view, position, id);
        // The tapped entry is shown in a plain dialog with the same HTML rendering as its row.
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityLog.this);
        builder.setMessage(HtmlCompat.toSpannedHtml(logAdapter.getItem(position)));
        builder.show();
    }

    /**
     * Keeps its own reference to the list it is given, which is logLines, and reads rows from it
     * directly.
     */
    private class LogAdapter extends ArrayAdapter<String> {
        private List<String> items = null;

        public LogAdapter(Context context, int textViewResourceId,
                          List<String> objects) {
            super(context, textViewResourceId, objects);
            items = objects;
        }

        @Override
        public String getItem(int position) {
            if (items != null)
                return items.get(position);
            else
                return null;
        }

        @Override
        public int getCount() {
            if (items != null)
                return items.size();
            return 0;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // A recycled row view is reused, and a new log_item is inflated only when none is
            // supplied.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.log_item, null);
            }

            String entry = items.get(position);

            if (entry != null) {
                TextView item = (TextView) v.findViewById(R.id.textLog);
                item.setText(HtmlCompat.toSpannedHtml(entry));
            }
            return v;
        }
    }

}
