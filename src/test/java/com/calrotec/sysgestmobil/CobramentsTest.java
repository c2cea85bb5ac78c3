/*
 * Drives the payments screen under Robolectric, from the launcher's button down to the saved
 * payments and their summary. setUp loads the base data through Dades and adds four invoices,
 * three for client 1001 and one for 1002. It then opens the payments activity and types client
 * 1001, so the invoice list holds that client's three invoices. The helpers read rows of the
 * invoice and payment lists, tick an invoice and fetch the newest dialog. The tests tick invoices,
 * pay through the dialog and then check pending amounts, payment rows and the summary's counts and
 * totals.
 */
package com.calrotec.sysgestmobil;

import static com.calrotec.sysgestmobil.AppTest.idle;
import static com.calrotec.sysgestmobil.AppTest.launcher;
import static com.calrotec.sysgestmobil.AppTest.obre;
import static com.calrotec.sysgestmobil.AppTest.text;
import static com.calrotec.sysgestmobil.AppTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calrotec.sysgestmobil.etc.CobrarDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * J12 payments and J13 their summary, from the launcher's payments button.
 */
@RunWith(RobolectricTestRunner.class)
public class CobramentsTest {

    private CobramentsActivity cobraments;
    private ListView factures;

    @Before
    public void setUp() {
        Dades.omple();
        // F-345 is unpaid (242 pending), F-360 is half paid (121 value, 60.5 pending) and F-370
        // has nothing pending, which is why its checkbox is expected to be hidden.
        factura(501, 1001, "F-345", 242.0, 242.0);
        factura(502, 1001, "F-360", 121.0, 60.5);
        factura(503, 1001, "F-370", 50.0, 0.0);
        factura(504, 1002, "A-12", 80.0, 80.0);
        cobraments = obre(launcher(), R.id.main_cobramentsButton, CobramentsActivity.class);
        factures = cobraments.findViewById(R.id.cobraments_lvFactures);
        type(cobraments, R.id.cobraments_codiClient, "1001");
        idle();
    }

    /**
     * Writes one Factures row with fixed dates, diari 1, nothing collected yet and selected "N".
     * SyncTest reuses it to seed a local invoice.
     */
    static void factura(int id, int codiClient, String factura, double valor, double pendent) {
        Dades.insert("Factures", "id", id, "codiClient", codiClient, "factura", factura, "dataFactura", "20261015",
                "dataVenciment", "20261115", "valor", valor, "pendent", pendent, "diari", 1, "cobrat", 0.0, "selected", "N");
    }

    /**
     * idle runs first so the ListView has laid out its children; getChildAt then counts from the
     * first visible row, which matches the position while the list fits on screen.
     */
    private View row(int position) {
        idle();
        return factures.getChildAt(position);
    }

    private String pendent(int position) {
        return ((TextView) row(position).findViewById(R.id.factura_tvPendent)).getText().toString();
    }

    private void tick(int position) {
        row(position).findViewById(R.id.factura_cbPerCobrar).performClick();
    }

    /**
     * Re-read after each click, because clicking a payment row or the pay button can put up a new
     * dialog.
     */
    private CobrarDialog dialog() {
        return (CobrarDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Joins a payment row's amount and type, for example "100.00 Efectiu".
     */
    private String cobrament(int position) {
        idle();
        View row = ((ListView) cobraments.findViewById(R.id.cobraments_lvCobraments)).getChildAt(position);
        return ((TextView) row.findViewById(R.id.cobrament_tvImport)).getText() + " "
                + ((TextView) row.findViewById(R.id.cobrament_tvTipus)).getText();
    }

    @Test
    public void j12_payPartOfAnInvoiceInCash() {
        assertEquals("Bar Centre SL", text(cobraments, R.id.cobraments_nomClient));
        assertEquals(3, factures.getCount());
        assertFalse(cobraments.findViewById(R.id.cobraments_btCobrar).isEnabled());
        // Row 2 is F-370, whose pending is 0, so it cannot be ticked.
        assertEquals(View.INVISIBLE, row(2).findViewById(R.id.factura_cbPerCobrar).getVisibility());

        tick(0);
        assertTrue(cobraments.findViewById(R.id.cobraments_btCobrar).isEnabled());
        // The button label carries the sum of the ticked pending amounts, here only F-345's
        // 242.00.
        assertEquals("Cobrar 242.00 €", text(cobraments, R.id.cobraments_btCobrar));
        cobraments.findViewById(R.id.cobraments_btCobrar).performClick();
        EditText importACobrar = dialog().findViewById(R.id.cobrar_etImport);
        assertTrue(importACobrar.isEnabled());
        assertEquals("242.00", importACobrar.getText().toString());
        // A new payment has nothing to delete, so the delete button is gone.
        assertEquals(View.GONE, dialog().findViewById(R.id.cobrar_btEsborrar).getVisibility());
        // Paying 100 of 242 leaves 142.00 pending. Pressing pay closes the dialog, lists the cash
        // payment and clears the tick.
        importACobrar.setText("100");
        dialog().findViewById(R.id.cobrar_btCobrar).performClick();
        assertFalse(dialog().isShowing());

        assertEquals("142.00", pendent(0));
        assertEquals("100.00 Efectiu", cobrament(0));
        assertFalse(((CheckBox) row(0).findViewById(R.id.factura_cbPerCobrar)).isChecked());
    }

    @Test
    public void j12_twoInvoicesArePaidTheirOwnPending() {
        tick(0);
        tick(1);
        cobraments.findViewById(R.id.cobraments_btCobrar).performClick();
        // With two invoices ticked the amount cannot be edited and shows the sum of both pendings:
        // 242 + 60.5 = 302.50. Each invoice is then paid its own pending.
        assertFalse(dialog().findViewById(R.id.cobrar_etImport).isEnabled());
        assertEquals("302.50", ((EditText) dialog().findViewById(R.id.cobrar_etImport)).getText().toString());
        dialog().findViewById(R.id.cobrar_rbTalo).performClick();
        dialog().findViewById(R.id.cobrar_btCobrar).performClick();
        assertEquals("0.00", pendent(0));
        assertEquals("0.00", pendent(1));
        // Once an invoice's pending reaches 0.00, its checkbox is hidden, like F-370's in setUp.
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.factura_cbPerCobrar).getVisibility());
    }

    @Test
    public void j12_aTickedInvoiceCountsOnceAndGoesWithItsClient() {
        tick(0);
        // ListView hands a row of another, unticked invoice back to draw the ticked one.
        factures.getAdapter().getView(0, row(1), factures);
        // The label still reads 242.00 after the row is redrawn from another invoice's view, so a
        // tick is neither lost nor counted twice. An unknown client code clears the selection,
        // which disables the button.
        assertEquals("Cobrar 242.00 €", text(cobraments, R.id.cobraments_btCobrar));
        type(cobraments, R.id.cobraments_codiClient, "9999");
        assertFalse(cobraments.findViewById(R.id.cobraments_btCobrar).isEnabled());
    }

    @Test
    public void j12_editAPaymentToAChequeThenDeleteIt() {
        tick(1);
        cobraments.findViewById(R.id.cobraments_btCobrar).performClick();
        dialog().findViewById(R.id.cobrar_btCobrar).performClick();
        assertEquals("60.50 Efectiu", cobrament(0));

        ListView lvCobraments = cobraments.findViewById(R.id.cobraments_lvCobraments);
        // Clicking a saved payment reopens the dialog on that payment, where delete is offered.
        lvCobraments.performItemClick(lvCobraments.getChildAt(0), 0, 0);
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.cobrar_btEsborrar).getVisibility());
        ((EditText) dialog().findViewById(R.id.cobrar_etImport)).setText("50");
        dialog().findViewById(R.id.cobrar_rbTalo).performClick();
        dialog().findViewById(R.id.cobrar_btCobrar).performClick();
        assertEquals("50.00 Taló", cobrament(0));
        // Editing the payment from 60.50 to 50 leaves 60.50 - 50 = 10.50 pending. Deleting it
        // later gives back the full 60.50.
        assertEquals("10.50", pendent(1));

        lvCobraments.performItemClick(lvCobraments.getChildAt(0), 0, 0);
        assertEquals("50.00", ((EditText) dialog().findViewById(R.id.cobrar_etImport)).getText().toString());
        dialog().findViewById(R.id.cobrar_btEsborrar).performClick();
        idle();
        assertEquals(0, lvCobraments.getCount());
        assertEquals("60.50", pendent(1));
    }

    @Test
    public void j13_summaryCountsAndTotalsCashAndCheques() {
        tick(0);
        // Paying 100.25 in cash leaves F-345 at 141.75.
        cobraments.findViewById(R.id.cobraments_btCobrar).performClick();
        ((EditText) dialog().findViewById(R.id.cobrar_etImport)).setText("100.25");
        dialog().findViewById(R.id.cobrar_btCobrar).performClick();
        tick(0);
        // Both invoices are paid by cheque at their pendings, 141.75 + 60.50 = 202.25. That makes
        // 1 cash payment and 2 cheques, 3 in all, totalling 100.25 + 202.25 = 302.50.
        tick(1);
        cobraments.findViewById(R.id.cobraments_btCobrar).performClick();
        dialog().findViewById(R.id.cobrar_rbTalo).performClick();
        dialog().findViewById(R.id.cobrar_btCobrar).performClick();

        CobramentsResumActivity resum = obre(cobraments, R.id.cobraments_btResumCobraments, CobramentsResumActivity.class);
        assertEquals("1", text(resum, R.id.cobraments_resum_tvNumeroEfectius));
        assertEquals("2", text(resum, R.id.cobraments_resum_tvNumeroTalons));
        assertEquals("3", text(resum, R.id.cobraments_resum_tvNumerosTotal));
        assertEquals("100.25", text(resum, R.id.cobraments_resum_tvImportEfectius));
        assertEquals("202.25", text(resum, R.id.cobraments_resum_tvImportTalons));
        assertEquals("302.50", text(resum, R.id.cobraments_resum_tvImportsTotal));
        // OK only finishes the summary activity.
        resum.findViewById(R.id.cobraments_resum_btOk).performClick();
        assertTrue(resum.isFinishing());
    }
}
