/*
 * Stand-in for the MyBridge relay server, the company's TCP relay between the app and the ERP's
 * MySQL database; written from the app's side of the protocol (etc.MyBridge). Each connection gets
 * a random key suffix as a plain line; the key is MyBridge's KEY_PREFIX followed by it, and every
 * later line, both ways, is encrypted with etc.Crypto. Commands:
 *   C host,port,db,user,password  opens the JDBC connection (answers OK or the error)
 *   E<digits>                     answers the digits
 *   Q <sql>                       one JSON object a row (each non-null column under its label, its
 *                                 text in ISO-8859-1 and Base64), then EOQ; ERROR when it fails
 *   U <sql>                       runs the statement (answers OK or the error)
 *   D                             closes
 * Run: java relay.MyBridgeRelay [port], default 4407 (see README).
 */
package relay;

import com.calrotec.sysgestmobil.etc.Crypto;
import com.calrotec.sysgestmobil.etc.MyBridge;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Base64;

public class MyBridgeRelay {

    public static void main(String[] args) throws Exception {
        serve(new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 4407));
    }

    /** Serves connection after connection, each on its own thread, until the socket is closed. */
    public static void serve(ServerSocket server) {
        try {
            while (true) {
                final Socket socket = server.accept();
                new Thread(new Runnable() {
                    public void run() {
                        session(socket);
                    }
                }).start();
            }
        } catch (Exception e) {
            // closed
        }
    }

    private static void session(Socket socket) {
        Crypto crypto = new Crypto();
        Connection db = null;
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
            String suffix = String.format("%08d", new SecureRandom().nextInt(100000000));
            out.println(suffix);
            Field prefix = MyBridge.class.getDeclaredField("KEY_PREFIX");
            prefix.setAccessible(true);
            String key = prefix.get(null) + suffix;
            String line;
            while ((line = in.readLine()) != null) {
                String command = crypto.decrypt(key, line);
                if (command.startsWith("C ")) {
                    String[] p = command.substring(2).split(",", 5);
                    try {
                        Class.forName("org.mariadb.jdbc.Driver");
                        db = DriverManager.getConnection("jdbc:mariadb://" + p[0] + ":" + p[1] + "/" + p[2], p[3], p[4]);
                        out.println(crypto.encrypt(key, "OK"));
                    } catch (Exception e) {
                        out.println(crypto.encrypt(key, String.valueOf(e.getMessage())));
                    }
                } else if (command.startsWith("E")) {
                    out.println(crypto.encrypt(key, command.substring(1)));
                } else if (command.startsWith("Q ")) {
                    try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery(command.substring(2))) {
                        ResultSetMetaData md = rs.getMetaData();
                        while (rs.next()) {
                            StringBuilder json = new StringBuilder("{");
                            for (int i = 1; i <= md.getColumnCount(); i++) {
                                String value = rs.getString(i);
                                if (value == null) continue;
                                if (json.length() > 1) json.append(',');
                                json.append('"').append(md.getColumnLabel(i)).append("\":\"")
                                        .append(Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.ISO_8859_1))).append('"');
                            }
                            out.println(crypto.encrypt(key, json.append('}').toString()));
                        }
                        out.println(crypto.encrypt(key, "EOQ"));
                    } catch (Exception e) {
                        out.println(crypto.encrypt(key, "ERROR"));
                    }
                } else if (command.startsWith("U ")) {
                    try (Statement st = db.createStatement()) {
                        st.executeUpdate(command.substring(2));
                        out.println(crypto.encrypt(key, "OK"));
                    } catch (Exception e) {
                        out.println(crypto.encrypt(key, String.valueOf(e.getMessage())));
                    }
                } else if (command.equals("D")) {
                    break;
                }
            }
        } catch (Exception e) {
            // connection lost
        } finally {
            try {
                if (db != null) db.close();
            } catch (Exception e) {
                // already closed
            }
        }
    }
}
