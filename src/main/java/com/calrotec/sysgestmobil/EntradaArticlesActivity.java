/*
 * Adds article lines to an order, or edits one existing line when the MODE extra is "EDITARLINIA".
 * Typing a code, or picking one from the article list or the guide, loads the article and prices
 * it, through the exception routines in Utils or, for A04 articles without a fixed price, by
 * adding up their components. The enter button turns units, price and discount into a line amount.
 * In edit mode it then updates the line and closes; in add mode it stores a new line, clears the
 * form and may reopen the guide. Code that writes the code field clears buscarArticle first, so
 * the text watcher does not reload the article, and historic orders open with every input
 * disabled.
 */
package com.calrotec.sysgestmobil;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calrotec.sysgestmobil.etc.MutableDouble;
import com.calrotec.sysgestmobil.etc.MutableInteger;
import com.calrotec.sysgestmobil.etc.MutableString;
import com.calrotec.sysgestmobil.etc.Preu;
import com.calrotec.sysgestmobil.etc.Scaler;
import com.calrotec.sysgestmobil.etc.Utils;
import com.calrotec.sysgestmobil.model.Article;
import com.calrotec.sysgestmobil.model.ArticleDAO;
import com.calrotec.sysgestmobil.model.BundleDAO;
import com.calrotec.sysgestmobil.model.Client;
import com.calrotec.sysgestmobil.model.Comanda;
import com.calrotec.sysgestmobil.model.DAO;
import com.calrotec.sysgestmobil.model.LiniaComanda;
import com.calrotec.sysgestmobil.model.LiniaComandaDAO;
import com.calrotec.sysgestmobil.model.Mesura;
import com.calrotec.sysgestmobil.model.MesuraDAO;
import com.calrotec.sysgestmobil.model.ObservacioDAO;
import com.calrotec.sysgestmobil.model.ParamPrigest;
import com.calrotec.sysgestmobil.model.ParamPrigestDAO;
import com.calrotec.sysgestmobil.model.Parametres;
import com.calrotec.sysgestmobil.model.ParametresDAO;
import com.calrotec.sysgestmobil.model.TipusObservacioDAO;

import java.math.BigDecimal;

public class EntradaArticlesActivity extends AppCompatActivity {

	/**
	 * Request codes for the two pickers. Both let a result carry CODIARTICLE and POSICIO, and for
	 * GUIA_ACTIVITY a cancelled result also clears tornarGuia.
	 */
	static final int ARTICLES_ACTIVITY = 100;
	static final int GUIA_ACTIVITY = 200;

	/**
	 * "EDITARLINIA" edits liniaComanda and finishes after saving; any other value keeps the screen
	 * open to add new lines one after another.
	 */
	private String mode;
	private Comanda comanda;
	private Client client;
	private LiniaComanda liniaComanda;

	DAO dao;
	Parametres parametres;

	private EditText codiArticleTextView;
	private TextView descripcioTextView;
	private TextView unitatsCaixaTextView;
	private EditText preuEditText;
	private EditText dteEditText;
	private EditText observacionsEditText;
	private TextView unitatsTextView;
	private TextView textDteTextView;

	private Button entrarButton;
	private ImageButton buscarButton;
	private Button guiaButton;
	private Button mesButton;
	private Button menysButton;

	private RadioButton caixesRadioButton;
	private RadioButton unitatsRadioButton;
	private RadioButton pecesRadioButton;
	private Spinner tipusObservacions;
	private Spinner observacionsCodificades;
	private CheckBox cbManipulat;
	private CheckBox preu0CheckBox;

	/**
	 * Article now shown. In add mode, while it is null the enter button saves nothing and only
	 * moves focus back to the code field.
	 */
	private Article article = null;
	private Mesura mesura = null;

	private Cursor curTipusObser;
	private Cursor curObserCodif;

	/**
	 * Last position reported by the guide, sent back each time the guide is opened; it stays -1
	 * until a guide result carries POSICIO.
	 */
	private Integer posicioGuia = -1;

	/**
	 * Price cached for the current article. It is set back to null whenever another article is
	 * loaded or the form is cleared, so omplePreu computes it again.
	 */
	Preu preu = null;

	/**
	 * While false, the text watcher ignores edits; ompleArticle and buida clear it while they
	 * write the code field, which stops the lookup from running again from inside itself.
	 */
	boolean buscarArticle = true;
	/**
	 * True when the current article came from the guide, so a successful save reopens the guide at
	 * posicioGuia.
	 */
	boolean tornarGuia = false;

	@SuppressLint("SetTextI18n")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.entrada_articles);

		Scaler.scaleLayout(getApplicationContext(), 600, 1024, findViewById(R.id.entrada_main), false, 1);

		dao = new DAO(getBaseContext());
		parametres = new ParametresDAO(getApplicationContext()).llegir();
		
    	setTitle(getText(R.string.app_name) + " - " + getText(R.string.entrada_articles));
    	
		// MODE must be present: the equals call below needs a non-null value.
		mode = (String)getIntent().getSerializableExtra("MODE");
		comanda = (Comanda)getIntent().getSerializableExtra("COMANDA");
		client = (Client)getIntent().getSerializableExtra("CLIENT");
		if (mode.equals("EDITARLINIA")) {
			liniaComanda = (LiniaComanda)getIntent().getSerializableExtra("LINIACOMANDA");
		} else { 
			liniaComanda = null;
		}
		
		codiArticleTextView = findViewById(R.id.entrada_codiArticleTextView);
		
		// Si el codi article es només numeric
		if ("S".equals(parametres.getTeclatNumericCodiArticle())) {
			codiArticleTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else {
			codiArticleTextView.setInputType(InputType.TYPE_CLASS_TEXT);
		}
		
		// Runs a lookup on every edit of the code. A match gets a fresh price and fills the other
		// fields without rewriting the code text. No match clears those fields but leaves the
		// partly typed code in place. A typed match also stops the save from returning to the
		// guide.
		codiArticleTextView.addTextChangedListener(new TextWatcher(){
		    public void afterTextChanged(Editable s) {
		    	if (buscarArticle) {
				    article = new ArticleDAO(dao).find(codiArticleTextView.getText().toString());
				    if (article != null) {
				    	preu = null;
				    	ompleArticle(false);
				    	tornarGuia = false;
				    } else {
				    	buida(false);
				    }
		    	}
		    }
		    public void  beforeTextChanged(CharSequence s, int start, int count, int after){}
		    public void  onTextChanged(CharSequence s, int start, int before, int count){}
		}); 

		codiArticleTextView.requestFocus();
		
		// The historic checks repeated below disable each input in turn, so a historic order can
		// only be viewed.
		if (comanda.getHistoric().equals("S")) {
			codiArticleTextView.setEnabled(false);
		}
		
		descripcioTextView = findViewById(R.id.entrada_descripcioTextView);
		unitatsCaixaTextView = findViewById(R.id.entrada_unitatscaixaTextView);
		preuEditText = findViewById(R.id.entrada_preuEditText);
		textDteTextView = findViewById(R.id.entrada_textDteTextView);
		dteEditText = findViewById(R.id.entrada_dteEditText);
		
		if (comanda.getHistoric().equals("S")) {
			dteEditText.setEnabled(false);
		}
		
		buscarButton = findViewById(R.id.entrada_buscarButton);
		buscarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tornarGuia = false;
				Intent intent = new Intent(EntradaArticlesActivity.this, ArticlesActivity.class);
				intent.putExtra("COMANDA", comanda);
				startActivityForResult(intent, ARTICLES_ACTIVITY);
			}
		});
		
		if (comanda.getHistoric().equals("S")) {
			buscarButton.setEnabled(false);
		}
		
		guiaButton = findViewById(R.id.entrada_guiaButton);
		guiaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tornarGuia = true;
				Intent intent = new Intent(EntradaArticlesActivity.this, GuiaActivity.class);
				intent.putExtra("POSICIO", posicioGuia);
				intent.putExtra("CODICLIENT", comanda.getCodiClient());
				startActivityForResult(intent, GUIA_ACTIVITY);
			}
		});
		
		if (comanda.getHistoric().equals("S")) {
			guiaButton.setEnabled(false);
		}
		
		unitatsTextView = findViewById(R.id.entrada_unitatsTextView);
		
		if (comanda.getHistoric().equals("S")) {
			unitatsTextView.setEnabled(false);
		}
		
		mesButton = findViewById(R.id.entrada_mesButton);
		mesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The count skips zero going up: "1" gives 2.0, and "-1" gives 0, which becomes
				// 1.0. The price is then refreshed, because tiered prices depend on the count.
				Double unitats = Double.valueOf(unitatsTextView.getText().toString()) + 1;
				if (unitats == 0) unitats++;
				unitatsTextView.setText("" + unitats);
				omplePreu();
			}
		});

		if (comanda.getHistoric().equals("S")) {
			mesButton.setEnabled(false);
		}
		
		menysButton = findViewById(R.id.entrada_menysButton);
		menysButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The count also skips zero going down: "1" gives 0, which becomes -1.0, so the
				// field moves straight from 1 to -1.
				Double unitats = Double.valueOf(unitatsTextView.getText().toString()) - 1;
				if (unitats == 0) unitats--;
				unitatsTextView.setText("" + unitats);
				omplePreu();
			}
		});
		
		if (comanda.getHistoric().equals("S")) {
			menysButton.setEnabled(false);
		}
		
		caixesRadioButton = findViewById(R.id.entrada_caixesRadioGroup);
		pecesRadioButton = findViewById(R.id.entrada_pecesRadioGroup);
		unitatsRadioButton = findViewById(R.id.entrada_unitatsRadioGroup);

		if (comanda.getHistoric().equals("S")) {
			caixesRadioButton.setEnabled(false);
			pecesRadioButton.setEnabled(false);
			unitatsRadioButton.setEnabled(false);
		}
		
		// When box control is off, the box and piece options start hidden, but ompleArticle and
		// the edit block set them visible again according to each article's measure and units per
		// box.
		ParamPrigest prigest = new ParamPrigestDAO(dao).llegir();
		if ("S".equals(prigest.getControlCaixes())) {
			caixesRadioButton.setVisibility(View.VISIBLE);
			pecesRadioButton.setVisibility(View.VISIBLE);
		} else {
			caixesRadioButton.setVisibility(View.GONE);
			pecesRadioButton.setVisibility(View.GONE);
		}
		
		observacionsCodificades = findViewById(R.id.entrada_observacionsSpinner);
		
		if (comanda.getHistoric().equals("S")) {
			observacionsCodificades.setEnabled(false);
		}
		
		// These cursors stay open as long as the spinners use them and are closed in onDestroy;
		// the edit block also walks them to restore the stored selections.
		curObserCodif = new ObservacioDAO(dao).list();
		String[] fromObsCodif = new String[] {"descripcio"};
		int[] toObsCodif = new int[] { android.R.id.text1};
		SimpleCursorAdapter adapterObs = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, curObserCodif, fromObsCodif, toObsCodif);
		adapterObs.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		observacionsCodificades.setAdapter(adapterObs);
		
		tipusObservacions = findViewById(R.id.entrada_spTipusObservacions);
		
		if (comanda.getHistoric().equals("S")) {
			tipusObservacions.setEnabled(false);
		}
		
		curTipusObser = new TipusObservacioDAO(dao).list();		 
		String[] fromTipusObser = new String[] {"descripcio"};
		int[] toTipusObser = new int[] { android.R.id.text1};
	    SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, curTipusObser, fromTipusObser, toTipusObser);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		tipusObservacions.setAdapter(adapter);
		
		observacionsEditText = findViewById(R.id.entrada_observacionsEditText);
		
		if (comanda.getHistoric().equals("S") ) {
			observacionsEditText.setEnabled(false);
		}
		
		cbManipulat = findViewById(R.id.entrada_cbManipulat);

		if (comanda.getHistoric().equals("S") ) {
			cbManipulat.setEnabled(false);
		}

		if (prigest.getManipulat().equals("S") ) {
			cbManipulat.setVisibility(View.VISIBLE);
		} else {
			cbManipulat.setVisibility(View.GONE);
		}

		preu0CheckBox = findViewById(R.id.entrada_preu0CheckBox);
		
		if (comanda.getHistoric().equals("S") ) {
			preu0CheckBox.setEnabled(false);
		}
		
		entrarButton = findViewById(R.id.entrada_entrarButton);
		entrarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A price is required only when an article is loaded; with no article the check is
				// skipped and the later branches decide whether anything is saved.
				if ( (article != null) &&  ((preuEditText.getText() == null) || (preuEditText.getText().length() == 0)) ) {
					Toast toast = Toast.makeText(EntradaArticlesActivity.this, R.string.Cal_entrar_un_preu, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					preuEditText.requestFocus();
					return;
				}
				
				BigDecimal unitats = new BigDecimal("0.0");
				BigDecimal dte = new BigDecimal("0.0");
				BigDecimal importLinia = new BigDecimal("0.0");
				BigDecimal importBrut = new BigDecimal("0.0");
				
				if (article != null || mode.equals("EDITARLINIA")) {

					// Worked example: units 3, price 2.50 and discount 10 give importBrut 7.50,
					// totalDte 0.75 and importLinia 6.75. An empty discount counts as 0, but empty
					// or non-numeric units or price make the BigDecimal constructor throw.
					unitats = new BigDecimal(unitatsTextView.getText().toString());
					dte = new BigDecimal(dteEditText.getText().length() > 0 ? dteEditText.getText().toString() : "0");
					importBrut = unitats.multiply(new BigDecimal(preuEditText.getText().toString()));
					
					// Dividing by 100 always gives a terminating decimal, so this divide needs no
					// rounding context.
					BigDecimal totalDte = importBrut.multiply(dte.divide(new BigDecimal(100)));
					importLinia = importBrut.subtract(totalDte);

				} 
				// The edited line keeps its stored code, description and discount type. Measure is
				// written as 1 for units, 2 for pieces and 3 for boxes, and stays unchanged if no
				// option is checked.
				if (mode.equals("EDITARLINIA")) {
					liniaComanda
						.setUnitats(unitats)
						.setImportLinia(importLinia)
						.setDte(dte)
						.setTipusObservacions(String.valueOf(tipusObservacions.getSelectedItemId()))
						.setObserCodif((int) observacionsCodificades.getSelectedItemId())
						.setObservacions(observacionsEditText.getText().toString())
						.setPreu(new BigDecimal(preuEditText.getText().toString()))
						.setManipulat(cbManipulat.isChecked() ? "S" : "N");
					
					if (unitatsRadioButton.isChecked()) {
						// The ticked free-sample box is saved as the test flag "S", otherwise "N".
						liniaComanda.setMesura(1);
					} else if (pecesRadioButton.isChecked()) {
						liniaComanda.setMesura(2);
					} else if (caixesRadioButton.isChecked()) {
						liniaComanda.setMesura(3);
					}
					
					if (preu0CheckBox.isChecked()) {
						liniaComanda.setTestMostra("S");
					} else {
						liniaComanda.setTestMostra("N");
					}

					new LiniaComandaDAO(dao).actualitzarLinia(liniaComanda);
					finish();
					
				} else if (article != null){

					// The discount type comes from the cached price, which omplePreu set when the
					// article was loaded.
					LiniaComanda novaLinia = new LiniaComanda()
						.setCodiComanda(comanda.getCodiComanda())
						.setLinia(null)
						.setCodiArticle(article.getCodiArticle())
						.setDescripcio(article.getDescripcio())
						.setUnitats(unitats)
						.setPreu(new BigDecimal(preuEditText.getText().toString()))
						.setTipusDte(preu.getTipusDte())
						.setDte(dte)
						.setImportLinia(importLinia)
						.setTipusObservacions(String.valueOf(tipusObservacions.getSelectedItemId()))
						.setObserCodif((int) observacionsCodificades.getSelectedItemId())
						.setObservacions(observacionsEditText.getText().toString())
						.setManipulat(cbManipulat.isChecked() ? "S" : "N");
					
					if (unitatsRadioButton.isChecked()) {
						novaLinia.setMesura(1);
					} else if (pecesRadioButton.isChecked()) {
						novaLinia.setMesura(2);
					} else if (caixesRadioButton.isChecked()) {
						novaLinia.setMesura(3);
					}

					if (preu0CheckBox.isChecked()) {
						novaLinia.setTestMostra("S");
					} else {
						novaLinia.setTestMostra("N");
					}

					new LiniaComandaDAO(dao).gravarNovaLinia(novaLinia);
					
					Toast toast = Toast.makeText(EntradaArticlesActivity.this, R.string.Entrat_a_la_comanda, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				
					// Clearing sets article to null, so pressing enter again without a new code
					// stores nothing.
					buida(true);
					
					// When the article came from the guide, the guide reopens at its last position
					// so the next article can be picked.
					if (tornarGuia) {
						Intent intent = new Intent(EntradaArticlesActivity.this, GuiaActivity.class);
						intent.putExtra("POSICIO", posicioGuia);
						intent.putExtra("CODICLIENT", comanda.getCodiClient());
						startActivityForResult(intent, ARTICLES_ACTIVITY);
					}
					
				}
				
				codiArticleTextView.requestFocus();
				
			}
		});
		
		if (comanda.getHistoric().equals("S")) {
			entrarButton.setEnabled(false);
		}
		
		
		if (mode.equals("EDITARLINIA")) {
			// Edit mode loads the article and its measure again from the stored line, so the
			// labels and the visible options match the current catalogue.
			article = new ArticleDAO(dao).find(liniaComanda.getCodiArticle());
			mesura = new MesuraDAO(dao).find(article.getMesura());

			codiArticleTextView.setEnabled(false);
			buscarButton.setEnabled(false);
			guiaButton.setEnabled(false);
			// Setting the code fires the text watcher, which reloads the article and fills
			// description, price, discount and measure with catalogue defaults. The lines after it
			// overwrite those with the stored line values, so they must stay after this call.
			codiArticleTextView.setText(liniaComanda.getCodiArticle());
			descripcioTextView.setText(liniaComanda.getDescripcio());
			unitatsCaixaTextView.setText(article.getUnitatsCaixa().toString());
			// Discount type 3 gets a different label and three decimals; every other type shows a
			// percentage with two.
			if (liniaComanda.getTipusDte() == 3) {
				textDteTextView.setText(R.string.iu_);
				dteEditText.setText(Utils.format("#0.000", liniaComanda.getDte().doubleValue()).trim());
			} else {
				textDteTextView.setText(R.string.dte);
				dteEditText.setText(Utils.format("#0.00", liniaComanda.getDte().doubleValue()).trim());
			}
			
			String preuText = Utils.format("######0.00", liniaComanda.getPreu().doubleValue()).trim();
			preuEditText.setText(preuText);
			unitatsTextView.setText(Utils.round(liniaComanda.getUnitats().doubleValue(),2).toString());
			unitatsRadioButton.setText(mesura.getDescripcio());

			if ("S".equals(mesura.getAmbPeces()) || "S".equals(mesura.getAmbPecesComandes())) {
				pecesRadioButton.setVisibility(View.VISIBLE);
			} else {
				pecesRadioButton.setVisibility(View.GONE);
			}
			if (article.getUnitatsCaixa() > 0) {
				caixesRadioButton.setVisibility(View.VISIBLE);
			} else {
				caixesRadioButton.setVisibility(View.GONE);
			}

			// Measure 1 picks units and 2 picks pieces; any other value falls through to boxes.
			if (liniaComanda.getMesura() == 1)  unitatsRadioButton.setChecked(true);
			else if (liniaComanda.getMesura() == 2) pecesRadioButton.setChecked(true);
			else  caixesRadioButton.setChecked(true);

			// Restores each spinner by scanning its cursor for a row whose first column equals the
			// stored value. On save, the spinners store getSelectedItemId, so the two must refer
			// to the same column.
			curTipusObser.moveToFirst();
			while (!curTipusObser.isAfterLast()) {
				if (curTipusObser.getString(0).equals(liniaComanda.getTipusObservacions())) tipusObservacions.setSelection(curTipusObser.getPosition());
				curTipusObser.moveToNext();
			}
			
			curObserCodif.moveToFirst();
			while (!curObserCodif.isAfterLast()) {
				if (curObserCodif.getInt(0) == liniaComanda.getObserCodif()) observacionsCodificades.setSelection(curObserCodif.getPosition());
				curObserCodif.moveToNext();
			}
			
			observacionsEditText.setText(liniaComanda.getObservacions());

			cbManipulat.setChecked(liniaComanda.getManipulat().equals("S"));

			preu0CheckBox.setChecked(liniaComanda.getTestMostra().equals("S"));

		} else {
			buida(true);
		}

	}

	/**
	 * Fills price and discount for the loaded article. A count that cannot be parsed prices one
	 * unit. The price is computed again only when none is cached or the cached one is tiered, so
	 * with a flat price the +/- buttons keep any price typed by hand.
	 */
	private void omplePreu() {
		if (article != null) {

			Double unitats;
			try {
				unitats = Double.valueOf(unitatsTextView.getText().toString());
			} catch (Exception e) {
				unitats = 1d;
			}

			if (preu == null || preu.isEscalatDePreus()) {
				preu = calculPreu(article, unitats);
				// Per al peix fresc el preu es deixa a zero.
				if ("N".equals(article.getPeixFresc())) {
					preuEditText.setText(Utils.format("######0.00", preu.getPreu().doubleValue()).trim());
				} else {
					preuEditText.setText(Utils.format("######0.00", 0d));
				}
			}

			// The discount field is rewritten from the cached price on every call, even when the
			// price itself was kept.
			if (preu.getTipusDte() == 3) {
				textDteTextView.setText(R.string.iu_);
				dteEditText.setText(Utils.format("#0.000", preu.getDte().doubleValue()).trim());
			} else {
				textDteTextView.setText(R.string.dte);
				dteEditText.setText(Utils.format("#0.00", preu.getDte().doubleValue()).trim());
			}
		}
	}

	/**
	 * Shows a loaded article. mostrarCodi is true only when the code came from a picker; when it
	 * was typed, the field already holds it.
	 */
	private void ompleArticle(boolean mostrarCodi) {
		buscarArticle = false;

		if (this.article != null) {
			if (mostrarCodi) codiArticleTextView.setText(this.article.getCodiArticle());
			descripcioTextView.setText(this.article.getDescripcio());
			unitatsCaixaTextView.setText(this.article.getUnitatsCaixa().toString());

			omplePreu();

			// The options are checked in the order units, pieces, boxes, so each later option
			// shown replaces the earlier check as the default.
			this.mesura = new MesuraDAO(dao).find(this.article.getMesura());
			unitatsRadioButton.setText(this.mesura.getDescripcio());
			unitatsRadioButton.setChecked(true);
			if ("S".equals(this.mesura.getAmbPeces()) || "S".equals(this.mesura.getAmbPecesComandes())) {
				pecesRadioButton.setVisibility(View.VISIBLE);
				pecesRadioButton.setChecked(true);
			} else {
				pecesRadioButton.setVisibility(View.GONE);
			}
			if (this.article.getUnitatsCaixa() > 0) {
				caixesRadioButton.setVisibility(View.VISIBLE);
				caixesRadioButton.setChecked(true);
			} else {
				caixesRadioButton.setVisibility(View.GONE);
			}
		}
		
		buscarArticle = true;
	}
	
	/**
	 * Resets the form to one unit with empty price and discount and first spinner rows. The code
	 * text is kept when mostrarCodi is false, so a failed lookup does not erase what is being
	 * typed.
	 */
	private void buida(boolean mostrarCodi) {
		
		buscarArticle = false;

		preu = null;
		article = null;
		
		if (mostrarCodi) codiArticleTextView.setText("");
		descripcioTextView.setText("");
		unitatsCaixaTextView.setText("");
		preuEditText.setText("");
		dteEditText.setText("");
		unitatsTextView.setText("1");
		tipusObservacions.setSelection(0);
		observacionsCodificades.setSelection(0);
		observacionsEditText.setText("");
		cbManipulat.setChecked(false);
		preu0CheckBox.setChecked(false);

		buscarArticle = true;

	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.layout.menu_entrada_articles, menu);
		
		// Returning false outside edit mode hides the menu, so the delete option exists only for
		// an existing line.
		if (mode.equals("EDITARLINIA")) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

	    switch (item.getItemId()) {
	        case R.id.menu_entrada_articles_esborrarLinia:
	        	// Deletes the line only after the user confirms, then closes the screen; with no
	        	// line loaded, confirming just closes.
	        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    		builder.setMessage(R.string.segur_que_vol_esborrar_l_article_de_la_comanda_)
	    			   .setCancelable(false)
	    			   .setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
	    								           public void onClick(DialogInterface dialog, int id) {
	    												if (liniaComanda != null) {
	    													new LiniaComandaDAO(dao).delete(liniaComanda.getCodiComanda(), liniaComanda.getLinia());
	    													Toast toast = Toast.makeText(EntradaArticlesActivity.this, R.string.linia_esborrada, Toast.LENGTH_SHORT);
	    													toast.setGravity(Gravity.CENTER, 0, 0);
	    													toast.show();
	    												} 
	    												finish();
	    								           }
	    			   				})
	    			   .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	    	               					public void onClick(DialogInterface dialog, int id) {
	    	                        			dialog.cancel();
	    	               					}
	    				}); 
	    		AlertDialog alert = builder.create();
	    		alert.show();
	        	return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Results with any other request code are ignored. For both known codes, the lines below
	    // load a returned article with its code shown and store any returned guide position.
	    switch(requestCode) { 
		    case ARTICLES_ACTIVITY : { 
		        break; 
		    } 
		    case GUIA_ACTIVITY : {
		         if (resultCode == RESULT_CANCELED) { 
		        	 tornarGuia = false;
		         }
		         break;
		    }
		    default:
		        return;
		}
	    
	    if (data != null && data.hasExtra("CODIARTICLE")) {
		      article = new ArticleDAO(dao).find(data.getStringExtra("CODIARTICLE"));
		      preu = null;
		      ompleArticle(true);
	    }
	    if (data != null && data.hasExtra("POSICIO"))    posicioGuia = data.getIntExtra("POSICIO", -1);

	}

	/**
	 * Returns price, discount type, discount, description and a tier flag for a number of units.
	 * Bundle articles call this method again for each component, so nested bundles are handled
	 * through repeated calls.
	 */
	private Preu calculPreu(Article article, Double unitats) {

		MutableDouble preu = new MutableDouble();
		MutableString descripcio = new MutableString();
		MutableInteger tipusDTE = new MutableInteger();
		MutableDouble dte = new MutableDouble();


		String tarifa = client.getTarifa1();
		
		// Els articles A04 sense preu fixe per a la tarifa del client es calculen
		// sumant els preus dels seus components.
		String esPreuFixe = "N";
		boolean esBundle = false;

		// For A04 articles, the client's first tariff picks which fixed-price flag applies. A null
		// or unknown tariff counts as no fixed price, so the article is priced as a bundle.
		if ("A04".equals(article.getTipus())) {
			if (tarifa != null) {
				switch (tarifa) {
					case "1":
						esPreuFixe = article.getPreuFixe1();
						break;
					case "2":
						esPreuFixe = article.getPreuFixe2();
						break;
					case "3":
						esPreuFixe = article.getPreuFixe3();
						break;
					default:
						esPreuFixe = "N";
						break;
				}
			}
			esBundle = !esPreuFixe.equals("S");
		}

        if	(!esBundle) {
			// These three calls run in this order: exceptions are opened for the client, second
			// tariff and order date; then worked out for the article's family and groups; and only
			// then is the price read into the mutable outputs using the first tariff.
			Utils.cetObrirExcepcions(dao, comanda.getCodiClient(), client.getTarifa2(), comanda.getData());
			Utils.cetCalcularExcepcions(dao, article.getCodiArticle(), article.getFamilia(), article.getGrup(), article.getSubgrup());
			Utils.cetObtenirPreuExcepcions(preu, tipusDTE, dte, descripcio, client.getTarifa1(),
					unitats, article.getPreu1().doubleValue(), article.getPreu2().doubleValue(), article.getPreu3().doubleValue(),
					article.getPmp().doubleValue(), article.getUltimPreuCost().doubleValue(), article.getDte().doubleValue(), 3);
		} else {
			// Each component row gives a code in column 1 and a quantity in column 2. Example: 2
			// of a component at 1.50 plus 1 at 3.00 gives 6.00. Components that are not found add
			// nothing. Discount type, discount and description keep the holders' initial values
			// here.
			Cursor cursor = new BundleDAO(dao).list(article.getCodiArticle());
			if (cursor.moveToFirst()) {
				do {
					Article component = new ArticleDAO(dao).find(cursor.getString(1));
					if (component != null ) {
							preu.add(calculPreu(component, unitats * cursor.getDouble(2)).getPreu().doubleValue() * cursor.getDouble(2));
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		
		// The tier flag is read from Utils after the calculation, so for a bundle it reflects the
		// last component priced.
		return new Preu(preu.getVal().doubleValue(), tipusDTE.getVal(), dte.getVal().doubleValue(), descripcio.getVal(), Utils.getCetHiHaEscalatsArticle());

	}
	
	@Override
	protected void onDestroy() {
		// The cursors feeding the spinners are closed here, and the DAO after them.
		if (curObserCodif != null) curObserCodif.close();
		if (curTipusObser != null) curTipusObser.close();
		if (dao != null)dao.close();
		super.onDestroy();
	}

}
