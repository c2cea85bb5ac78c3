/*
 * Owns the local SQLite database named Prigest and fills it from the server. onCreate builds every
 * table from the statements each table class supplies. onUpgrade drops them all and calls
 * onCreate, so any schema version change throws the local data away rather than migrating it. sync
 * calls the per-table sync methods one after another on the calling thread, checking for
 * interruption before most of them. It reports through a Handler, where arg1 0 carries a section
 * label, 1 a progress percentage and 2 the final outcome.
 */
package com.calrotec.sysgestmobil.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Message;

import com.calrotec.sysgestmobil.R;
import com.calrotec.sysgestmobil.etc.MyBridge;

import java.util.ArrayList;

public class DAO extends SQLiteOpenHelper {

    /**
     * Database name passed to SQLiteOpenHelper; changing it opens a different, empty database
     * instead of the existing one.
     */
    static String database = "Prigest";
    private Context context;

    public DAO(Context context){
        // 65 is the schema version; raising it makes SQLiteOpenHelper call onUpgrade, which wipes
        // and rebuilds every table below.
        super(context, database, null, 65);
        // Kept to resolve the string resources used in the sync error summary.
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Each statement goes through the execSQL wrappers, so a table whose DDL fails is printed
        // and skipped while the remaining tables are still created.
        execSQL(db,UsuariDAO.getCreateTable());
        execSQL(db,ParamPrigestDAO.getCreateTable());
        execSQL(db,ClientDAO.getCreateTable());
        execSQL(db,FormaPagDAO.getCreateTable());
        execSQL(db,FamiliaDAO.getCreateTable());
        execSQL(db,GrupDAO.getCreateTable());
        execSQL(db,SubgrupDAO.getCreateTable());
        execSQL(db,MesuraDAO.getCreateTable());
        execSQL(db,ObservacioDAO.getCreateTable());
        execSQL(db,TipusObservacioDAO.getCreateTable());
        execSQL(db,ArticleDAO.getCreateTable());
        execSQL(db,ExcepcionsTarifaDAO.getCreateTable());
        execSQL(db,DetallExcepcionsTarifaDAO.getCreateTable());
        execSQL(db,EscalatExcepcionsTarifaDAO.getCreateTable());
        execSQL(db,FacturaDAO.getCreateTable());
        execSQL(db,HistoricDAO.getCreateTable());
        execSQL(db,ComandaDAO.getCreateTable());
        execSQL(db,LiniaComandaDAO.getCreateTable());
        // The Cobraments table is declared in the model class Cobrament.
        execSQL(db,Cobrament.CREATE_TABLE);
        execSQL(db,BundleDAO.getCreateTable());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops follow the same order as the creates; dropping a table that does not exist throws
        // inside the wrapper and is ignored, so the upgrade still completes.
        execSQL(db,UsuariDAO.getDropTable());
        execSQL(db,ParamPrigestDAO.getDropTable());
        execSQL(db,ClientDAO.getDropTable());
        execSQL(db,FormaPagDAO.getDropTable());
        execSQL(db,FamiliaDAO.getDropTable());
        execSQL(db,GrupDAO.getDropTable());
        execSQL(db,SubgrupDAO.getDropTable());
        execSQL(db,MesuraDAO.getDropTable());
        execSQL(db,ObservacioDAO.getDropTable());
        execSQL(db,TipusObservacioDAO.getDropTable());
        execSQL(db,ArticleDAO.getDropTable());
        execSQL(db,ExcepcionsTarifaDAO.getDropTable());
        execSQL(db,DetallExcepcionsTarifaDAO.getDropTable());
        execSQL(db,EscalatExcepcionsTarifaDAO.getDropTable());
        execSQL(db,FacturaDAO.getDropTable());
        execSQL(db,HistoricDAO.getDropTable());
        execSQL(db,ComandaDAO.getDropTable());
        execSQL(db,LiniaComandaDAO.getDropTable());
        execSQL(db,Cobrament.DROP_TABLE);
        execSQL(db,BundleDAO.getDropTable());

        // Recreates the tables empty; their data comes back only with the next sync.
        onCreate(db);
    }

    /**
     * Runs one statement; any exception is printed and not rethrown, so callers never learn that a
     * statement failed.
     */
    private void execSQL(SQLiteDatabase db, String SQL){

        try{
            db.execSQL(SQL);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Used by table classes that return several statements, such as a CREATE TABLE followed by its
     * CREATE INDEX lines; each statement is tried on its own, so one failing does not stop the
     * next.
     */
    private void execSQL(SQLiteDatabase db, ArrayList<String> SQL){

        for (String sql:SQL){
            try{
                db.execSQL(sql);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Blocks the calling thread until every selected group is done. Each boolean selects a group,
     * and parametres supplies the id passed to the invoice, client and history syncs. Every result
     * flag starts true, so a group that is skipped, or not reached because of an interrupt, counts
     * as success.
     */
    public void sync(Parametres parametres,MyBridge myBridge,Handler handler,boolean comandes,boolean cobraments,boolean factures,boolean clients,boolean cataleg,boolean historic) {

        // Users and app parameters are synced whatever the flags say; the ParamPrigestDAO call has
        // no interrupt check, so it runs even after an interrupt.
        boolean res1=(Thread.currentThread().isInterrupted() ? true:new UsuariDAO(this).sync        (myBridge,handler));
        boolean res2=new ParamPrigestDAO(this).sync(myBridge,handler);

        boolean res9=true;
        boolean res10=true;
        boolean res11=true;

        // Orders, payments and invoices sync in this order, each only if its flag is set and the
        // thread has not been interrupted.
        if (comandes==true && !Thread.currentThread().isInterrupted())
            res10=(new ComandaDAO(this).sync(myBridge,handler));
        if (cobraments==true  && !Thread.currentThread().isInterrupted())
            res11=(new CobramentDAO(this).sync(myBridge,handler));
        if (factures==true   && !Thread.currentThread().isInterrupted())
            res9 =(new FacturaDAO(this).sync(myBridge, handler,parametres.getId()));

        boolean res3=true;
        boolean res4=true;
        boolean res8=true;
        if (clients==true) {
            if (!Thread.currentThread().isInterrupted())
                res3 = (new ClientDAO(this).sync(myBridge, handler,parametres.getId()));
            if (!Thread.currentThread().isInterrupted())
                res4 = (new FormaPagDAO(this).sync(myBridge, handler));
            // With both factures and clients set, the invoice sync runs a second time here, and
            // this later result replaces res9.
            if (!Thread.currentThread().isInterrupted())
                res9 = (new FacturaDAO(this).sync(myBridge, handler,parametres.getId()));
        }

        boolean res20=true;
        boolean res5=true;
        boolean res6=true;
        boolean res7=true;
        boolean res12=true;
        boolean res13=true;
        boolean res14=true;
        boolean res15=true;
        boolean res16=true;
        boolean res17=true;
        boolean res19=true;
        // Catalogue tables sync in a fixed sequence: bundles, families, groups, subgroups and
        // measures first, then observations, articles and the three tariff exception tables.
        if (cataleg==true) {
            if (!Thread.currentThread().isInterrupted())
                res20 = (new BundleDAO(this).sync(myBridge,handler));
            if (!Thread.currentThread().isInterrupted())
                res5 = (new FamiliaDAO(this).sync(myBridge,handler));
            if (!Thread.currentThread().isInterrupted())
                res6 = (new GrupDAO(this).sync(myBridge,handler));
            if (!Thread.currentThread().isInterrupted())
                res7 = (new SubgrupDAO(this).sync(myBridge,handler));
            if (!Thread.currentThread().isInterrupted())
                res8 = (new MesuraDAO(this).sync(myBridge,handler));
            if (!Thread.currentThread().isInterrupted())
                res12 = (new ObservacioDAO(this).sync(myBridge,handler));
            if (!Thread.currentThread().isInterrupted())
                res13 = (new TipusObservacioDAO(this).sync(myBridge,handler));
            if (!Thread.currentThread().isInterrupted())
                res14 = (new ArticleDAO(this).sync(myBridge,handler));
            if (!Thread.currentThread().isInterrupted())
                res15 = (new ExcepcionsTarifaDAO(this).sync(myBridge,handler));
            if (!Thread.currentThread().isInterrupted())
                res16 = (new DetallExcepcionsTarifaDAO(this).sync(myBridge,handler));
            if (!Thread.currentThread().isInterrupted())
                res17 = (new EscalatExcepcionsTarifaDAO(this).sync(myBridge, handler));
        }

        if (historic==true  && !Thread.currentThread().isInterrupted())
            res19 = (new HistoricDAO(this).sync(myBridge,handler, parametres.getId()));

        // Clears the section label and resets progress to 0 before any outcome is reported.
        sendMessage(handler,0,"");
        sendMessage(handler,1,0);

        // An interrupted sync ends here without a type 2 message, so the handler only sees the
        // reset.
        if (Thread.currentThread().isInterrupted())
            return;

        // All flags must be true; a single false switches to the error text.
        if (res1 && res2 && res10 && res11 && res3 && res4 && res5 && res6 && res7 && res8  && res20 && res12 && res13 && res14 && res15 && res16 && res17 && res9 && res19){
            sendMessage(handler, 2, R.string.sincronitzaci_correcta);
        } else{
            // Builds the error_en_ text followed by the label of each failed table and a space;
            // for example, with only res3 and res14 false it reads error_en_, then the clients
            // label, then the articles label.
            String s="";
            s=context.getString(R.string.error_en_);
            if (res1==false)
                s+=context.getText(R.string.usuaris)+" ";
            if (res2==false)
                s+=context.getText(R.string.paramsPrigest)+" ";
            if (res10==false)
                s+=context.getText(R.string.comandes)+" ";
            if (res11==false)
                s+=context.getText(R.string.cobraments)+" ";
            if (res3==false)
                s+=context.getText(R.string.clients)+" ";
            if (res4==false)
                s+=context.getText(R.string.formes_de_pagament)+" ";
            if (res5==false)
                s+=context.getText(R.string.families)+" ";
            if (res6==false)
                s+=context.getText(R.string.grups)+" ";
            if (res7==false)
                s+=context.getText(R.string.subgrups)+" ";
            if (res8==false)
                s+=context.getText(R.string.mesures)+" ";
            if (res12==false)
                s+=context.getText(R.string.observacions)+" ";
            if (res13==false)
                s+=context.getText(R.string.tipus_observacions)+" ";
            if (res14==false)
                s+=context.getText(R.string.articles)+" ";
            if (res15==false)
                s+=context.getText(R.string.excepcions_tarifa)+" ";
            if (res16==false)
                s+=context.getText(R.string.detall_excepcions_tarifa)+" ";
            if (res17==false)
                s+=context.getText(R.string.escalat_excepcions_tarifa)+" ";
            if (res9==false)
                s+=context.getText(R.string.factures_pendents) + " ";
            if (res19==false)
                s+=context.getText(R.string.historic_guia) + " ";
            // Bundles has no string resource and is appended as literal text.
            if (res20==false)
                s+="Bundles ";
            // Type 2 carries either a string resource id on success or a built String on failure,
            // so the handler must accept both kinds of obj.
            sendMessage(handler, 2,s);
        }
    }

    /**
     * arg1 holds the message type and obj the payload; handler must not be null.
     */
    private void sendMessage(Handler handler, int nTypeMessage, Object obj){
        Message missatge = new Message();
        missatge.arg1 = nTypeMessage;
        missatge.obj=obj;
        handler.sendMessage(missatge);
    }
}
