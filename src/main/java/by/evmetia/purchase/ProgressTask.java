/*
 * Base AsyncTask that shows a modal dialog while work runs and lets background code report to it.
 * Subclasses override doInBackground and call the post methods from the worker thread; each post
 * sends a Message to a Handler that updates the dialog's views. onPreExecute shows the dialog and
 * looks up the two progress bars the handler uses. onPostExecute then hides them and reveals the
 * OK button.
 */
package by.evmetia.purchase;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressTask extends AsyncTask<Void, Void, Boolean> {
  private Context context;
  private AlertDialog.Builder dialogBuilder;
  private LinearLayoutCompat contentView;
  AlertDialog dialog;
  private Handler handler;
  private ProgressBar processBar;
  private ProgressBar progressBar;
  private String log = "";

  public ProgressTask(Context context) {
    this.context = context;
    dialogBuilder = new AlertDialog.Builder(context);

    dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
      }
    });

    LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    contentView = (LinearLayoutCompat) layoutInflater.inflate(R.layout.dialog_task, null);
    dialogBuilder.setView(contentView);
    dialog = dialogBuilder.create();

    // A Handler built without a Looper binds to the constructing thread's, so the task must be
    // created on a thread with a Looper, normally the UI thread.
    this.handler = new Handler() {
      public void handleMessage(Message msg) {
        Bundle bundle = msg.getData();
        // Every message resets the progress value and sets the process bar from the "process"
        // flag, which postError and postProgress never set, so those hide it.
        progressBar.setProgress(0);
        boolean showProcess = bundle.getBoolean("process", false);
        String text = bundle.getString("message", "");
        String color = bundle.getString("color", "");
        if (showProcess)
          processBar.setVisibility(View.VISIBLE);
        else
          processBar.setVisibility(View.INVISIBLE);

        switch (msg.what) {
          // what 1 appends a line to the HTML log, separated by <br> and prefixed with a dash;
          // message text goes in unescaped, so any markup in it is rendered.
          case 1:
            progressBar.setVisibility(View.GONE);
            TextView textView = (TextView) dialog.findViewById(R.id.message);

            if (!log.isEmpty())
              log += "<br>";
            log += "-&nbsp;&nbsp;";
            if (!color.isEmpty())
              text = String.format("<font color=%s>%s</font>", color, text);
            log += text;
            textView.setText(Html.fromHtml(log));
            break;
          // what 0 replaces the whole log with this single line.
          case 0:
            progressBar.setVisibility(View.GONE);
            textView = (TextView) dialog.findViewById(R.id.message);
            if (!color.isEmpty())
              text = String.format("<font color=%s>%s</font>", color, text);

            log = "-&nbsp;&nbsp;" + text;
            textView.setText(Html.fromHtml(log));
            break;
          // what 2 shows the progress bar at the given value.
          case 2:
            progressBar.setVisibility(View.VISIBLE);

            int i = bundle.getInt("progress");
            progressBar.setProgress(i);
            break;
          default:
            break;
        }

      }
    };
  }

  protected void addLog(String msg) {
    postMessage(msg, false);
  }

  protected void postMessage(String msg, boolean process) {
    Message updMsg = handler.obtainMessage(1);
    Bundle b = new Bundle();
    b.putString("message", msg);
    b.putBoolean("process", process);
    updMsg.setData(b);
    handler.sendMessage(updMsg);
  }

  protected void postError(String msg) {
    Message updMsg = handler.obtainMessage(1);
    Bundle b = new Bundle();
    b.putString("message", msg);
    b.putString("color", "#DC143C");
    updMsg.setData(b);
    handler.sendMessage(updMsg);
  }

  @Override
  protected void onPostExecute(Boolean data) {

    processBar.setVisibility(View.INVISIBLE);
    progressBar.setVisibility(View.GONE);

    // The OK button hidden in onPreExecute is offered only here, after the work ends.
    Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    if (btn != null)
      btn.setVisibility(View.VISIBLE);
    super.onPostExecute(data);
  }

  protected void postStatus(String msg, boolean process) {
    Message updMsg = handler.obtainMessage(0);
    Bundle b = new Bundle();
    b.putString("message", msg);
    b.putBoolean("process", process);

    updMsg.setData(b);
    handler.sendMessage(updMsg);
  }

  protected void postProgress(int value) {
    Message updMsg = handler.obtainMessage(2);
    Bundle b = new Bundle();
    b.putInt("progress", value);

    updMsg.setData(b);
    handler.sendMessage(updMsg);
  }

  @Override
  protected void onPreExecute() {

    dialog.show();

    Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    if (btn != null)
      btn.setVisibility(View.INVISIBLE);

    processBar = (ProgressBar) dialog.findViewById(R.id.process);
    progressBar = (ProgressBar) dialog.findViewById(R.id.progress);

    processBar.setVisibility(View.INVISIBLE);
    progressBar.setVisibility(View.GONE);

    super.onPreExecute();
  }

  @Override
  protected Boolean doInBackground(Void... params) {
    // Subclasses must override this; running the base version throws.
    throw new AbstractMethodError();
  }
}
