/*
 * A payment dialog. The caller fills it through the setters (amount, type, notes, whether the
 * amount is editable, whether delete shows) and registers a listener. From the callback, it reads
 * the values back through the getters. The listener must be set before the Collect or Delete
 * button is clicked.
 */
package com.calrotec.sysgestmobil.etc;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.calrotec.sysgestmobil.R;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Dialog to collect a payment: amount, type (cash "E" or cheque "T") and notes. Collect and delete
 * call the listener and close; cancel only closes.
 */
public class CobrarDialog extends Dialog {

    public interface CobrarListener {
        void onCobrar();
        void onEsborrar();
    }

    /**
     * Set only through setCobrarListener. The Collect and Delete clicks call it before dismiss.
     */
    private CobrarListener cobrarListener;
    private EditText etImport;
    private EditText etObservacions;
    private RadioButton rbEfectiu;
    private RadioButton rbTalo;
    private Button btEsborrar;

    public CobrarDialog(Context context) {
        super(context);
        setContentView(R.layout.cobrar);
        setTitle(R.string.cobrar);
        Scaler.scaleLayout(context, findViewById(R.id.cobrar_main), false);

        etImport = (EditText) findViewById(R.id.cobrar_etImport);
        etObservacions = (EditText) findViewById(R.id.cobrar_etObservacions);
        rbEfectiu = (RadioButton) findViewById(R.id.cobrar_rbEfectiu);
        rbTalo = (RadioButton) findViewById(R.id.cobrar_rbTalo);

        findViewById(R.id.cobrar_btCobrar).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The listener runs before dismiss, so within onCobrar the getters still read what
                // the user entered.
                cobrarListener.onCobrar();
                dismiss();
            }
        });
        btEsborrar = (Button) findViewById(R.id.cobrar_btEsborrar);
        btEsborrar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cobrarListener.onEsborrar();
                dismiss();
            }
        });
        findViewById(R.id.cobrar_btCancelar).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setImportACobrar(BigDecimal importACobrar) {
        // The amount is shown rounded to two decimals, half up: 12.345 shows as "12.35" and 7 as
        // "7.00".
        etImport.setText(importACobrar.setScale(2, RoundingMode.HALF_UP).toPlainString());
    }

    public BigDecimal getImportACobrar() {
        // The field text is parsed as it stands. Empty text, or text with a decimal comma such as
        // "12,50", makes new BigDecimal throw NumberFormatException.
        return new BigDecimal(etImport.getText().toString());
    }

    /**
     * Any value other than "E", null included, checks the cheque option.
     */
    public void setTipus(String tipus) {
        ("E".equals(tipus) ? rbEfectiu : rbTalo).setChecked(true);
    }

    public String getTipus() {
        // "E" only when the cash option is checked. Otherwise "T", even when neither option is
        // checked.
        return rbEfectiu.isChecked() ? "E" : "T";
    }

    public void setObservacions(String observacions) {
        etObservacions.setText(observacions);
    }

    public String getObservacions() {
        return etObservacions.getText().toString();
    }

    public void setModificarImport(boolean modificar) {
        // When disabled, the field still shows the amount, and getImportACobrar still reads it.
        etImport.setEnabled(modificar);
    }

    public void activaEsborrar(boolean activa) {
        // GONE takes the delete button out of the layout rather than just hiding it.
        btEsborrar.setVisibility(activa ? View.VISIBLE : View.GONE);
    }

    public void setCobrarListener(CobrarListener cobrarListener) {
        this.cobrarListener = cobrarListener;
    }
}
