/*
 * Tests how the article entry screen prices an order line from tariffs, tariff exceptions,
 * quantity scales and bundles. setUp adds three exceptions, four detail rows, one scale and a
 * bundle article on top of the base data. entrada opens a new order for a client, its lines screen
 * and the entry screen, then types an article code. The tests read the price and discount fields
 * and the toasts, and read the saved line back through LiniaComandaDAO. linia reads the order that
 * entrada stored, so entrada must run first.
 */
package com.calrotec.sysgestmobil;

import static com.calrotec.sysgestmobil.AppTest.comanda;
import static com.calrotec.sysgestmobil.AppTest.idle;
import static com.calrotec.sysgestmobil.AppTest.linies;
import static com.calrotec.sysgestmobil.AppTest.obre;
import static com.calrotec.sysgestmobil.AppTest.retorna;
import static com.calrotec.sysgestmobil.AppTest.segueix;
import static com.calrotec.sysgestmobil.AppTest.text;
import static com.calrotec.sysgestmobil.AppTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.view.Window;
import android.widget.ListView;

import com.calrotec.sysgestmobil.model.Comanda;
import com.calrotec.sysgestmobil.model.DAO;
import com.calrotec.sysgestmobil.model.LiniaComanda;
import com.calrotec.sysgestmobil.model.LiniaComandaDAO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J8: order line entry priced from the tariff exceptions, from the order lines screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PreusTest {

    private Comanda comanda;
    private LiniesComandaActivity linies;

    @Before
    public void setUp() {
        Dades.omple();
        // Client 1001's exception has a start and no end, and tariff HOST's has empty dates.
        // Client 1003's has an end, and the tests expect its plain tariff price, so that exception
        // is not applied.
        Dades.insert("ExcepcionsTarifes", "TARI_TARIFA", "1001", "TARI_TIPUS", "C", "TARI_DATAINICI", "20200101", "TARI_DATAFI", null);
        Dades.insert("ExcepcionsTarifes", "TARI_TARIFA", "HOST", "TARI_TIPUS", "T", "TARI_DATAINICI", "", "TARI_DATAFI", "");
        Dades.insert("ExcepcionsTarifes", "TARI_TARIFA", "1003", "TARI_TIPUS", "C", "TARI_DATAINICI", "20200101", "TARI_DATAFI", "20201231");
        // Fixed price 0.45 with a warning on article 100 for client 1001, and fixed 2.10 on
        // article 200. A family BEG detail sits under HOST, and a fixed 0.10 under client 1003.
        detall(1, "C", "1001", "A", "100", "F", 0.45, "Preu pactat");
        detall(2, "C", "1001", "A", "200", "F", 2.10, "");
        detall(3, "T", "HOST", "F", "BEG", "2", 0, "");
        detall(4, "C", "1003", "A", "100", "F", 0.10, "");
        // detall always writes a discount of 0, so the 5% on the family detail is set afterwards.
        Dades.exec("UPDATE DetallExcepcionsTarifes SET DETA_DTE=5 WHERE DETA_DETALL=3");
        // Scale on detail 2: from quantity 10 the fixed price becomes 1.95.
        Dades.insert("EscalatExcepcionsTarifes", "ESTA_ESCALAT", 1, "ESTA_TIPUS", "C", "ESTA_TARIFA", "1001", "ESTA_DETALL", 2,
                "ESTA_QUANTITAT", 10.0, "ESTA_PREU", "F", "ESTA_TIPUSDTE1", 1, "ESTA_DTE", 0.0, "ESTA_PREUFIX", 1.95);
        // Bundle 900 has its own prices at 0. For client 1003 (tariff 3) its price is 2 x 0.50 + 1
        // x 2.00 = 3.00.
        Dades.article("900", "Pack aperitiu", "A04", 0, 0, 0, "ALI", "ALI1", "ALI11");
        Dades.insert("Bundles", "pare", "900", "fill", "100", "unitats", 2.0);
        Dades.insert("Bundles", "pare", "900", "fill", "200", "unitats", 1.0);
    }

    /**
     * Every detail gets discount type 1, no dates and no increment; only price fields and the test
     * type vary.
     */
    static void detall(int detall, String tipus, String tarifa, String testTipus, String producte, String preu, double preuFix, String avis) {
        Dades.insert("DetallExcepcionsTarifes", "DETA_DETALL", detall, "DETA_TIPUS", tipus, "DETA_TARIFA", tarifa,
                "DETA_PRODUCTE", producte, "DETA_PREU", preu, "DETA_TIPUSDTE1", 1, "DETA_DTE", 0.0, "DETA_PREUFIX", preuFix,
                "DETA_AVIS", avis, "DETA_DATAINICI", null, "DETA_DATAFI", null, "DETA_INCREMENT", 0.0, "DETA_TESTTIPUS", testTipus);
    }

    /**
     * Sets both the comanda and linies fields, which linia and the edit test use afterwards.
     */
    private EntradaArticlesActivity entrada(int codiClient, String codiArticle) {
        comanda = comanda(codiClient);
        linies = linies(comanda);
        EntradaArticlesActivity entrada = obre(linies, R.id.linies_comanda_novaLiniaButton, EntradaArticlesActivity.class);
        type(entrada, R.id.entrada_codiArticleTextView, codiArticle);
        return entrada;
    }

    private String preu(int codiClient, String codiArticle) {
        return text(entrada(codiClient, codiArticle), R.id.entrada_preuEditText);
    }

    /**
     * Returns null when the line was never saved or has been deleted.
     */
    private LiniaComanda linia(int linia) {
        DAO dao = Dades.dao();
        LiniaComanda found = new LiniaComandaDAO(dao).find(comanda.getCodiComanda(), linia);
        dao.close();
        return found;
    }

    @Test
    public void clientExceptionFixedPriceEntersTheLine() {
        EntradaArticlesActivity entrada = entrada(1001, "100");
        assertEquals("Cola llauna", text(entrada, R.id.entrada_descripcioTextView));
        assertEquals("0.45", text(entrada, R.id.entrada_preuEditText));
        assertEquals("0.00", text(entrada, R.id.entrada_dteEditText));
        entrada.findViewById(R.id.entrada_entrarButton).performClick();
        assertEquals("Entrat a la comanda", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(entrada, R.id.entrada_codiArticleTextView));
        assertEquals(0.45, linia(1).getImportLinia().doubleValue(), 1e-9);
    }

    @Test
    public void tariffPriceWithoutAnExceptionInForce() {
        // Client 1002 has no exception, so tariff 2 gives preu2 0.55. Client 1003's out-of-force
        // exception leaves preu3 0.50.
        assertEquals("0.55", preu(1002, "100"));
        assertEquals("0.50", preu(1003, "100"));
    }

    @Test
    public void familyDetailAppliesWhenNoArticleDetailExists() {
        EntradaArticlesActivity entrada = entrada(1001, "101");
        // Article 101 has no article detail for 1001, so the family detail applies: 0.53, the
        // article's second price, with 5.00 discount. Clearing the discount then saves 0.53.
        assertEquals("0.53", text(entrada, R.id.entrada_preuEditText));
        assertEquals("5.00", text(entrada, R.id.entrada_dteEditText));
        type(entrada, R.id.entrada_dteEditText, "");
        entrada.findViewById(R.id.entrada_entrarButton).performClick();
        assertEquals(0.53, linia(1).getImportLinia().doubleValue(), 1e-9);
    }

    @Test
    public void scalePriceFromItsQuantity() {
        EntradaArticlesActivity entrada = entrada(1001, "200");
        assertEquals("2.10", text(entrada, R.id.entrada_preuEditText));
        // Starting from 1 unit, eight presses reach 9.0 and the price stays 2.10. The ninth
        // reaches 10, the scale quantity, and the price becomes 1.95.
        for (int i = 0; i < 8; i++) entrada.findViewById(R.id.entrada_mesButton).performClick();
        assertEquals("9.0", text(entrada, R.id.entrada_unitatsTextView));
        assertEquals("2.10", text(entrada, R.id.entrada_preuEditText));
        entrada.findViewById(R.id.entrada_mesButton).performClick();
        assertEquals("1.95", text(entrada, R.id.entrada_preuEditText));
    }

    @Test
    public void bundleIsTheSumOfItsPartsTimesTheirQuantities() {
        assertEquals("3.00", preu(1003, "900"));
    }

    @Test
    public void emptyPriceSavesNothing() {
        EntradaArticlesActivity entrada = entrada(1001, "100");
        // An empty price is refused with a toast and no line is written.
        type(entrada, R.id.entrada_preuEditText, "");
        entrada.findViewById(R.id.entrada_entrarButton).performClick();
        assertEquals("Cal entrar un preu", ShadowToast.getTextOfLatestToast());
        assertNull(linia(1));
    }

    @Test
    public void editAndDeleteALineAndTheTotalFollows() {
        EntradaArticlesActivity entrada = entrada(1002, "100");
        entrada.findViewById(R.id.entrada_entrarButton).performClick();
        entrada.onBackPressed();
        retorna(linies, entrada);
        assertEquals("0.55€", text(linies, R.id.linies_comanda_totalTextView));

        AppTest.clickRow((ListView) linies.findViewById(R.id.linies_comanda_list), 0);
        EntradaArticlesActivity editor = segueix(linies, EntradaArticlesActivity.class);
        editor.findViewById(R.id.entrada_mesButton).performClick();
        // Two units at 0.55 with 10% off: 2 x 0.55 x 0.9 = 0.99.
        type(editor, R.id.entrada_dteEditText, "10");
        editor.findViewById(R.id.entrada_entrarButton).performClick();
        retorna(linies, editor);
        assertEquals(2.0, linia(1).getUnitats().doubleValue(), 1e-9);
        assertEquals("0.99€", text(linies, R.id.linies_comanda_totalTextView));

        AppTest.clickRow((ListView) linies.findViewById(R.id.linies_comanda_list), 0);
        editor = segueix(linies, EntradaArticlesActivity.class);
        idle();
        // Fires the options menu's delete item directly, then confirms the alert with its positive
        // button.
        editor.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_entrada_articles_esborrarLinia, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Línia esborrada", ShadowToast.getTextOfLatestToast());
        retorna(linies, editor);
        assertNull(linia(1));
        assertEquals("0.00€", text(linies, R.id.linies_comanda_totalTextView));
    }
}
