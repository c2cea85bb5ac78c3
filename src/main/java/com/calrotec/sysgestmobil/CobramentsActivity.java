/*
 * Records payments against one client's invoices. Typing a client code, or picking a client from
 * ClientsActivity, looks the client up and lists its invoices; ticking an invoice adds it to
 * facturesPerCobrar and sets its selected flag through facturaDAO. The pay button opens a
 * CobrarDialog and inserts one Cobrament per ticked invoice. Every insert, edit or delete then
 * rebuilds the invoice list, which clears all ticks and shows again the payments of the invoice at
 * posFactura. Both adapters read the factures and cobraments fields when they draw, so each field
 * is loaded before its adapter is set. The DAO opened in onCreate is closed in onDestroy.
 */
package com.calrotec.sysgestmobil;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calrotec.sysgestmobil.etc.CobrarDialog;
import com.calrotec.sysgestmobil.etc.Scaler;
import com.calrotec.sysgestmobil.etc.Utils;
import com.calrotec.sysgestmobil.model.Client;
import com.calrotec.sysgestmobil.model.ClientDAO;
import com.calrotec.sysgestmobil.model.Cobrament;
import com.calrotec.sysgestmobil.model.CobramentDAO;
import com.calrotec.sysgestmobil.model.DAO;
import com.calrotec.sysgestmobil.model.Factura;
import com.calrotec.sysgestmobil.model.FacturaDAO;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class CobramentsActivity extends AppCompatActivity {
	/**
	 * Request code for the client picker; onActivityResult matches on it.
	 */
	static final int CLIENTS_ACTIVITY = 100;

	private DAO dao;
	private FacturaDAO facturaDAO;
	private CobramentDAO cobramentDAO;
	private EditText etCodiClient;
	private ImageView ivBuscarClient;
	private TextView tvNomClient;
	private ListView lvFactures;
	private Button btCobrar;
	private ListView lvCobraments;
	private TextView tvFactura;
	private Button btResumCobraments;

	private Client client = null;
	private List<Factura> factures = null;
	private List<Cobrament> cobraments = null;
	/**
	 * Row index of the invoice last clicked or ticked, kept across refreshes so the same invoice's
	 * payments can be shown again.
	 */
	private int posFactura = 0;

	/**
	 * Invoices ticked for payment, mirrored by each invoice's "S"/"N" selected flag; emptied on
	 * every refresh and whenever the client code matches no client.
	 */
	List<Factura> facturesPerCobrar = new ArrayList<Factura>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.cobraments);
		Scaler.scaleLayout(getApplicationContext(), 600, 1024, findViewById(R.id.cobraments_main), false, 1.0f);

		dao = new DAO(getBaseContext());
		facturaDAO = new FacturaDAO(dao);
		cobramentDAO = new CobramentDAO(dao);

		setTitle(getText(R.string.app_name) + " - " + getText(R.string.cobraments));

		etCodiClient = (EditText) findViewById(R.id.cobraments_codiClient);
		etCodiClient.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable edit) {}
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
			// Runs on every keystroke, so typing "12" looks up client 1 and then client 12.
			public void onTextChanged(CharSequence text, int start, int before, int count) {
				Integer codiClient = 0;
				try {
					// Empty or non-numeric text throws here and leaves the code at 0, which is
					// then looked up like any other code.
					codiClient = Integer.valueOf(etCodiClient.getText().toString().trim());
				} catch (Exception e) {}
				client = new ClientDAO(dao).find(codiClient);
				if (client != null) {
					tvNomClient.setText(client.getNom());
					// false leaves the payment list empty until the user picks an invoice.
					actualitzarLlistaFactures(false);
				} else {
					tvNomClient.setText("");
					lvFactures.setAdapter(null);
					// Invoices ticked for the previous client can no longer be paid.
					facturesPerCobrar.clear();
					facturaDAO.desselecionarTot();
					actualitzarBotoCobrar();
				}
			}
		});

		ivBuscarClient = (ImageView) findViewById(R.id.cobraments_buscarClient);
		ivBuscarClient.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CobramentsActivity.this, ClientsActivity.class);
				intent.putExtra("MODE", "COBRAMENTS");
				// The chosen code comes back through onActivityResult, which writes it into
				// etCodiClient and so fires the watcher above.
				startActivityForResult(intent, CLIENTS_ACTIVITY);
			}
		});

		tvNomClient = (TextView) findViewById(R.id.cobraments_nomClient);

		lvFactures = ((ListView) findViewById(R.id.cobraments_lvFactures));
		btCobrar = (Button) findViewById(R.id.cobraments_btCobrar);
		btCobrar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final CobrarDialog cb = new CobrarDialog(CobramentsActivity.this);
				// Starts from the outstanding total of the ticked invoices, with cash type "E" and
				// nothing to delete yet.
				cb.setImportACobrar(totalACobrar());
				cb.setTipus("E");
				cb.setObservacions("");
				cb.activaEsborrar(false);
				// Several invoices are each paid in full, so the amount is fixed; a single invoice
				// may take a partial amount typed in the dialog.
				if (facturesPerCobrar.size() > 1) {
					cb.setModificarImport(false);
				} else {
					cb.setModificarImport(true);
				}

				cb.setCobrarListener(new CobrarDialog.CobrarListener() {
					public void onCobrar() {
						if (facturesPerCobrar.size() > 1) {
							for (Factura factura : facturesPerCobrar) {
								int linia = cobramentDAO.maxLinia(factura.getId());
	
	                            Cobrament cobrament = new Cobrament();
	                            cobrament.setIdFactura(factura.getId());
	                            // Pays the invoice's outstanding balance; pendent 100.00 with
	                            // cobrat 40.00 records 60.00.
	                            cobrament.setImportCobrat(factura.getPendent().subtract(factura.getCobrat()));
	                            cobrament.setLinia(linia + 1);
	                            cobrament.setObservacions(cb.getObservacions());
	                            cobrament.setTipus(cb.getTipus());
	                            cobramentDAO.insert(cobrament);
							}
						} else {
							// The pay button is only enabled when at least one invoice is ticked,
							// so index 0 exists here.
							Factura factura = facturesPerCobrar.get(0);
							int linia = cobramentDAO.maxLinia(factura.getId());

							Cobrament cobrament = new Cobrament();
                            cobrament.setIdFactura(factura.getId());
                            cobrament.setImportCobrat(cb.getImportACobrar());
                            cobrament.setLinia(linia + 1);
                            cobrament.setObservacions(cb.getObservacions());
                            cobrament.setTipus(cb.getTipus());
                            cobramentDAO.insert(cobrament);
						}
                        // true makes the refresh clear the ticks, reload the balances and show the
                        // payments of the invoice at posFactura.
                        actualitzarLlistaFactures(true);
                    }

					public void onEsborrar() {
						// NOOP
					}
				});
				cb.show();
			}
		});

		lvCobraments = (ListView) findViewById(R.id.cobraments_lvCobraments);
		lvCobraments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// AdapterCobraments.getView tags each row with its Cobrament.
				final Cobrament cobrament = (Cobrament) view.getTag();

				final CobrarDialog cb = new CobrarDialog(CobramentsActivity.this);
				cb.setImportACobrar(cobrament.getImportCobrat());
				cb.setObservacions(cobrament.getObservacions());
				cb.setTipus(cobrament.getTipus());
				cb.setModificarImport(true);
                // An existing payment may have its amount changed or be deleted.
                cb.activaEsborrar(true);

                cb.setCobrarListener(new CobrarDialog.CobrarListener() {
					public void onCobrar() {
						// Changes the listed object in place and then writes it back with update.
						cobrament.setImportCobrat(cb.getImportACobrar());
						cobrament.setTipus(cb.getTipus());
						cobrament.setObservacions(cb.getObservacions());
						cobramentDAO.update(cobrament);
						actualitzarLlistaFactures(true);
					}

					public void onEsborrar() {
						cobramentDAO.delete(cobrament);
						actualitzarLlistaFactures(true);
					}
				});
				cb.show();
			}
		});

		tvFactura = (TextView) findViewById(R.id.cobraments_tvFactura);

		btResumCobraments = (Button) findViewById(R.id.cobraments_btResumCobraments);
		btResumCobraments.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CobramentsActivity.this, CobramentsResumActivity.class);
                startActivity(intent);
			}
		});

		etCodiClient.requestFocus();
		// Nothing is ticked yet, so the button starts disabled with its bare label.
		actualitzarBotoCobrar();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case (CLIENTS_ACTIVITY) : {
				// resultCode is not checked; only the presence of the CODICLIENT extra decides
				// whether the field is filled.
				if (data != null && data.hasExtra("CODICLIENT")) {
					Integer codiClient = data.getIntExtra("CODICLIENT", 0);
					// Setting the text fires the watcher, which loads the client and its invoices.
					etCodiClient.setText(codiClient.toString());
				}
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (dao != null) {
			dao.close();
		}
		super.onDestroy();
	}

	/**
	 * Informa del text del botó  cobrar
	 */
	private void actualitzarBotoCobrar() {
		if (facturesPerCobrar.size() > 0) {
			btCobrar.setEnabled(true);
			// A 60 total reads as the cobrar label followed by 60.00 €, with the separators of the
			// default locale.
			DecimalFormat df = new DecimalFormat("#,##0.00 €");
			btCobrar.setText(getText(R.string.cobrar) + " " + df.format(totalACobrar()));
		} else {
			btCobrar.setEnabled(false);
			btCobrar.setText(getText(R.string.cobrar));
		}
	}

	/**
	 * Sums pendent minus cobrat over the ticked invoices as doubles and rounds the result half up
	 * to two decimals, so 60.00 plus 25.50 gives 85.50.
	 */
	private BigDecimal totalACobrar() {
		double total = 0.0;
		for (Factura factura : facturesPerCobrar) {
			total += factura.getPendent().doubleValue() - factura.getCobrat().doubleValue();
		}
		return (new BigDecimal(total)).setScale(2, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Fa un refresc de la llista de factures
	 *
	 */
	private void actualitzarLlistaFactures(boolean mostrarCobraments) {
		// Neteja la llista de factures escollides per a cobrar
		facturesPerCobrar.clear();
		// Clears the selected flag in storage as well, so no invoice is shown ticked once the list
		// is empty.
		facturaDAO.desselecionarTot();

		// Needs a non-null client; it is only reached after a lookup found one or from actions on
		// that client's lists.
		factures = facturaDAO.list(client.getCodiClient());

		// The new adapter reads factures when it draws, so the field must be assigned first.
		lvFactures.setAdapter(new AdapterFactures(getApplicationContext()));
		// The payment list stays empty until an invoice is shown again below or clicked.
		lvCobraments.setAdapter(null);
		tvFactura.setText("");

		actualitzarBotoCobrar();

		if (mostrarCobraments == true) {
			// Scrolls to the invoice last clicked or ticked so the user sees the payment just
			// added, edited or deleted.
			lvFactures.setSelection(posFactura);
			Factura factura = (Factura) lvFactures.getAdapter().getItem(posFactura);
			if (factura != null) {
				actualitzarLlistaCobraments(factura);
			}
		}
	}

	private void actualitzarLlistaCobraments(Factura factura) {
		// A missing date prints as an empty string; the due date gets a "Venc.: " prefix.
		String dataFactura = (factura.getDataFactura() != null ? Utils.formatData(factura.getDataFactura()) : "");
		String dataVenciment = (factura.getDataVenciment() != null ? "Venc.: " + Utils.formatData(factura.getDataVenciment()) : "");
		tvFactura.setText(factura.getFactura() + " " + dataFactura + " " + dataVenciment);
		// Loaded before the adapter is set, because AdapterCobraments reads this field.
		cobraments = cobramentDAO.list(factura.getId());
		lvCobraments.setAdapter(new AdapterCobraments(getApplicationContext()));
	}

    /**
     * Draws the factures field; each row carries a checkbox that adds its invoice to
     * facturesPerCobrar or removes it.
     */
    private class AdapterFactures extends BaseAdapter {
		private Context context;

		public AdapterFactures(Context appContext) {
			this.context = appContext;
		}

		public int getCount() {
			return factures.size();
		}

		/**
		 * A negative position yields null rather than an index error.
		 */
		public Factura getItem(int position) {
			if (position >= 0)
				return factures.get(position);
			else
				return null;
		}

		public long getItemId(int position) {
			Factura factura = factures.get(position);
			// The invoice id is narrowed to int and then widened back to long.
			return factura.getId().intValue();
		}

		/**
		 * Rows are recycled, so the click and check listeners are set again on each call with this
		 * row's invoice and position.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(context).inflate(R.layout.factura_list_item, null);

			final Factura factura = getItem(position);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Remembered so that a refresh after a payment shows this invoice again.
					posFactura = position;
					actualitzarLlistaCobraments(factura);
				}
			});
			convertView.setTag(factura);

			TextView tvFacturaNum = (TextView) convertView.findViewById(R.id.factura_tvFactura);
			TextView tvDataFactura = (TextView) convertView.findViewById(R.id.factura_tvDataFactura);
			TextView tvDataVenciment = (TextView) convertView.findViewById(R.id.factura_tvDataVenciment);
			TextView tvImport = (TextView) convertView.findViewById(R.id.factura_tvImport);
			TextView tvPendent = (TextView) convertView.findViewById(R.id.factura_tvPendent);
			CheckBox cbPerCobrar = (CheckBox) convertView.findViewById(R.id.factura_cbPerCobrar);
			// The listener is set before setChecked below, so restoring a recycled row's state
			// fires it; a state the invoice already has changes nothing.
			cbPerCobrar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Without this guard, drawing again a row whose invoice is already ticked
					// would add that invoice to facturesPerCobrar a second time and double its
					// amount in the total.
					if (isChecked == "S".equals(factura.getSelected())) return;
					if (isChecked) {
						facturesPerCobrar.add(factura);
						// Keeps the stored flag and the in-memory flag in step, since the guard
						// above reads the in-memory one.
						facturaDAO.selecionar(factura, true);
						factura.setSelected("S");
						posFactura = position;
					} else {
						facturesPerCobrar.remove(factura);
						facturaDAO.selecionar(factura, false);
						factura.setSelected("N");
						posFactura = position;
					}
					actualitzarBotoCobrar();
				}
			});

			// Outstanding balance of the invoice, shown in the pending column and used to hide the
			// checkbox.
			double pendent = factura.getPendent().doubleValue() - factura.getCobrat().doubleValue();

			tvFacturaNum.setText(factura.getFactura());
			tvDataFactura.setText(Utils.formatData(factura.getDataFactura()));
			tvDataVenciment.setText(Utils.formatData(factura.getDataVenciment()));
			tvImport.setText(factura.getFmtValor());
			tvPendent.setText((new DecimalFormat("#,##0.00")).format(pendent));

			if ("S".equals(factura.getSelected())) {
				cbPerCobrar.setChecked(true);
			} else {
				cbPerCobrar.setChecked(false);
			}
			// A balance within 0.001 of zero counts as settled, so 100.00 billed and 100.00 paid
			// hides the checkbox and the invoice cannot be ticked.
			if (Math.abs(pendent) < 0.001) {
				cbPerCobrar.setVisibility(CheckBox.INVISIBLE);
			} else {
				cbPerCobrar.setVisibility(CheckBox.VISIBLE);
			}

			return convertView;
		}
	}

	/**
	 * Draws the cobraments field loaded by actualitzarLlistaCobraments.
	 */
	private class AdapterCobraments extends BaseAdapter {
		private Context context;

		public AdapterCobraments(Context context) {
			this.context = context;
		}

		public int getCount() {
			return cobraments.size();
		}

		public Cobrament getItem(int position) {
			return cobraments.get(position);
		}

		public long getItemId(int position) {
			// The row position serves as the id, since the click handler reads the payment from
			// the row's tag.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(context).inflate(R.layout.cobrament_list_item, null);

			Cobrament cobrament = getItem(position);
			// Read back by the lvCobraments click handler to edit or delete this payment.
			convertView.setTag(cobrament);

			TextView tvImport = (TextView) convertView.findViewById(R.id.cobrament_tvImport);
			TextView tvTipus = (TextView) convertView.findViewById(R.id.cobrament_tvTipus);

			tvImport.setText(cobrament.getFmtImportCobrat());
			// Only type "E" shows the efectiu label; every other type shows the tal_ label.
			if ("E".equals(cobrament.getTipus())) {
				tvTipus.setText(R.string.efectiu);
			} else {
				tvTipus.setText(R.string.tal_);				
			}

			return convertView;
		}
	}
}
