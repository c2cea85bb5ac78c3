/*
 * The launcher screen. Five buttons each start one screen, and the sync button copies the six
 * checkbox states and starts a worker thread. That thread runs DAO.sync with a MyBridge built from
 * the current Parametres. Sync reports back through the main-looper handler, which updates the
 * title, the progress bar and the result text. onCreate must call Parametres.init before any
 * click, because sincronitzar reads Parametres.getInstance.
 */
package com.calrotec.sysgestmobil;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calrotec.sysgestmobil.etc.MyBridge;
import com.calrotec.sysgestmobil.etc.Scaler;
import com.calrotec.sysgestmobil.model.DAO;
import com.calrotec.sysgestmobil.model.Parametres;

/**
 * Menu: opens each screen and runs the sync with the server.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The six checkboxes pick which parts of the sync run. They are read only on the UI thread,
     * when the sync button is clicked.
     */
    private CheckBox comandesCheckBox;
    private CheckBox cobramentsCheckBox;
    private CheckBox facturesCheckBox;
    private CheckBox clientsCheckBox;
    private CheckBox catalegCheckBox;
    private CheckBox historicCheckBox;
    private TextView titolTextView;
    private ProgressBar progressBar;
    private TextView resultatTextView;

    /** Shows what DAO.sync sends: arg1 0 title, 1 progress %, 2 result; obj a string id or a text. */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        // The handler runs on the main looper, so DAO.sync can post to it from the worker thread
        // while only this thread touches the views.
        @Override
        public void handleMessage(Message msg) {
            // An arg1 other than 0, 1 or 2 is ignored. Case 1 casts obj to Integer, so a progress
            // message must carry an Integer or a ClassCastException is thrown here.
            switch (msg.arg1) {
                case 0:
                    titolTextView.setText(text(msg.obj));
                    break;
                case 1:
                    progressBar.setProgress((Integer) msg.obj);
                    break;
                case 2:
                    resultatTextView.setText(text(msg.obj));
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        Scaler.scaleLayout(getApplicationContext(), 600, 1024, findViewById(R.id.main_main), false, 1.0f);
        setTitle(R.string.app_name);

        // Parametres.init runs before any listener is set, so the Parametres instance exists
        // before the first click can reach sincronitzar.
        Parametres.init(this);

        obre(R.id.main_clientsButton, ClientsActivity.class);
        obre(R.id.main_comandesButton, ComandesActivity.class);
        obre(R.id.main_articlesButton, Articles2Activity.class);
        obre(R.id.main_cobramentsButton, CobramentsActivity.class);
        obre(R.id.main_parametresButton, ConfActivity.class);

        comandesCheckBox = (CheckBox) findViewById(R.id.main_comandesCheckBox);
        cobramentsCheckBox = (CheckBox) findViewById(R.id.main_cobramentsCheckBox);
        facturesCheckBox = (CheckBox) findViewById(R.id.main_facturesCheckBox);
        clientsCheckBox = (CheckBox) findViewById(R.id.main_clientsCheckBox);
        catalegCheckBox = (CheckBox) findViewById(R.id.main_catalegCheckBox);
        historicCheckBox = (CheckBox) findViewById(R.id.main_historicCheckBox);
        titolTextView = (TextView) findViewById(R.id.main_titolTextView);
        progressBar = (ProgressBar) findViewById(R.id.main_progressBar);
        resultatTextView = (TextView) findViewById(R.id.main_resultatTextView);

        findViewById(R.id.main_sincronitzarButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sincronitzar();
            }
        });
    }

    /**
     * activity is final so the anonymous listener can capture it. Each click builds a new explicit
     * Intent for that class.
     */
    private void obre(int button, final Class<?> activity) {
        findViewById(button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, activity));
            }
        });
    }

    /**
     * An Integer is treated as a string resource id and resolved with getText. Anything else goes
     * through String.valueOf, so a null obj shows as "null".
     */
    private CharSequence text(Object obj) {
        return (obj instanceof Integer) ? getText((Integer) obj) : String.valueOf(obj);
    }

    private void sincronitzar() {
        // Every value the worker needs is gathered here on the UI thread: the bridge settings and
        // the checkbox states, copied into finals. The thread then never reads a view.
        final Parametres parametres = Parametres.getInstance();
        final MyBridge myBridge = new MyBridge(parametres.getComIpLocal(), parametres.getComPortLocal(),
                parametres.getComIpRemota(), parametres.getComPortRemot(), parametres.getDbHost(), parametres.getDbPort(),
                parametres.getDbNom(), parametres.getDbUsuari(), parametres.getDbContrasenya());
        final boolean comandes = comandesCheckBox.isChecked();
        final boolean cobraments = cobramentsCheckBox.isChecked();
        final boolean factures = facturesCheckBox.isChecked();
        final boolean clients = clientsCheckBox.isChecked();
        final boolean cataleg = catalegCheckBox.isChecked();
        final boolean historic = historicCheckBox.isChecked();
        // The previous result is cleared before the new run starts.
        resultatTextView.setText("");
        new Thread(new Runnable() {
            public void run() {
                DAO dao = new DAO(getApplicationContext());
                // sync blocks this worker thread. disconnect and close run only after it returns,
                // and neither runs if sync throws.
                dao.sync(parametres, myBridge, handler, comandes, cobraments, factures, clients, cataleg, historic);
                myBridge.disconnect();
                dao.close();
            }
        }).start();
    }
}
