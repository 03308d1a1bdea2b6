/*
 * Stand-in for the office server that OnlineExchange talks to, written from the app's callers:
 * packets "STX, sequence, command, fields joined by ESC, ETX" in cp1251, answered with the same
 * sequence and command, a result code (0 for success, else the error text follows) and the
 * fields. Every command but 4 carries the token as its first field; an unknown token gets 106.
 * Its data: a SQLite database with the app's catalog tables (a copy of the app's own database
 * serves), read through sqlite-jdbc, and a properties file of users (login=password).
 *   4  login, password, device code   -> a new token
 *   5  token, barcode, barcode, ""    -> the goods fields in the order loadProduct reads them
 *   6  token, document header and lines (the body) -> stored in received_dok and received_pos
 *   8  token                          -> the length of base.zip (holding tsd.db), then its bytes
 * Run: java -cp <class path> office.OfficeServer <port> <tsd.db> <users.properties>
 */
package office;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class OfficeServer implements Closeable {
    private static final char STX = 2, ETX = 3, ESC = 27, LINE = 13;
    static final char REFUSED = 100, NOT_FOUND = 104, BAD_REQUEST = 105, TOKEN_EXPIRED = 106;
    private static final String PRODUCT = "barcode, naim, price, quant, fld1, fld2, fld3, fld4, fld5, weight, main_barcode, color, ticket_data, flags";

    private final ServerSocket socket;
    private final File database;
    private final Connection db;
    private final Properties users = new Properties();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    /** A request refused with a result code and its text. */
    private static class Refusal extends Exception {
        final char code;

        Refusal(char code, String text) {
            super(text);
            this.code = code;
        }
    }

    public OfficeServer(int port, File database, File usersFile) throws IOException, SQLException {
        try (Reader reader = new InputStreamReader(new FileInputStream(usersFile), StandardCharsets.UTF_8)) {
            users.load(reader);
        }
        this.database = database;
        db = DriverManager.getConnection("jdbc:sqlite:" + database.getPath());
        try (Statement statement = db.createStatement()) {
            statement.execute("create table if not exists received_dok (_id integer primary key, login text, dv text, num text, vop text, ana1 text, ana2 text, ana3 text, prim text, zakaz text)");
            statement.execute("create table if not exists received_pos (iddok integer, barcode text, quant real, price real, npp integer, comment text, dv text, date1 text, date2 text, field1 text, field2 text, field3 text)");
        }
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws Exception {
        OfficeServer server = new OfficeServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("Office server on 127.0.0.1:" + server.getPort());
        server.serve();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** Serves in a thread of its own until closed. */
    public OfficeServer start() {
        Thread thread = new Thread(this::serve, "office-server");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    /**
     * Each client in a thread of its own, with as many packets as it sends. The database is used
     * by one request at a time; the answers are written outside that lock.
     */
    void serve() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread thread = new Thread(() -> serve(client), "office-client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException ignored) {
                // the server was closed
            }
        }
    }

    private void serve(Socket client) {
        try (Socket ignored = client) {
            InputStream in = client.getInputStream();
            String request;
            while ((request = read(in)) != null)
                answer(request, client.getOutputStream());
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            if (packet.size() == 0 && b != STX)
                continue;
            packet.write(b);
            if (b == ETX)
                return packet.toString("cp1251");
        }
        return null;
    }

    private void answer(String request, OutputStream out) throws IOException {
        char sequence = request.charAt(1), command = request.charAt(2);
        String content = request.substring(3, request.length() - 1);
        String[] fields = content.split(String.valueOf(ESC), -1);
        byte[] attached = null;
        String reply;
        try {
            if (command == 4) {
                reply = login(fields);
            } else {
                String login = tokens.get(fields[0]);
                if (login == null)
                    throw new Refusal(TOKEN_EXPIRED, "Сеанс недействителен, авторизуйтесь заново");
                if (command == 5) {
                    reply = product(fields[1]);
                } else if (command == 6) {
                    reply = store(login, content.substring(fields[0].length() + 1));
                } else if (command == 8) {
                    attached = baseZip();
                    reply = String.valueOf(attached.length);
                } else {
                    throw new Refusal(BAD_REQUEST, "Неизвестная команда " + (int) command);
                }
            }
            reply = "\0" + reply;
        } catch (Refusal refusal) {
            reply = refusal.code + refusal.getMessage();
        } catch (SQLException | ArrayIndexOutOfBoundsException e) {
            reply = BAD_REQUEST + e.toString();
        }
        out.write(("" + STX + sequence + command + reply + ETX).getBytes("cp1251"));
        if (attached != null)
            out.write(attached);
        out.flush();
    }

    private String login(String[] fields) throws Refusal {
        String password = users.getProperty(fields[0]);
        if (password == null || !password.equals(fields[1]))
            throw new Refusal(REFUSED, "Неверный логин или пароль");
        String token = UUID.randomUUID().toString();
        tokens.put(token, fields[0]);
        return token;
    }

    private synchronized String product(String barcode) throws SQLException, Refusal {
        try (PreparedStatement query = db.prepareStatement("select " + PRODUCT + " from goods where barcode=?")) {
            query.setString(1, barcode);
            ResultSet row = query.executeQuery();
            if (!row.next())
                throw new Refusal(NOT_FOUND, "Товар " + barcode + " не найден");
            List<String> values = new ArrayList<>();
            for (int i = 1; i <= row.getMetaData().getColumnCount(); i++)
                values.add(row.getString(i) == null ? "" : row.getString(i));
            return String.join(String.valueOf(ESC), values);
        }
    }

    /** The body: the header's fields, then each line's, the lines parted by CR. */
    private synchronized String store(String login, String body) throws SQLException {
        String[] lines = body.split(String.valueOf(LINE));
        db.setAutoCommit(false);
        try (PreparedStatement header = db.prepareStatement("insert into received_dok (login, dv, num, vop, ana1, ana2, ana3, prim, zakaz) values (?,?,?,?,?,?,?,?,?)");
             PreparedStatement line = db.prepareStatement("insert into received_pos values (?,?,?,?,?,?,?,?,?,?,?,?)")) {
            header.setString(1, login);
            bind(header, 2, lines[0]);
            header.executeUpdate();
            long id = header.getGeneratedKeys().getLong(1);
            for (int i = 1; i < lines.length; i++) {
                line.setLong(1, id);
                bind(line, 2, lines[i]);
                line.executeUpdate();
            }
            db.commit();
        } finally {
            db.setAutoCommit(true);
        }
        return "";
    }

    private static void bind(PreparedStatement statement, int first, String fields) throws SQLException {
        String[] values = fields.split(String.valueOf(ESC), -1);
        for (int i = 0; i < values.length; i++)
            statement.setString(first + i, values[i]);
    }

    private synchronized byte[] baseZip() throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("tsd.db"));
            out.write(Files.readAllBytes(database.toPath()));
            out.closeEntry();
        }
        return zip.toByteArray();
    }

    @Override
    public void close() throws IOException {
        socket.close();
        try {
            db.close();
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }
}
