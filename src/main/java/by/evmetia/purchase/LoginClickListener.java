/*
 * Handles the login dialog's positive button. It reads both fields, shows a toast and leaves the
 * dialog open when the login or the password is empty. Otherwise it closes the dialog and starts
 * an AuthTask with the entered values.
 */
package by.evmetia.purchase;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

class LoginClickListener implements View.OnClickListener{
    final DialogShowListener listener;
    final DialogInterface dialog;

    LoginClickListener(DialogShowListener listener, DialogInterface dlg) {
        this.listener = listener;
        dialog=dlg;
    }
    @Override
    public void onClick(View v) {
        String login=listener.loginField.getText().toString();
        String password= listener.passwordField.getText().toString();
        // The login is checked first, so when both fields are empty only the missing login is
        // reported.
        if(login.isEmpty()) Toast.makeText(listener.context,listener.context.getResources().getString(R.string.message_no_login), Toast.LENGTH_SHORT).show();
        else if(password.isEmpty()) Toast.makeText(listener.context, listener.context.getResources().getString(R.string.message_no_pass), Toast.LENGTH_SHORT).show();
        else {
            dialog.cancel();
            new AuthTask(listener.exchange, listener.context, login, password).execute();
        }
    }
}
