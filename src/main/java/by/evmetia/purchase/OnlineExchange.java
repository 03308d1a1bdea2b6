/*
 * Talks to a server over a plain socket using framed cp1251 text. Connection.send builds a frame
 * from a Packet and then blocks in receive until the reply with the same sequence and command
 * arrives. receive then overwrites the packet's fields with the reply fields. Each background task
 * (product query, document upload, and AuthTask for login) creates its own Connection in
 * onPreExecute, connects and sends in doInBackground, and disconnects in onPostExecute. Every
 * request except command 4 carries the token held in AppSettings as its first field. Failures
 * travel as text in Connection.error.
 */
package by.evmetia.purchase;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.BaseAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.sqlite.database.sqlite.SQLiteCursor;
import org.sqlite.database.sqlite.SQLiteException;

public class OnlineExchange {
     /**
      * Used for resources and dialogs, and passed to the tasks, whose result handlers cast it to
      * the activity they update.
      */
     Context context;
    /**
     * Holds the failure text of the last requestLong call and is reset to empty at the start of
     * each call.
     */
    public String status="";

    public OnlineExchange(Context context) {
        this.context=context;
    }

    public Connection newConnection(){return new Connection();}
    /**
     * Connects, sends a command 8 packet with a ten-minute reply timeout, and parses the first
     * reply field as a Long into result[0], so result needs at least one slot. On success the
     * connection is left open for the caller to close. A first field that is not a number throws
     * NumberFormatException out of this method.
     */
    public boolean requestLong(Connection connection, Object[] result){
        status="";
        if(!connection.connect()){status=connection.error;return false;}
        Packet packet=new Packet();
        packet.command=8;
        packet.timeout=600000;
        if(!connection.send(packet)){
            status=connection.error;
            connection.disconnect();
            return false;
        }
        result[0]=Long.valueOf(packet.fields.get(0));
        return true;
    }
    /**
     * One request and, after send, its reply: command, fields and body go out, and receive
     * replaces fields and resultCode with the matching reply's values.
     */
    class Packet{
        char command;
        int timeout;//миллисекунды
        List<String> fields;
        /**
         * Optional text sent after the fields, behind one more char 27 separator.
         */
        StringBuilder body;
        char resultCode;
        public Packet(){
            reset();
        }
        void reset() {
            // Default reply timeout of 5000 ms, which callers raise for slow commands.
            this.timeout=5000;
            this.command='\0';
            this.resultCode='\0';
            this.fields=new ArrayList<>();
            this.body=new StringBuilder();
        }
    }
    /**
     * Holds at most one socket at a time and numbers its requests with sequence. error holds the
     * text of the last failure, and errorCode holds the last nonzero result code from the server.
     */
    public class Connection{
        private Socket socket=null;
        /**
         * Raised before each send, so the first request on a new connection carries 4. It cycles
         * within 4..255, so it never equals 2 or 3, the values that open and close a frame.
         */
        private char sequence=3;
        String error="";
        private InputStream input=null;
        /**
         * Also clears error, so a caller sees only the failure of the current step.
         */
        boolean isConnected(){
            error="";
            if ((this.socket==null)||(this.socket.isClosed())){error="ERR_IO";return false;}
            return true;
        }
        public void disconnect(){
            if ((socket!=null)&&(!socket.isClosed())) //если соединение установлено
                try {
                    socket.close();//закрыть
                }catch (IOException e){
                    Log.e("OnlineApp","Невозможно закрыть сокет: "+e.toString());
                }finally {
                    socket=null;//обнулить
                }
            // Also covers the case where no socket was open, leaving socket null either way.
            socket=null;
        }
        public boolean connect(){
            // Closing any earlier socket first lets connect be called again on the same object.
            disconnect();
            String host="";
            int port;
            try{
                // A null AppSettings instance throws NullPointerException here, and the last catch
                // turns it into a false result with the exception text in error.
                host=AppSettings.getInstanceOrNull().onlineServer;
                port = AppSettings.getInstanceOrNull().onlinePort;
                InetAddress addr = InetAddress.getByName(host);
                this.socket=new Socket();
                // Waits at most 10 seconds for the TCP connection to open.
                this.socket.connect(new InetSocketAddress(addr, port),10000);
                return true;
            }catch (UnknownHostException e){
                error = e.toString();
                e.printStackTrace();
            } catch (IOException e) {
                error = e.toString();
                e.printStackTrace();
            }catch (Exception e){
                error = e.toString();
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            disconnect();
        }

        /**
         * Reads the reply one byte at a time until a complete frame for the current sequence and
         * command arrives. Through the socket timeout, each read waits at most p.timeout ms. A
         * read that times out throws, so the method returns false with the exception text.
         */
        boolean receive(Packet p) {
            if(!isConnected()) return false;
            error="";
            try {
                input = socket.getInputStream();
                socket.setSoTimeout(p.timeout);
            } catch (IOException e) {
                error = e.toString();
                return false;
            }
            byte b[] = new byte[1];
            ByteArrayOutputStream reqin = new ByteArrayOutputStream();
            // The stopwatch is reset on every byte received, so it measures the time since the
            // last byte, not the length of the whole reply.
            Stopwatch sw=new Stopwatch();
            sw.start();
            while (true) {
                int count;
                try {
                    count = input.read(b, 0, 1);
                } catch (IOException e){
                    error=e.toString();
                    return false;
                }
                long elapsed=sw.getElapsedMillis();
                if(count<1&&elapsed>p.timeout)
                {
                    error = "Нет ответа от сервера";
                    return false;
                }
                // End of stream: there is no byte to keep, and the stopwatch runs on to the timeout above.
                if(count<1) continue;
                sw.reset();
                //байты до начала пакета пропускаются
                if ((b[0] != 2) && (reqin.size() == 0)) continue;
                reqin.write(b[0]);
                // A byte 3 ends the frame only once at least 5 bytes are held (start, sequence,
                // command, result code, end); a shorter run keeps reading. A byte 3 anywhere after
                // that also ends the frame, so a payload cannot carry that value.
                if ((reqin.size() >= 5) && (b[0] == 3)) {
                    if (((char) reqin.toByteArray()[0] != 2) && ((char) reqin.toByteArray()[reqin.size() - 1] != 3)) continue;
                    String result;
                    try {
                        result = new String(reqin.toByteArray(), 0, reqin.size(), "cp1251");
                    }catch (UnsupportedEncodingException e){
                        error=e.toString();
                        return false;
                    }
                    //результат соответствует запросу
                    char seq = result.charAt(1), cmd = result.charAt(2);
                    // The frame holds the sequence at index 1, the command at 2 and the result
                    // code at 3, followed by the payload up to the closing byte. For example,
                    // bytes 2, 4, 5, 0, "12", 27, "Tea", 3 answer request 4 with command 5 and
                    // yield the fields ["12", "Tea"].
                    if ((seq == sequence) && (cmd==p.command)) {
                        p.fields.clear();
                        p.resultCode=result.charAt(3);
                        errorCode=0;
                        // A nonzero result code is stored in errorCode, and the payload text
                        // becomes the error message; the packet's fields stay cleared.
                        if (p.resultCode!=0) {
                            errorCode=p.resultCode;
                            error = result.substring(4,result.length() - 1);
                            return false;
                        }
                        // Splitting with limit -1 keeps trailing empty fields, so the payload "A",
                        // 27, 27 gives ["A", "", ""]. Arrays.asList gives a fixed-size list, and
                        // send inserts into fields, so the packet needs reset() before it is sent
                        // again.
                        p.fields= Arrays.asList(result.substring(4,result.length()-1).split(String.valueOf((char)27),-1));
                        return true;
                    }
                    // a packet for another request is dropped
                    reqin.reset();
                }
            }
        }

        /**
         * Zero after a successful reply; the product query checks it for 106 to clear the stored
         * token.
         */
        private int errorCode=0;

        public Socket getSocket() {
            return socket;
        }

        /**
         * Builds the frame from start byte 2, the sequence, the command, the fields joined by char
         * 27, an optional 27 plus the body, and end byte 3. It encodes the frame in cp1251, writes
         * and flushes it, then waits in receive for the reply on the same packet.
         */
        boolean send(Packet p){
            if(!isConnected()) return false;
            error="";
            StringBuilder sb=new StringBuilder();
            sb.append((char)2);
            // At 255 the counter drops back to 3, so the increment below gives 4 again.
            if(sequence==255) sequence=3;
            sequence++;
            sb.append(sequence);
            sb.append(p.command);
            // This insert changes p.fields itself. The product query's fields [code, code, ""]
            // become [token, code, code, ""], and the joined text ends in a separator for the
            // empty last field.
            if(p.command!=4)
                p.fields.add(0,AppSettings.getInstanceOrNull().onlineToken);
            sb.append(TextUtils.join(String.valueOf((char)27),p.fields));
            if (p.body.length()>0){
                sb.append((char)27);
                sb.append(p.body);
            }
            sb.append((char)3);
            byte[] stringbuf;
            try {
                stringbuf = sb.toString().getBytes("cp1251");
                socket.getOutputStream().write(stringbuf);
                socket.getOutputStream().flush();
            } catch (IOException e) {
                error = e.toString();
                return false;
            }
            return receive(p);
        }
    }

    /**
     * Asks the server for one item by its barcode in a background progress task. On success it
     * saves the returned goods to the local database and looks the item up again with the barcode
     * the server sent back.
     */
    void loadProduct(PurchaseRecord item){
        // The task's context must be an ActivityDocumentEnter, because onPostExecute casts to it
        // to show the outcome.
        class ItemQueryTask extends ProgressTask {
            private PurchaseRecord query=null;
            private Connection connection;
            private OrderData product=null;
            Context c;
            public ItemQueryTask(Context context,PurchaseRecord item){
                super (context);
                query =item;
                c=context;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                connection.disconnect();
                ActivityDocumentEnter activity = ((ActivityDocumentEnter) c);
                if(dialog.isShowing())dialog.dismiss();
                if(!result) {
                    // A failure with no error text is shown as the item not being found.
                    activity.showLine(null, connection.error.isEmpty() ? "Товар не найден!" : connection.error);
                    // Result code 106 clears the stored token, so later requests carry an empty
                    // token.
                    if(connection.errorCode==106) AppSettings.getInstanceOrNull().onlineToken="";
                }
                else{//если обработка результатов запроса из сети успешна
                    Object[] res={new String()};
                    // saveGoods reports its failure text through res[0].
                    if(!PurchaseDatabase.getInstance().saveGoods(product,res)){//сохранить таблицы
                        activity.showLine(null,(String)res[0]);
                    }
                    else {//если все успешно сохранилось
                        // A new record built from the query takes the server's barcode and drives
                        // the local lookup.
                        PurchaseRecord query1=new PurchaseRecord(query);
                        query1.barcode=product.record.barcode;//скорректированное наименование для кода
                        PurchaseDatabase.getInstance().lookupItem(c,query1);
                    }
                }
                super.onPostExecute(result);
            }

            @Override
            protected Boolean doInBackground(Void... arg0) {
                try{
                    if(!connection.connect()) return false;
                    Packet p=new Packet();
                    // Command 5 carries the barcode twice and an empty third field.
                    p.command=5;
                    p.fields.add(query.barcode);
                    p.fields.add(query.barcode);
                    p.fields.add("");
                    if(!connection.send(p))
                    {
                        connection.disconnect();
                        return false;
                    }
                    // The reply must hold at least 9 fields: code, name, price, quantity and five
                    // extra fields. Fewer fields throw IndexOutOfBoundsException, and a
                    // non-numeric price or quantity throws NumberFormatException; the catch below
                    // turns both into a failure.
                    product= new OrderData();
                    product.record.barcode=p.fields.get(0);
                    product.name=p.fields.get(1);
                    product.price=Double.valueOf(p.fields.get(2));
                    product.quantity=Double.valueOf(p.fields.get(3));
                    product.fields[1]=p.fields.get(4);
                    product.fields[2]=p.fields.get(5);
                    product.fields[3]=p.fields.get(6);
                    product.fields[4]=p.fields.get(7);
                    product.fields[5]=p.fields.get(8);
                    // Fields 10 to 14 are read only when present, so shorter replies still load.
                    if(p.fields.size()>=10) product.weight=p.fields.get(9);
                    if(p.fields.size()>=11) product.mainBarcode=p.fields.get(10);
                    if(p.fields.size()>=12) product.color=p.fields.get(11);
                    if(p.fields.size()>=13) product.ticketData=p.fields.get(12);
                    if(p.fields.size()>=14) product.flagsValue=Integer.valueOf(p.fields.get(13));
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
                dialog.setTitle("On-line запрос товара");
                postStatus("Идет запрос товара", true);
                dialog.setCancelable(false);
                // doInBackground and onPostExecute both use this connection, so it is created here
                // before either of them runs.
                connection=new Connection();
                super.onPreExecute();
            }
        }
        new ItemQueryTask(context,item).execute();
    }

    /**
     * Shows the login dialog with the saved user id filled in, and moves focus to the password
     * when an id is already known. The positive button gets no listener here; DialogShowListener
     * attaches the real one once the dialog is shown.
     */
    void showLoginDialog(){
        View view = LayoutInflater.from(context).inflate(R.layout.layout_online_authorization, null, false);
        AppCompatEditText loginField=(AppCompatEditText)view.findViewById(R.id.uid);
        loginField.setText(AppSettings.getInstanceOrNull().onlineUid);
        AppCompatEditText passwordField=(AppCompatEditText)view.findViewById(R.id.pwd);
        if(!AppSettings.getInstanceOrNull().onlineUid.isEmpty())passwordField.requestFocus();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.authorization));
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, null);
        final AlertDialog dialog=builder.create();
        // Asks for the soft keyboard to open together with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.setOnShowListener(new DialogShowListener(this,loginField,passwordField, context));
        dialog.show();
    }

    /**
     * Sends one local document and its lines to the server with command 6 and a 30-second reply
     * timeout, and marks the document processed once the server accepts it.
     */
    void uploadDocument(Long documentId){
        class DocumentUploadTask extends ProgressTask {
            private Connection connection;
            private String error="";
            private Long documentId;
            Context c;
            public DocumentUploadTask(Context context,Long document){
                super (context);
                c=context;
                documentId=document;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                connection.disconnect();
                dialog.setCancelable(true);
                if(!result) postError(error);
                else try {
                    // A database error while marking the document is reported the same way as a
                    // network failure.
                    PurchaseDatabase.getInstance().setDocProcessed(documentId, true);
                    addLog("Успешно");//удачная выгрузка
                    // The context must be an ActivityDocuments; the list is reloaded so that the
                    // processed flag appears.
                    ActivityDocuments activity=(ActivityDocuments)c;
                    if(activity!=null) {
                        activity.refreshDocuments(null);
                        ((BaseAdapter) activity.getDocumentList().getAdapter()).notifyDataSetChanged();
                    }
                } catch (SQLiteException e) {
                    postError(e.toString());
                }
                super.onPostExecute(result);
            }

            @Override
            protected Boolean doInBackground(Void... arg0) {
                // The header row's 8 columns are written one after another with byte 27 between
                // them and none after the last.
                String sql="select dv,num,vop,ana1,ana2,ana3,prim,zakaz from dok where _id="+String.format("%d",documentId);
                SQLiteCursor cursor= PurchaseDatabase.getInstance().getDatabase().rawQuery(sql,null);
                ByteArrayOutputStream reqin = new ByteArrayOutputStream();
                cursor.moveToFirst();
                try {
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        reqin.write(cursor.getString(i, "").getBytes());
                        if (i < cursor.getColumnCount() - 1) reqin.write(27);//разделитель полей строки
                    }
                }catch (IOException e){
                    cursor.close();
                    error=e.toString();
                    return false;
                }
                cursor.close();
                sql="select barcode,quant,price,npp,comment,dv,date1,date2,field1,field2,field3 from pos where iddok="+String.format("%d",documentId);
                cursor= PurchaseDatabase.getInstance().getDatabase().rawQuery(sql,null);
                // Each line row is preceded by byte 13, and its 11 columns are joined by 27. With
                // two lines the body reads header, 13, line1, 13, line2, with no trailing 13.
                if(cursor.moveToFirst()){
                    reqin.write(13);
                    do try {
                        for(int i=0;i<cursor.getColumnCount();i++){
                            reqin.write(cursor.getString(i, "").getBytes());
                            if(i<cursor.getColumnCount()-1) reqin.write(27);//разделитель полей строки
                        }
                        if(!cursor.isLast()) reqin.write(13);//разделитель строк таблицы
                    }catch (IOException e){
                        cursor.close();
                        error=e.toString();
                        return false;
                    }while (cursor.moveToNext());
                }
                cursor.close();
                try{
                    if(!connection.connect()) {
                        error=connection.error;
                        return false;
                    }
                    //сформировать данные для отправки
                    Packet p=new Packet();
                    p.command=6;
                    // StringBuilder.append calls the stream's toString, which turns the bytes back
                    // into text with the platform default charset; send then encodes the whole
                    // frame in cp1251.
                    p.body.append(reqin);
                    p.timeout=30000;
                    if(!connection.send(p))
                    {
                        error=connection.error;
                        connection.disconnect();
                        return false;
                    }
                }
                catch (Exception e){
                    error=e.toString();
                    return false;
                }
                return true;
            }

            @Override
            protected void onPreExecute() {
                dialog.setTitle("On-line выгрузка документа");
                postStatus("Идет выгрузка документа", true);
                dialog.setCancelable(false);
                connection=new Connection();
                super.onPreExecute();
            }
        }
        new DocumentUploadTask(context,documentId).execute();
    }
}
