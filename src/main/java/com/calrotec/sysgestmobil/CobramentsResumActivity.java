/*
 * Shows a summary of every stored payment. It loads them all through cobramentDAO.list() with no
 * invoice filter, counts and sums type "E" separately from all other types, and displays each
 * count and amount with their totals. The OK button only closes the screen.
 */
package com.calrotec.sysgestmobil;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calrotec.sysgestmobil.etc.Scaler;
import com.calrotec.sysgestmobil.model.Cobrament;
import com.calrotec.sysgestmobil.model.CobramentDAO;
import com.calrotec.sysgestmobil.model.DAO;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.List;

public class CobramentsResumActivity extends AppCompatActivity {
	private DAO dao;
	private CobramentDAO cobramentDAO;
	private List<Cobrament> cobraments;

	private Button btOk;

	private TextView tvNumeroTalons;
	private TextView tvNumeroEfectius;
	private TextView tvNumeroTotal;

	private TextView tvImportTalons;
	private TextView tvImportEfectius;
	private TextView tvImportTotal;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.cobraments_resum);
		Scaler.scaleLayout(getApplicationContext(), 600, 1024, findViewById(R.id.cobraments_resum_main), false, 1.0f);

		setTitle(getText(R.string.app_name) + " - " + getText(R.string.resum_cobraments));

		btOk = (Button) findViewById(R.id.cobraments_resum_btOk);
		btOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		dao = new DAO(getBaseContext());
		cobramentDAO = new CobramentDAO(dao);
		cobraments = cobramentDAO.list();

		Integer numeroTalons = 0;
		Integer numeroEfectius = 0;

		BigDecimal importEfectius = new BigDecimal("0.0");
		BigDecimal importTalons = new BigDecimal("0.0");

		// Every payment falls in one of two groups: E payments of 20.00 and 15.50 plus one other
		// of 100.00 give 2 and 35.50, 1 and 100.00, and a total of 3 and 135.50.
		for (Cobrament cobrament : cobraments) {
			if ("E".equals(cobrament.getTipus())) {
				numeroEfectius++;
				importEfectius = importEfectius.add(cobrament.getImportCobrat());
			} else {
				numeroTalons++;
				importTalons = importTalons.add(cobrament.getImportCobrat());
			}
		}
		// Each group is rounded half up to two decimals before display, so the total shown is the
		// sum of the two rounded amounts.
		importEfectius = importEfectius.setScale(2, BigDecimal.ROUND_HALF_UP);
		importTalons = importTalons.setScale(2, BigDecimal.ROUND_HALF_UP);

		tvNumeroEfectius = (TextView) findViewById(R.id.cobraments_resum_tvNumeroEfectius);
		tvNumeroTalons = (TextView) findViewById(R.id.cobraments_resum_tvNumeroTalons);
		tvNumeroTotal = (TextView) findViewById(R.id.cobraments_resum_tvNumerosTotal);
		tvImportEfectius = (TextView) findViewById(R.id.cobraments_resum_tvImportEfectius);
		tvImportTalons = (TextView) findViewById(R.id.cobraments_resum_tvImportTalons);
		tvImportTotal = (TextView) findViewById(R.id.cobraments_resum_tvImportsTotal);

		DecimalFormat df = new DecimalFormat("#,##0.00");
		tvNumeroEfectius.setText(numeroEfectius.toString());
		tvNumeroTalons.setText(numeroTalons.toString());
		// The total count is the sum of both groups, because every payment is counted in exactly
		// one of them.
		tvNumeroTotal.setText(String.valueOf(numeroEfectius + numeroTalons));
		tvImportEfectius.setText(df.format(importEfectius));
		tvImportTalons.setText(df.format(importTalons));
		tvImportTotal.setText(df.format(importEfectius.add(importTalons)));
	}
}
