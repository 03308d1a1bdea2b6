/*
 * Carries the login dialog's input fields, context and exchange into the dialog's show callback,
 * which hooks a LoginClickListener onto the positive button. Setting the click handler on the
 * button after show replaces AlertDialog's default close-on-click handling, so the dialog stays
 * open when the input is rejected.
 */
package by.evmetia.purchase;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.widget.Button;

class DialogShowListener implements DialogInterface.OnShowListener{
    final OnlineExchange exchange;
    final AppCompatEditText loginField;
    final AppCompatEditText passwordField;
    final Context context;

    DialogShowListener(OnlineExchange exchange, AppCompatEditText loginField, AppCompatEditText passwordField, Context context) {
        this.exchange = exchange;
        this.loginField = loginField;
        this.passwordField = passwordField;
        this.context = context;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        Button button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(new LoginClickListener(this, dialog));
    }
}
