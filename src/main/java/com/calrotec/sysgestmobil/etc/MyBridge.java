/*
 * Client for a line-based TCP bridge server that runs SQL against a MySQL database for the app.
 * connect opens a socket, remote first and then local, and reads one plain line from the server
 * that is appended to KEY_PREFIX to form the session key. It then sends the database credentials
 * encrypted with that key and expects "OK". Before each query or update, ready sends a random
 * six-digit challenge and waits for the same text to come back. query only sends the statement;
 * its rows are then pulled one at a time with next until it returns null. The static getters
 * decode each column's Base64 value from a row's JSON object.
 */
package com.calrotec.sysgestmobil.etc;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.SQLException;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MyBridge {

    /**
     * Connection priority codes; the constructor sets CONNEXIO_ACTUAL and the setter is private,
     * so in this class the priority never changes.
     */
    public static final int CONNEXIO_ACTUAL = 0;
    public static final int CONNEXIO_WIFI = 1;
    public static final int CONNEXIO_MOBIL = 2;

    /**
     * Fixed part of the session key; connect appends the first line the server sends to form KEY.
     */
    private static String KEY_PREFIX = "KEY_PREFIX_PLACEHOLDER";
    private static final boolean ENCRIPTAT = true;
    /**
     * Per-connection key, set in connect before the first encrypted send; it is null until then.
     */
    private String KEY;
    /**
     * Milliseconds, used both for the TCP connect timeout and as the socket read timeout.
     */
    private static final int SOCKET_TIMEOUT = 120000;
    /**
     * Not milliseconds directly but the number of 1 ms idle polls receive makes before giving up,
     * so at least about 130 seconds.
     */
    private static final int TIMEOUT = 130000;


    private String myBridgeHostLocal;
    private Integer myBridgePortLocal;
    private String myBridgeHostRemot;
    private Integer myBridgePortRemot;

    private String mySqlHost;
    private Integer mySqlPort;
    private String mySqlDB;
    private String mySqlUser;
    private String mySqlPassword;

    /**
     * socket, in and out are replaced by connect and nulled by disconnect; socket == null is the
     * not-connected test used by query, update and next.
     */
    private Socket socket;
    private BufferedReader in;
    private PrintWriter out;
    private int prioritatConnexio;

    Crypto crypto;


    public MyBridge(
            String myBridgeHostLocal,
            Integer myBridgePortLocal,
            String myBridgeHostRemot,
            Integer myBridgePortRemot,
            String mySqlHost,
            Integer mySqlPort,
            String mySqlDB,
            String mySqlUser,
            String mySqlPassword) {


        this.myBridgeHostLocal = myBridgeHostLocal;
        this.myBridgePortLocal = myBridgePortLocal;
        this.myBridgeHostRemot = myBridgeHostRemot;
        this.myBridgePortRemot = myBridgePortRemot;

        this.mySqlHost = mySqlHost;
        this.mySqlPort = mySqlPort;
        this.mySqlDB = mySqlDB;
        this.mySqlUser = mySqlUser;
        this.mySqlPassword = mySqlPassword;
        crypto = new Crypto();
        // The constructor only stores settings; nothing touches the network until connect is
        // called.
        setPrioritatConnexio(CONNEXIO_ACTUAL);
    }

    private boolean ready() {

        String strRnd;
        String rsp;

        // Crea un numero random de 6 digits (String) i l'envia al servidor.
        // Com que el servidor el torna encriptat sabrem si l'encriptat es correcte,
        // i per tant si el servidor esta preparat per rebre consultes
        strRnd = String.format("%06d", new Random().nextInt(1000000));
        // The "E" prefix marks the echo request.
        send("E" + strRnd, ENCRIPTAT);

        // Lines that don't match, such as rows of an earlier query not read to the end with next,
        // are read and dropped. The loop ends only on a match, end of stream, a receive timeout or
        // an exception.
        do {

            try {
                rsp = receive(ENCRIPTAT);
                if (rsp == null) {
                    Log.e("MyBridge.ready", "NOT READY");
                    return false;
                }

            } catch (Exception e) {
                if (e.getMessage() != null) {
                    Log.e("MyBridge.ready", "NOT READY");
                }
                return false;
            }

        } while (!rsp.equals(strRnd));

        Log.i("MyBridge.ready", "READY");
        return true;
    }


    /**
     * A null msg is ignored and any exception is logged, not thrown, so callers never learn that a
     * write failed.
     */
    private void send(String msg, boolean xifrat) {

        try {
            if (msg != null) {
                if (xifrat) {
                    out.println(crypto.encrypt(KEY, msg));
                } else {
                    out.println(msg);
                }
            }
        } catch (Exception e) {
            if (e.getMessage() != null)
                Log.i("MyBridge.send", e.getMessage());
        }
    }


    /**
     * Polls in.ready() with 1 ms sleeps instead of blocking on readLine. It returns null on end of
     * stream, when count falls from 130000 to 0 with nothing to read, or on IOException, because
     * msg is still null when readLine throws. If decryption fails, the raw encrypted line is
     * returned.
     */
    private String receive(boolean xifrat) throws InterruptedException {

        String msg = null;
        int count = TIMEOUT;

        while (true) {

            try {
                if (in.ready()) {
                    msg = in.readLine();
                    if (msg == null) {  // Si el servidor retorna NULL, retornem null
                        return null;
                    } else {
                        if (xifrat)
                            try {
                                msg = crypto.decrypt(KEY, msg);
                            } catch (Exception e) {
                                if (e.getMessage() != null)
                                    e.printStackTrace();
                            }
                        return msg;
                    }
                } else {
                    if (count == 0) {
                        return null;
                    } else {
                        Thread.sleep(1);   // Wait processor for other threads
                        count--;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return msg;
            }
        }
    }


    /**
     * Falls back to the local address when the remote attempt fails for any reason, including the
     * server rejecting the credentials.
     */
    public boolean connect() {

        if (connect("R")) {
            return true;
        } else
            return connect("L");
    }


    /**
     * "L" selects the local host and port; any other value selects the remote pair.
     */
    public boolean connect(String lr) {

        String rsp;


        boolean ret = false;

        // Closing an existing connection first also sends "D" to the old server.
        if (socket != null)
            disconnect();

        try {

            socket = new Socket();
            socket.setSoTimeout(SOCKET_TIMEOUT);

            if (lr.equals("L"))
                socket.connect(new InetSocketAddress(myBridgeHostLocal, myBridgePortLocal), SOCKET_TIMEOUT);
            else
                socket.connect(new InetSocketAddress(myBridgeHostRemot, myBridgePortRemot), SOCKET_TIMEOUT);

            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            out = new PrintWriter(socket.getOutputStream(), true);

        } catch (Exception e) {
            socket = null;
            return false;
        }

        try {

            // The server's first line is unencrypted and supplies the key suffix, so it must be
            // read before any encrypted exchange.
            rsp = receive(false);
            if (rsp == null) {
                socket = null;
                return false;
            }
            KEY = KEY_PREFIX + rsp;

            // Credentials go as one line: "C host,port,db,user,password".
            send("C " + mySqlHost + "," + mySqlPort.toString() + "," + mySqlDB + "," + mySqlUser + "," + mySqlPassword, ENCRIPTAT);
            rsp = receive(ENCRIPTAT);
            // A null reply throws here and is handled by the catch below, which leaves ret false.
            if (rsp.equals("OK")) {
                ret = true;
                Log.i("Connect", "OK");
            } else {
                ret = false;
                Log.i("Connect", "ERROR");
                disconnect();
            }

        } catch (Exception e) {
            socket = null;
            if (e.getMessage() != null)
                Log.i("MyBridge.connect", e.getMessage());
            else {
                Log.i("MyBridge.connect", "Error en connexio");
            }
        }
        return ret;
    }


    /**
     * Returns true as soon as the statement is sent, without any reply from the server; rows,
     * "EOQ" or "ERROR" are read through next.
     */
    public boolean query(String sql) {

        if (socket == null) return false;
        if (!ready()) return false;   // Comprovem si esta preparat

        try {
            Log.i("Query", sql);
            send("Q " + sql, ENCRIPTAT);
        } catch (Exception e) {
            if (e.getMessage() != null)
                Log.e("MyBridge.query", e.getMessage());
        }
        return true;
    }


    /**
     * Waits for a single reply: "OK" means success, and any other text is logged as the server's
     * error message.
     */
    public boolean update(String sql) {

        String rsp;

        if (socket == null) return false;
        if (!ready()) return false;  // Comprovem si esta preparat

        try {
            Log.i("Update", sql);
            send("U " + sql, ENCRIPTAT);
            rsp = receive(ENCRIPTAT);
            if (rsp == null) {
                Log.e("MyBridge.update", "ERROR");
                return false;
            } else {
                if (rsp.equals("OK")) {
                    Log.i("MyBridge.update", "OK");
                    return true;
                } else {
                    Log.e("MyBridge.update", rsp);
                    return false;
                }
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e("MyBridge.update", e.getMessage());
            }
            return false;
        }
    }


    /**
     * Returns one row per call. Null means "EOQ", "ERROR", a timeout or a closed stream, and
     * callers can't tell these apart. A line that isn't JSON throws JSONException.
     */
    public JSONObject next() throws InterruptedException, JSONException, SQLException {

        String rsp;

        if (socket == null) throw new SQLException();

        rsp = receive(ENCRIPTAT);

        if (rsp == null) {
            Log.e("MyBridge.next", "NULL");
            return null;
        } else if (rsp.equals("EOQ")) {
            Log.i("MyBridge.next", "EOQ");
            return null;

        } else if (rsp.equals("ERROR")) {
            Log.e("MyBridge.next", "ERROR");
            return null;

        } else
            return new JSONObject(rsp);
    }


    /**
     * "D" is sent before the streams close because send needs out. If out is already null, send
     * catches the failure, so this can be called repeatedly.
     */
    public void disconnect() {

        try {
            Log.i("Disconnect", "");
            send("D", ENCRIPTAT);
            if (in != null) {
                in.close();
                in = null;
            }
            if (out != null) {
                out.close();
                out = null;
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (Exception e) {
            if (e.getMessage() != null)
                Log.i("MyBridge.disconnect", e.getMessage());
        }
    }

    /**
     * Backslashes are doubled first so those added before quotes are not doubled again; for
     * example a'b becomes a\'b.
     */
    public static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\\'");
    }


    /**
     * Each column value arrives as Base64 of its text form, so it is decoded and then parsed;
     * "NDI=" becomes "42" and then 42. A missing key returns null without logging; a value that
     * won't parse returns null and is logged.
     */
    public static Integer getInt(JSONObject json, String key) {

        try {
            return Integer.valueOf(new String(Base64.decode(json.getString(key).getBytes(), Base64.DEFAULT)));
        } catch (Exception e) {
            if (!e.toString().contains("No value for"))
                Log.e("JSON", e.toString());
            return null;
        }
    }


    /**
     * Same decoding as getInt, parsed as a long.
     */
    public static Long getLong(JSONObject json, String key) {

        try {
            return Long.valueOf(new String(Base64.decode(json.getString(key).getBytes(), Base64.DEFAULT)));
        } catch (Exception e) {
            if (!e.toString().contains("No value for"))
                Log.e("JSON", e.toString());
            return null;
        }
    }


    /**
     * Same decoding as getInt, parsed as a double.
     */
    public static Double getDouble(JSONObject json, String key) {

        try {
            return Double.valueOf(new String(Base64.decode(json.getString(key).getBytes(), Base64.DEFAULT)));
        } catch (Exception e) {
            if (!e.toString().contains("No value for"))
                Log.e("JSON", e.toString());
            return null;
        }
    }

    /**
     * Same decoding as getInt, parsed into a BigDecimal so decimal digits are kept exactly.
     */
    public static BigDecimal getBigDecimal(JSONObject json, String key) {
        try {
            return new BigDecimal(new String(Base64.decode(json.getString(key).getBytes(), Base64.DEFAULT)));
        } catch (Exception e) {
            if (!e.toString().contains("No value for"))
                Log.e("JSON", e.toString());
            return null;
        }
    }

    /**
     * Decoded bytes are read as ISO-8859-1, which maps each byte to one character, so no byte
     * sequence fails to convert.
     */
    public static String getString(JSONObject json, String key) {
        try {
            return new String(
                    Base64.decode(json.getString(key).getBytes(), Base64.DEFAULT), "ISO-8859-1");
        } catch (Exception e) {
            if (!e.toString().contains("No value for"))
                Log.e("JSON", e.toString());
            return null;
        }
    }


    /**
     * Like getString but returns "" instead of null for a missing key or any failure.
     */
    public static String getStringNotNull(JSONObject json, String key) {

        try {
            if (json.getString(key) == null)
                return "";
            else
                return new String(
                        Base64.decode(json.getString(key).getBytes(), Base64.DEFAULT), "ISO-8859-1");
        } catch (Exception e) {
            if (!e.toString().contains("No value for"))
                Log.e("JSON", e.toString());
            return "";
        }
    }

    /**
     * Returns the decoded bytes unchanged, with no text conversion.
     */
    public static byte[] getBytes(JSONObject json, String key) {
        try {
            return Base64.decode(json.getString(key).getBytes(), Base64.DEFAULT);
        } catch (Exception e) {
            if (!e.toString().contains("No value for"))
                Log.e("JSON", e.toString());
            return null;
        }

    }


    /**
     * Always CONNEXIO_ACTUAL within this class.
     */
    public int getPrioritatConnexio() {
        return prioritatConnexio;
    }


    private void setPrioritatConnexio(int prioritatConnexio) {
        this.prioritatConnexio = prioritatConnexio;
    }
}
