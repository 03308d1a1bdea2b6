/*
 * Runs the server login as a progress task. onPreExecute locks the progress dialog and creates a
 * fresh connection. doInBackground sends the login, password and pending code, and keeps the first
 * reply field as the token. onPostExecute closes the connection and records the outcome: on
 * success the user id and token go into AppSettings, on failure the stored token is cleared. In
 * both cases a MainActivity context gets its cloud icon set from whether a token is now held.
 */
package by.evmetia.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

class AuthTask extends ProgressTask {
    final OnlineExchange exchange;
    private OnlineExchange.Connection connection;
    /**
     * The token stays empty until a successful reply fills it in doInBackground.
     */
    private String login ="", password="", token ="";

    public AuthTask(OnlineExchange exchange, Context context, String uid, String pwd){
        super(context);
        this.exchange = exchange;
        login=uid;
        password=pwd;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        connection.disconnect();
        dialog.setCancelable(true);
        if(!result){
            // Clearing the token makes later requests carry an empty token, and it switches the
            // icon below to the offline image.
            AppSettings.getInstanceOrNull().onlineToken="";
            postError(connection.error);
        }
        else{
            addLog(exchange.context.getResources().getString(R.string.message_success));//удачная авторизация
            AppSettings.getInstanceOrNull().onlineUid=login;
            AppSettings.getInstanceOrNull().onlineToken= token;
            SharedPreferences.Editor pref;
            Context context= exchange.context;
            pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();//настройки приложения
            // Only the user id is written to the default preferences; the token is kept only in
            // AppSettings.
            pref.putString(exchange.context.getApplicationContext().getResources().getString(R.string.pref_ONLINE_UID), AppSettings.getInstanceOrNull().onlineUid );
            pref.commit();
            dialog.cancel();
            Toast toast=Toast.makeText(exchange.context,"Авторизация прошла успешно!", Toast.LENGTH_SHORT);
            toast.show();//сообщение об успешной операции
        }
        // The context is cast to Activity before the instanceof check, so exchange.context must be
        // an Activity or this line throws ClassCastException.
        Activity activity= (Activity) exchange.context;
        if (activity instanceof MainActivity)
            ((MainActivity)activity).onlineIcon.setImageResource(AppSettings.getInstanceOrNull().onlineToken.isEmpty()?R.drawable.ic_action_cloud_off:R.drawable.ic_action_cloud_done);
        super.onPostExecute(result);
    }
    @Override
    protected Boolean doInBackground(Void... arg0) {
        try{
            if(!connection.connect()) return false;
            OnlineExchange.Packet p=exchange.new Packet();
            // With command 4, send does not put the stored token in front of these fields.
            p.command=4;
            p.fields.add(login);
            p.fields.add(password);
            p.fields.add(AppSettings.getInstanceOrNull().pendingCode);
            p.timeout=10000;
            if(!connection.send(p))
            {
                connection.disconnect();
                return false;
            }
            // receive has replaced the packet's fields with the reply's, so index 0 is the first
            // reply field and not the login.
            token = p.fields.get(0);
            connection.disconnect();
        }
        catch (Exception e){
            connection.error=e.toString();
            return false;
        }
        return true;
    }

    @Override
    protected void onPreExecute() {
        dialog.setTitle(exchange.context.getResources().getString(R.string.authorization));
        postStatus("Авторизация клиента на сервере", true);
        dialog.setCancelable(false);//если запрашивается авторизация, то процесс надо дождаться завершения в любом случае
        connection=exchange.new Connection();
        super.onPreExecute();
    }
}
