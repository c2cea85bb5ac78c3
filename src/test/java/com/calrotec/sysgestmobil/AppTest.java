/*
 * Robolectric tests that drive the app from MainActivity as a user would: clicking buttons, typing
 * into fields and clicking list rows. They then check the screen texts, the activities started and
 * what ComandaDAO and ParametresDAO read back. The static helpers chain the screens. obre clicks a
 * view and follows the activity it started, segueix builds that activity from the recorded intent,
 * and retorna hands a finished screen's result to its caller. idle runs queued main-looper work so
 * that list rows exist before a test reads them.
 */
package com.calrotec.sysgestmobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calrotec.sysgestmobil.model.Comanda;
import com.calrotec.sysgestmobil.model.ComandaDAO;
import com.calrotec.sysgestmobil.model.DAO;
import com.calrotec.sysgestmobil.model.Parametres;
import com.calrotec.sysgestmobil.model.ParametresDAO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The local screens, reached from the launcher as a user reaches them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * This runs before each test, so every test starts from the data Dades.omple leaves in place.
     */
    @Before
    public void setUp() {
        Dades.omple();
    }

    static void idle() {
        // Runs every task queued on the main looper. Tests call it before reading list children,
        // because the rows are laid out by queued work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a view of the activity and starts the activity it opens, as Android would. */
    static <T extends Activity> T obre(Activity from, int button, Class<T> expected) {
        // The click only records the started intent. segueix then turns that intent into a live
        // activity.
        from.findViewById(button).performClick();
        return segueix(from, expected);
    }

    static <T extends Activity> T segueix(Activity from, Class<T> expected) {
        // getNextStartedActivity takes the oldest intent not yet consumed. If the click started
        // nothing, the intent is null and the test fails on the next line.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // The activity is built from the recorded intent, so its extras, and the request code
        // known to the starter, carry over. setup takes it through create, start and resume.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Hands the result of a finished activity back to the one that started it. */
    static void retorna(Activity caller, Activity callee) {
        assertTrue(callee.isFinishing());
        // receiveResult pairs the result with the request by the callee's own intent. That works
        // because segueix built the callee from that same intent, and the caller's
        // onActivityResult then runs.
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    static void clickRow(ListView list, int position) {
        // The rows must be laid out before getChildAt can return one, so pending main-looper work
        // runs first.
        idle();
        // The click passes the row view, its position and the adapter's id for it, the same
        // arguments a real tap would give the OnItemClickListener.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static MainActivity launcher() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static Comanda comanda(int codiClient) {
        DAO dao = Dades.dao();
        // novaComanda creates a new order for the client, and find reloads it from the table by
        // the code that novaComanda returned.
        Comanda comanda = new ComandaDAO(dao).find(new ComandaDAO(dao).novaComanda(codiClient));
        dao.close();
        return comanda;
    }

    @Test
    public void j1_launcherOpensEachScreen() {
        MainActivity main = launcher();
        // MainActivity.onCreate calls Parametres.init, so a launched launcher always leaves an
        // instance behind.
        assertTrue(Parametres.getInstance() != null);
        obre(main, R.id.main_clientsButton, ClientsActivity.class);
        obre(main, R.id.main_comandesButton, ComandesActivity.class);
        obre(main, R.id.main_articlesButton, Articles2Activity.class);
        obre(main, R.id.main_cobramentsButton, CobramentsActivity.class);
        obre(main, R.id.main_parametresButton, ConfActivity.class);
    }

    @Test
    public void j2_parametersTypedAreSavedOnBackWithTheRepChosen() {
        ConfActivity conf = obre(launcher(), R.id.main_parametresButton, ConfActivity.class);
        ((Spinner) conf.findViewById(R.id.param_id)).setSelection(1);
        type(conf, R.id.param_dbHost, "127.0.0.1");
        type(conf, R.id.param_dbPort, "3307");
        type(conf, R.id.param_comIpLocal, "127.0.0.2");
        type(conf, R.id.param_comPortRemot, "4410");
        String portLocal = text(conf, R.id.param_comPortLocal);
        // Clearing the local port must not overwrite it. The saved value is checked against the
        // text the field held before it was cleared.
        type(conf, R.id.param_comPortLocal, "");
        conf.findViewById(R.id.param_ordreAlfaHistoric).performClick();
        // Pressing back is what saves the parameters. The values are then read back through a
        // separate ParametresDAO.
        conf.onBackPressed();
        assertTrue(conf.isFinishing());

        Parametres saved = new ParametresDAO(RuntimeEnvironment.getApplication()).llegir();
        assertEquals(Integer.valueOf(2), saved.getId());
        assertEquals("127.0.0.1", saved.getDbHost());
        assertEquals(Integer.valueOf(3307), saved.getDbPort());
        assertEquals("127.0.0.2", saved.getComIpLocal());
        assertEquals(Integer.valueOf(4410), saved.getComPortRemot());
        assertEquals(portLocal, saved.getComPortLocal().toString());

        // Reopening from a new launcher shows the values the database now holds.
        ConfActivity again = obre(launcher(), R.id.main_parametresButton, ConfActivity.class);
        assertEquals(2, ((Spinner) again.findViewById(R.id.param_id)).getSelectedItemId());
        assertEquals("3307", text(again, R.id.param_dbPort));
    }

    @Test
    public void j4_clientsByCodeAndNameOpenTheCard() {
        ClientsActivity clients = obre(launcher(), R.id.main_clientsButton, ClientsActivity.class);
        ListView list = clients.findViewById(R.id.clients_list);
        // The list starts with all three clients. A code search narrows it to one, and so does a
        // text search once the code field is cleared.
        assertEquals(3, list.getCount());
        type(clients, R.id.clients_searchCodi, "1002");
        assertEquals(1, list.getCount());
        type(clients, R.id.clients_searchCodi, "");
        type(clients, R.id.clients_searchText, "mar");
        assertEquals(1, list.getCount());
        idle();
        // One client row shows two lines of text separated by a newline. The card shows the same
        // text.
        assertEquals("Restaurant Mar SL\nCan Mar", ((TextView) list.getChildAt(0).findViewById(R.id.client_nomTextView)).getText());

        clickRow(list, 0);
        ClientFormActivity fitxa = segueix(clients, ClientFormActivity.class);
        assertEquals("1002", text(fitxa, R.id.clientForm_codiClientTextView));
        assertEquals("Restaurant Mar SL\nCan Mar", text(fitxa, R.id.clientForm_nomTextView));
        assertEquals("Girona", text(fitxa, R.id.clientForm_poblacioTextView));
        assertEquals("931002", text(fitxa, R.id.clientForm_telefonTextView));
    }

    @Test
    public void j5_newOrderFromTheCard() {
        ClientsActivity clients = obre(launcher(), R.id.main_clientsButton, ClientsActivity.class);
        type(clients, R.id.clients_searchCodi, "1003");
        clickRow((ListView) clients.findViewById(R.id.clients_list), 0);
        ClientFormActivity fitxa = segueix(clients, ClientFormActivity.class);
        LiniesComandaActivity linies = obre(fitxa, R.id.clientForm_comandaButton, LiniesComandaActivity.class);
        assertEquals("1003", text(linies, R.id.linies_comanda_codiClientTextView));
        // Opening the lines screen from the card is expected to leave exactly one current order.
        assertEquals(1, count(false));
    }

    static int count(boolean historic) {
        DAO dao = Dades.dao();
        // Counts the rows that ComandaDAO.list gives for that flag, then closes the cursor before
        // the DAO.
        Cursor cursor = new ComandaDAO(dao).list(historic);
        int count = cursor.getCount();
        cursor.close();
        dao.close();
        return count;
    }

    @Test
    public void j6_currentAndHistoricOrdersAndNewOrderThroughThePicker() {
        comanda(1001);
        // The update has no WHERE clause, so it marks every order then present as historic. Only
        // the order for 1001 exists at that point.
        Dades.exec("UPDATE Comandes SET historic='S'");
        comanda(1002);
        ComandesActivity comandes = obre(launcher(), R.id.main_comandesButton, ComandesActivity.class);
        ListView list = comandes.findViewById(R.id.comandes_list);
        // Only the current order for 1002 is listed. The checkbox switches both the list and the
        // title to the historic orders, and a second click switches them back.
        assertEquals(1, list.getCount());
        idle();
        assertEquals("Restaurant Mar SL\nCan Mar", ((TextView) list.getChildAt(0).findViewById(R.id.comanda_nomClientTextView)).getText());

        comandes.findViewById(R.id.comandes_historicCheckBox).performClick();
        assertEquals("SysGestMobil - Comandes (històric)", comandes.getTitle().toString());
        idle();
        assertEquals("Bar Centre SL\nBar Centre", ((TextView) list.getChildAt(0).findViewById(R.id.comanda_nomClientTextView)).getText());
        comandes.findViewById(R.id.comandes_historicCheckBox).performClick();
        assertEquals("SysGestMobil - Comandes", comandes.getTitle().toString());

        ClientsActivity picker = obre(comandes, R.id.comandes_novaComandaButton, ClientsActivity.class);
        type(picker, R.id.clients_searchCodi, "1003");
        clickRow((ListView) picker.findViewById(R.id.clients_list), 0);
        // Picking a client closes the picker. Once its result is handed back, the orders screen
        // starts a lines screen for that client.
        assertTrue(picker.isFinishing());
        retorna(comandes, picker);
        LiniesComandaActivity linies = segueix(comandes, LiniesComandaActivity.class);
        assertEquals("1003", text(linies, R.id.linies_comanda_codiClientTextView));
        assertEquals(2, count(false));
    }

    static LiniesComandaActivity linies(Comanda comanda) {
        ComandesActivity comandes = obre(launcher(), R.id.main_comandesButton, ComandesActivity.class);
        ListView list = comandes.findViewById(R.id.comandes_list);
        for (int i = 0; i < list.getCount(); i++) {
            // Only the current orders are listed, so a historic order matches no row, and segueix
            // then finds no started activity.
            if (list.getItemIdAtPosition(i) == comanda.getCodiComanda()) clickRow(list, i);
        }
        return segueix(comandes, LiniesComandaActivity.class);
    }

    @Test
    public void j7_orderLinesScreenSavesCanalNotesAndDateAndDeletesTheOrder() {
        Comanda comanda = comanda(1001);
        Dades.insert("LiniesComanda", "codiComanda", comanda.getCodiComanda(), "linia", 1, "codiArticle", "100",
                "descripcio", "Cola llauna", "unitats", 10.0, "mesura", 1, "preu", 0.6, "importLinia", 6.0);
        Dades.exec("UPDATE Comandes SET importComanda=6, linies=1");
        LiniesComandaActivity linies = linies(comanda);
        assertEquals("SysGestMobil - Comanda Nº " + comanda.getCodiComanda(), linies.getTitle().toString());
        assertEquals("Bar Centre SL\nBar Centre", text(linies, R.id.linies_comanda_nomTextView));
        assertEquals("6.00€", text(linies, R.id.linies_comanda_totalTextView));
        ListView list = linies.findViewById(R.id.linies_comanda_list);
        idle();
        assertEquals("6.00€", ((TextView) list.getChildAt(0).findViewById(R.id.linia_comanda_import)).getText());
        // A mesura of 1 is expected to show as "U".
        assertEquals("U", ((TextView) list.getChildAt(0).findViewById(R.id.linia_comanda_mesura)).getText());

        linies.findViewById(R.id.linies_comanda_canalCheckBox).performClick();
        linies.findViewById(R.id.linies_comanda_etLliurament).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The DatePicker month is zero-based, so 2027, 2, 5 is 5 March 2027, which shows as
        // "05/03/2027".
        picker.updateDate(2027, 2, 5);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("05/03/2027", text(linies, R.id.linies_comanda_etLliurament));
        type(linies, R.id.linies_comanda_observacionsEditText, "Deixar a la porta");
        // Pressing back saves the order. After the canal checkbox is clicked, it is expected to
        // hold "2".
        linies.onBackPressed();

        DAO dao = Dades.dao();
        Comanda saved = new ComandaDAO(dao).find(comanda.getCodiComanda());
        dao.close();
        assertEquals("2", saved.getCanal());
        assertEquals("05/03/2027", saved.getDataLliurament());
        assertEquals("Deixar a la porta", saved.getObservacions());

        linies = linies(saved);
        idle();
        // Deleting runs through the options menu item and then the positive button of the
        // confirmation dialog. After that the screen finishes and no current order is left.
        linies.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_linies_comanda_esborrarComanda, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(linies.isFinishing());
        assertEquals(0, count(false));
    }

    @Test
    public void j9_articlePickerSearchesAndReturnsTheCode() {
        EntradaArticlesActivity entrada = obre(linies(comanda(1001)), R.id.linies_comanda_novaLiniaButton, EntradaArticlesActivity.class);
        ArticlesActivity articles = obre(entrada, R.id.entrada_buscarButton, ArticlesActivity.class);
        ListView list = articles.findViewById(R.id.articles_list);
        assertEquals(3, list.getCount());
        type(articles, R.id.articles_searchText, "llauna");
        // Typing alone does not filter the list: it still holds 3 articles. Only the search button
        // narrows it to the 2 whose text matches "llauna".
        assertEquals(3, list.getCount());
        articles.findViewById(R.id.articles_searchButton).performClick();
        assertEquals(2, list.getCount());
        clickRow(list, 1);
        // The pick is returned in the CODIARTICLE extra. After retorna, the entry screen shows
        // that code and its description.
        assertEquals("101", shadowOf(articles).getResultIntent().getStringExtra("CODIARTICLE"));
        retorna(entrada, articles);
        assertEquals("101", text(entrada, R.id.entrada_codiArticleTextView));
        assertEquals("Taronjada llauna", text(entrada, R.id.entrada_descripcioTextView));
    }

    static String codis(ListView list) {
        StringBuilder codis = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            // getItemAtPosition returns the adapter's cursor moved to that row, so the column is
            // read for row i.
            Cursor cursor = (Cursor) list.getItemAtPosition(i);
            codis.append(cursor.getString(cursor.getColumnIndex("codiArticle"))).append(' ');
        }
        // The codes are joined with spaces and the trailing space is trimmed. For example, three
        // rows give "200 100 101".
        return codis.toString().trim();
    }

    @Test
    public void j10_articlesByFamilyTextAndOrder() {
        Articles2Activity articles = obre(launcher(), R.id.main_articlesButton, Articles2Activity.class);
        ListView list = articles.findViewById(R.id.articles2_list);
        Spinner families = articles.findViewById(R.id.articles2_spFamilies);
        idle();
        assertEquals("Tot", families.getItemAtPosition(0));
        // The default order puts 200 first. The price shows with two decimals, a space and the
        // euro sign.
        assertEquals("200 100 101", codis(list));
        idle();
        assertEquals("2.40 €", ((TextView) list.getChildAt(0).findViewById(R.id.article2_preuTextView)).getText());

        articles.findViewById(R.id.articles2_rbDescripcio).performClick();
        // Choosing the description order gives 100 101 200. Family position 2, "Begudes", narrows
        // the list to 100 101, and a text search for "taron" narrows it to 101.
        assertEquals("100 101 200", codis(list));
        families.setSelection(2);
        idle();
        assertEquals("Begudes", families.getSelectedItem());
        assertEquals("100 101", codis(list));
        type(articles, R.id.articles2_searchText, "taron");
        articles.findViewById(R.id.articles2_searchButton).performClick();
        assertEquals("101", codis(list));
    }

    @Test
    public void j11_guideListsTheHistoryAndReturnsThePick() {
        // Two history rows belong to client 1001 and one to client 1002. The guide for an order of
        // 1001 lists only 100 and 200.
        Dades.insert("Historic", "codiClient", 1001, "codiArticle", "100", "data", "20261020", "caixes", 2.0, "peces", 0.0,
                "unitats", 0.0, "mesura", 1, "preu", 0.45);
        Dades.insert("Historic", "codiClient", 1001, "codiArticle", "200", "data", "20261105", "caixes", 0.0, "peces", 0.0,
                "unitats", 6.0, "mesura", 1, "preu", 2.1);
        Dades.insert("Historic", "codiClient", 1002, "codiArticle", "101", "data", "20261105", "caixes", 0.0, "peces", 0.0,
                "unitats", 12.0, "mesura", 1, "preu", 0.53);
        EntradaArticlesActivity entrada = obre(linies(comanda(1001)), R.id.linies_comanda_novaLiniaButton, EntradaArticlesActivity.class);
        GuiaActivity guia = obre(entrada, R.id.entrada_guiaButton, GuiaActivity.class);
        ListView list = guia.findViewById(R.id.guia_list);
        assertEquals("100 200", codis(list));
        idle();
        // The stored date 20261105 shows as 05/11/2026, and the price 2.1 shows with three
        // decimals as "2.100 €".
        assertEquals("05/11/2026", ((TextView) list.getChildAt(1).findViewById(R.id.guia_dataTextView)).getText());
        assertEquals("2.100 €", ((TextView) list.getChildAt(1).findViewById(R.id.guia_preuTextView)).getText());

        clickRow(list, 1);
        Intent pick = shadowOf(guia).getResultIntent();
        assertEquals("200", pick.getStringExtra("CODIARTICLE"));
        assertEquals("U", pick.getStringExtra("TIPUSUNITAT"));
        // The unit count comes back as the text of a double, so 6.0 arrives as "6.0".
        assertEquals("6.0", pick.getStringExtra("UNITATS"));
        retorna(entrada, guia);
        assertEquals("200", text(entrada, R.id.entrada_codiArticleTextView));

        guia = obre(entrada, R.id.entrada_guiaButton, GuiaActivity.class);
        // Reopening the guide passes the position picked last time, 1, in the POSICIO extra.
        assertEquals(Integer.valueOf(1), guia.getIntent().getSerializableExtra("POSICIO"));
        guia.onBackPressed();
        // Leaving by back returns RESULT_CANCELED with no result intent.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(guia).getResultCode());
        assertNull(shadowOf(guia).getResultIntent());
    }
}
