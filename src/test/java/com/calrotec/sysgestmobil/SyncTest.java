/*
 * Runs the launcher's sync against a MariaDB database on this machine, through a relay served on a
 * socket that each test opens. setUp starts the relay on a free loopback port and stores
 * Parametres pointing at it and at the database. It also empties the three remote tables the
 * device writes to, and tearDown closes the relay socket. sync ticks checkboxes on a fresh
 * launcher, presses sync and polls for the result text. local and remote dump query rows as "a,b;"
 * text for each side. The tests check what is downloaded, what is sent and then cleared locally,
 * and that a failure keeps local rows and names the failing tables.
 */
package com.calrotec.sysgestmobil;

import static com.calrotec.sysgestmobil.AppTest.idle;
import static com.calrotec.sysgestmobil.AppTest.launcher;
import static com.calrotec.sysgestmobil.AppTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.calrotec.sysgestmobil.model.Cobrament;
import com.calrotec.sysgestmobil.model.CobramentDAO;
import com.calrotec.sysgestmobil.model.ComandaDAO;
import com.calrotec.sysgestmobil.model.DAO;
import com.calrotec.sysgestmobil.model.LiniaComanda;
import com.calrotec.sysgestmobil.model.LiniaComandaDAO;
import com.calrotec.sysgestmobil.model.Parametres;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import relay.MyBridgeRelay;

/**
 * J3: the sync from the launcher, through the relay stand-in, against MariaDB loaded by
 * stubs/mariadb.sh.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private ServerSocket relay;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port; the backlog is 50 and only loopback connections are
        // accepted.
        relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The relay runs on its own thread so setUp and the test continue while it serves the
        // socket.
        new Thread(new Runnable() {
            public void run() {
                MyBridgeRelay.serve(relay);
            }
        }).start();
        Parametres parametres = Parametres.init(RuntimeEnvironment.getApplication());
        // The local and remote comm settings both point at the relay's port.
        parametres.setId(1);
        parametres.setComIpLocal("127.0.0.1");
        parametres.setComPortLocal(relay.getLocalPort());
        parametres.setComIpRemota("127.0.0.1");
        parametres.setComPortRemot(relay.getLocalPort());
        parametres.setDbHost("127.0.0.1");
        parametres.setDbPort(3306);
        parametres.setDbNom("PRIGEST");
        parametres.setDbUsuari("sysgest");
        parametres.setDbContrasenya("sysgest");
        // Persisting stores the settings where the sync reads them, not just in the in-memory
        // instance.
        Parametres.persist(RuntimeEnvironment.getApplication());
        try (Connection db = prigest()) {
            // Emptied so the remote assertions see only the rows this test sends.
            db.createStatement().executeUpdate("DELETE FROM PETICIONSCOMANDES");
            db.createStatement().executeUpdate("DELETE FROM DETALLPETICIONSCOMANDES");
            db.createStatement().executeUpdate("DELETE FROM MOBILCOBRAMENTSREALITZATS");
        }
    }

    @After
    public void tearDown() throws Exception {
        relay.close();
    }

    static Connection prigest() throws Exception {
        // Loads the MariaDB JDBC driver before DriverManager looks up the URL.
        Class.forName("org.mariadb.jdbc.Driver");
        return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/PRIGEST", "sysgest", "sysgest");
    }

    /** Ticks the boxes given, presses the button and waits for the result line. */
    static String sync(int... boxes) throws Exception {
        MainActivity main = launcher();
        for (int box : boxes) main.findViewById(box).performClick();
        main.findViewById(R.id.main_sincronitzarButton).performClick();
        // At most 1200 rounds of 50 ms, about 60 seconds. idle runs the main looper so that
        // results posted from background work reach the text view.
        for (int i = 0; i < 1200; i++) {
            idle();
            String result = text(main, R.id.main_resultatTextView);
            // Success is the exact text; failure starts with "Error en: " followed by the names of
            // the failed tables.
            if (result.equals("Sincronització correcta") || result.startsWith("Error en: ")) return result;
            Thread.sleep(50);
        }
        throw new AssertionError("no result: " + text(main, R.id.main_resultatTextView));
    }

    static String all() throws Exception {
        return sync(R.id.main_comandesCheckBox, R.id.main_cobramentsCheckBox, R.id.main_facturesCheckBox,
                R.id.main_clientsCheckBox, R.id.main_catalegCheckBox, R.id.main_historicCheckBox);
    }

    static String local(String sql) {
        DAO dao = Dades.dao();
        Cursor cursor = dao.getReadableDatabase().rawQuery(sql, null);
        StringBuilder rows = new StringBuilder();
        while (cursor.moveToNext()) {
            // A NULL column comes back from getString as null and is appended as "null", which is
            // how the expected strings show it.
            for (int i = 0; i < cursor.getColumnCount(); i++) rows.append(i > 0 ? "," : "").append(cursor.getString(i));
            rows.append(';');
        }
        cursor.close();
        dao.close();
        return rows.toString();
    }

    static String remote(String sql) throws Exception {
        StringBuilder rows = new StringBuilder();
        try (Connection db = prigest(); ResultSet rs = db.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                // JDBC columns start at 1, unlike the cursor's 0.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) rows.append(i > 1 ? "," : "").append(rs.getString(i));
                rows.append(';');
            }
        }
        return rows.toString();
    }

    @Test
    public void firstSyncDownloadsEverything() throws Exception {
        assertEquals("Sincronització correcta", all());
        assertEquals("1,Joan Puig;2,Marta Vila;", local("SELECT * FROM Usuaris ORDER BY codiUsuari"));
        assertEquals("S,S;", local("SELECT * FROM ParamPrigest"));
        // Client 1002's contact arrives as a single space and 1003's tarifa2 stays SQL NULL.
        assertEquals("1001,Bar Centre SL,933000001,Anna Soler,HOST;1002,Restaurant Mar SL,972000001, ,;1003,Queviures Pla,, ,null;",
                local("SELECT codiClient, nom, telefon, contacte, tarifa2 FROM Clients ORDER BY codiClient"));
        assertEquals("1,Comptat;2,Rebut 30 dies;", local("SELECT * FROM FormesPag ORDER BY 1"));
        assertEquals("501,1001,F-345,20261015,242;502,1001,F-360,20261102,60.5;503,1002,A-12,20261120,80;",
                local("SELECT id, codiClient, factura, dataFactura, pendent FROM Factures ORDER BY id"));
        assertEquals("100,0.6,0.55,24,BEG,1,N;101,0.58,0.53,24,BEG,1,N;200,2.4,2.2,12,ALI,1,N;300,9.5,9,0,PEI,2,S;900,0,0,0,ALI,1,N;",
                local("SELECT codiArticle, preu1, preu2, unitatsCaixa, familia, mesura, peixFresc FROM Articles ORDER BY 1"));
        assertEquals("900,100,2;900,200,1;", local("SELECT pare, fill, CAST(unitats AS INTEGER) FROM Bundles ORDER BY 2"));
        // Removes the single row's ";" so the six counts compare as one string.
        assertEquals("3,2,2,2,3,3", local("SELECT (SELECT COUNT(*) FROM Families), (SELECT COUNT(*) FROM Grups),"
                + " (SELECT COUNT(*) FROM Subgrups), (SELECT COUNT(*) FROM Mesures), (SELECT COUNT(*) FROM Observacions),"
                + " (SELECT COUNT(*) FROM TipusObservacions)").replace(";", ""));
        assertEquals("1001,C,20200101,null;HOST,T,null,null;", local("SELECT TARI_TARIFA, TARI_TIPUS, TARI_DATAINICI, TARI_DATAFI FROM ExcepcionsTarifes ORDER BY 1"));
        assertEquals("1,A,100,F,0.45;2,A,200,F,2.1;3,F,BEG,2,0;", local("SELECT DETA_DETALL, DETA_TESTTIPUS, DETA_PRODUCTE, DETA_PREU, DETA_PREUFIX FROM DetallExcepcionsTarifes ORDER BY 1"));
        assertEquals("2,10,1.95;", local("SELECT ESTA_DETALL, ESTA_QUANTITAT, ESTA_PREUFIX FROM EscalatExcepcionsTarifes"));
        assertEquals("1001,100,2,0,0.45;1001,200,0,6,2.1;1002,101,0,12,0.53;",
                local("SELECT codiClient, codiArticle, caixes, unitats, preu FROM Historic ORDER BY 1, 2"));
    }

    @Test
    public void ordersAndPaymentsTakenOnTheDeviceAreSentOnTheNextSync() throws Exception {
        assertEquals("Sincronització correcta", all());
        DAO dao = Dades.dao();
        // One order line of 10 x 0.45 = 4.50 and a cash payment of 100 on invoice 501.
        Integer codiComanda = new ComandaDAO(dao).novaComanda(1001);
        new ComandaDAO(dao).gravarObservacions(codiComanda, "Matí", "05/03/2027");
        new LiniaComandaDAO(dao).gravarNovaLinia(new LiniaComanda().setCodiComanda(codiComanda).setCodiArticle("100")
                .setDescripcio("Cola llauna 33cl").setUnitats(new BigDecimal("10")).setMesura(1).setPreu(new BigDecimal("0.45"))
                .setTipusDte(1).setDte(BigDecimal.ZERO).setImportLinia(new BigDecimal("4.5")).setObserCodif(1)
                .setObservacions("porta").setTipusObservacions("1"));
        Cobrament cobrament = new Cobrament();
        cobrament.setIdFactura(501);
        cobrament.setLinia(1);
        cobrament.setTipus("E");
        cobrament.setImportCobrat(new BigDecimal("100.00"));
        cobrament.setObservacions("");
        new CobramentDAO(dao).insert(cobrament);
        dao.close();

        assertEquals("Sincronització correcta", sync(R.id.main_comandesCheckBox, R.id.main_cobramentsCheckBox));
        // PETC_DATA is expected to be the day of the sync, in yyyy-MM-dd form.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
        assertEquals("1," + codiComanda + "," + today + ",1001,1,4.50,Matí,2027-03-05;", remote("SELECT PETC_REPRESENTANT,"
                + " PETC_COMANDAORIGEN, PETC_DATA, PETC_CLIENT, PETC_CANALORIGEN, PETC_IMPORTBRUT, PETC_OBSERVACIONS, PETC_LLIURAMENT FROM PETICIONSCOMANDES"));
        assertEquals("1,100,0.00,10.00,0.450,Urgent porta,N,1;", remote("SELECT DPEC_DETALLORIGEN, DPEC_ARTICLE, DPEC_CAIXES,"
                + " DPEC_QUANTITAT, DPEC_PREUVENDA, DPEC_OBSERVACIONS, DPEC_MANIPULAT, DPEC_TIPUSOBSERVACIONS"
                + " FROM DETALLPETICIONSCOMANDES JOIN PETICIONSCOMANDES ON DPEC_PETICIO = PETC_PETICIO"));
        assertEquals("501,E,100.00,1,1001;", remote("SELECT MOCR_ID, MOCR_TIPUS, MOCR_IMPORTCOBRAT, MOCR_REPRESENTANT, MOCR_CLIENT FROM MOBILCOBRAMENTSREALITZATS"));
        // After a successful send the order is marked historic "S" and the local payments are
        // removed.
        assertEquals("S;", local("SELECT historic FROM Comandes"));
        assertEquals("", local("SELECT * FROM Cobraments"));
    }

    @Test
    public void withTheRelayDownTheResultNamesTheTablesThatFailed() throws Exception {
        // With the relay closed before syncing, every ticked table is expected to fail, and the
        // unsent local payment must survive.
        relay.close();
        CobramentsTest.factura(501, 1001, "F-345", 242.0, 242.0);
        Dades.insert("Cobraments", "IDFACTURA", 501, "LINIA", 1, "TIPUS", "E", "IMPORTCOBRAT", 10.0, "OBSERVACIONS", "");
        String result = all();
        // Failures are reported by display name, such as "Paràmetres PRIGEST" and "Factures
        // pendents", not by table name.
        for (String table : new String[] {"Usuaris", "Paràmetres PRIGEST", "Comandes", "Cobraments", "Clients", "Articles", "Factures pendents"}) {
            assertTrue(result, result.contains(table));
        }
        assertEquals("501,10;", local("SELECT IDFACTURA, IMPORTCOBRAT FROM Cobraments"));
    }

    @Test
    public void aRefusedDatabaseLoginKeepsTheLocalData() throws Exception {
        assertEquals("Sincronització correcta", all());
        // A wrong stored password must make the sync fail while leaving 3 clients and 5 articles
        // locally.
        Parametres.getInstance().setDbContrasenya("dolenta");
        Parametres.persist(RuntimeEnvironment.getApplication());
        String result = all();
        assertTrue(result, result.startsWith("Error en: ") && result.contains("Usuaris") && result.contains("Clients"));
        assertEquals("3,5", local("SELECT (SELECT COUNT(*) FROM Clients), (SELECT COUNT(*) FROM Articles)").replace(";", ""));
    }

    @Test
    public void aTableThatFailsToSyncKeepsItsRows() throws Exception {
        assertEquals("Sincronització correcta", all());
        String tables = "Usuaris FormesPag Families Grups Subgrups Mesures Observacions TipusObservacions Articles Bundles"
                + " ExcepcionsTarifes DetallExcepcionsTarifes EscalatExcepcionsTarifes BusquedaClients";
        // Builds "SELECT (SELECT COUNT(*) FROM Usuaris), (SELECT COUNT(*) FROM FormesPag), ..." by
        // replacing each space between names.
        String counts = "SELECT (SELECT COUNT(*) FROM " + tables.replace(" ", "), (SELECT COUNT(*) FROM ") + ")";
        String before = local(counts);
        // Each entry pairs a remote table with its primary key columns, used to put the key back
        // afterwards.
        String[][] keys = {{"OPERARIS1", "OPE1_OPERARI"}, {"FORMESPAGAMENT", "FOPA_FORMAPAGAMENT"}, {"FAMILIES", "FAMI_FAMILIA"},
                {"GRUPS", "GRUP_GRUP"}, {"SUBGRUPS", "SUGR_SUBGRUP"}, {"MESURES", "MESU_MESURA"}, {"PDAOBSERVACIONS", "PDOB_OBSERVACIO"},
                {"TIPUSOBSERVACIONS", "TIOB_CODI"}, {"ARTICLES", "ARTI_ARTICLE"}, {"BUNDLES", "BUND_PARE, BUND_FILL"},
                {"EXCEPCIONSTARIFES", "TARI_TIPUS, TARI_TARIFA"}, {"DETALLEXCEPCIONSTARIFES", "DETA_DETALL"}, {"ESCALATEXCEPCIONSTARIFES", "ESTA_ESCALAT"}};
        try (Connection db = prigest()) {
            for (String[] key : keys) {
                // Dropping the key lets INSERT ... SELECT double every row. Those tables are then
                // expected in the error text, with the local counts unchanged.
                db.createStatement().executeUpdate("ALTER TABLE " + key[0] + " DROP PRIMARY KEY");
                db.createStatement().executeUpdate("INSERT INTO " + key[0] + " SELECT * FROM " + key[0]);
            }
        }
        try {
            String result = all();
            assertTrue(result, result.contains("Usuaris") && result.contains("Famílies") && result.contains("Articles"));
            assertEquals(before, local(counts));
        } finally {
            // Runs even when the assertions fail, so later tests find the remote tables
            // deduplicated and keyed again.
            try (Connection db = prigest()) {
                for (String[] key : keys) {
                    for (String sql : new String[] {"CREATE TABLE COPIA SELECT DISTINCT * FROM %s", "DELETE FROM %s",
                            "INSERT INTO %s SELECT * FROM COPIA", "DROP TABLE COPIA", "ALTER TABLE %s ADD PRIMARY KEY (%s)"}) {
                        // Formats with only one %s ignore the second argument, so a single list of
                        // steps serves all five statements.
                        db.createStatement().executeUpdate(String.format(sql, key[0], key[1]));
                    }
                }
            }
        }
    }

    @Test
    public void ordersSentBeforeARefusedOneAreNotSentAgain() throws Exception {
        assertEquals("Sincronització correcta", all());
        DAO dao = Dades.dao();
        Integer sent = new ComandaDAO(dao).novaComanda(1001);
        new LiniaComandaDAO(dao).gravarNovaLinia(new LiniaComanda().setCodiComanda(sent).setCodiArticle("100")
                .setUnitats(BigDecimal.ONE).setMesura(1).setPreu(BigDecimal.ONE).setImportLinia(BigDecimal.ONE).setObservacions(""));
        Integer refused = new ComandaDAO(dao).novaComanda(1002);
        new LiniaComandaDAO(dao).gravarNovaLinia(new LiniaComanda().setCodiComanda(refused).setCodiArticle("200")
                .setUnitats(BigDecimal.ONE).setMesura(1).setPreu(BigDecimal.ONE).setImportLinia(BigDecimal.ONE)
                .setObservacions(new String(new char[250]).replace('\0', 'x')));
        dao.close();

        String result = sync(R.id.main_comandesCheckBox);
        assertTrue(result, result.contains("Comandes"));
        // The order sent before the refused one is marked "S" and the refused one stays "N", so
        // only article 100 reached the remote table.
        assertEquals(sent + ",S;" + refused + ",N;", local("SELECT codiComanda, historic FROM Comandes ORDER BY 1"));
        assertEquals("100;", remote("SELECT DPEC_ARTICLE FROM DETALLPETICIONSCOMANDES"));
    }
}
