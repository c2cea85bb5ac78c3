/*
 * Mirrors the remote operators flagged as representatives into a local SQLite table, Usuaris, and
 * reads them back for display. Static helpers return the statements that create the table with its
 * name index, or drop it. The list method returns the rows sorted by name. The sync method counts
 * the remote rows, then fetches them and replaces the local table inside one transaction, posting
 * status, progress and error messages to a UI Handler. The DAO given to the constructor supplies
 * every database connection.
 */
package com.calrotec.sysgestmobil.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calrotec.sysgestmobil.R;
import com.calrotec.sysgestmobil.etc.MyBridge;

import java.util.ArrayList;

import org.json.JSONObject;

public class UsuariDAO
{
  private static String table ="Usuaris";

  private DAO db= null;

  public UsuariDAO(DAO db)
  {
    this.db= db;
  }


  public static ArrayList<String> getCreateTable()
  {
    ArrayList<String> sentences= new ArrayList<String>();
    String sentence= "CREATE TABLE IF NOT EXISTS " + table + " (";
    sentence+= " codiUsuari    INTEGER      ,";
    sentence+= " nom           VARCHAR(50)  ,";
    sentence+= " PRIMARY KEY   (codiUsuari))";
    sentences.add(sentence);
    sentences.add("CREATE INDEX UsuarisNom ON " + table + " (nom)");
    return sentences;
  }

  
  public static ArrayList<String> getDropTable()
  {
    ArrayList<String> sentences= new ArrayList<String>();
    sentences.add("DROP TABLE " + table);
    return sentences;
  }
  
  
  public Cursor list()
  {
    SQLiteDatabase sqlite= db.getReadableDatabase();
    // The key is aliased to _id because Android's CursorAdapter needs a column with that name.
    String sql= "SELECT codiUsuari AS _id, nom";
    sql+= " FROM " + table;
    sql+= " ORDER BY nom";
    // The caller owns the returned cursor and must close it.
    Cursor res= sqlite.rawQuery(sql,null);
    return res;
  }
  
  
  public boolean sync(MyBridge bridge,Handler uiHandler)
  {
    sendMessage(uiHandler,0,R.string.usuaris);
    try
    {
    	bridge.connect();

    	int count= 0;
    	// The count only scales the progress percentage; if this query returns false, count stays
    	// 0.
    	if (bridge.query("SELECT " +
    			         "     COUNT(OPE1_OPERARI) AS count " +
    	                 "FROM OPERARIS1  " +
    			         "WHERE OPE1_REPRESENTANT = 'S'"))
    	{
    		try
    		{
    			JSONObject jres= bridge.next();
    			if (jres != null)
    				count= MyBridge.getInt(jres,"count");
    		}
    		catch (Exception e)
    		{
    			sendMessage(uiHandler,2,e.getMessage());
    			Log.e("UsuariDAO",String.valueOf(e.getMessage()));
    			return false;
    		}
    	}

    	String sentence= "";
    	sentence+= "SELECT ";
    	sentence+= "     OPE1_OPERARI    AS codiUsuari, ";
    	sentence+= "     OPE1_NOMCOGNOMS AS nom ";
    	sentence+= "FROM OPERARIS1 ";
    	sentence+= " WHERE OPE1_REPRESENTANT = 'S'";
    	
    	// When the data query returns false, the local table is left untouched and the method
    	// returns false.
    	if (bridge.query(sentence))
    	{
    		//
    		// Borra toda la información de esta tabla:
    		//
    		SQLiteDatabase sqlite= db.getWritableDatabase();
    		
    		try
    		{
    			sqlite.beginTransaction();
    			// This runs inside the transaction, so the deletion is undone when the insert loop
    			// below is rolled back.
    			sqlite.delete(table,null,null);
    			int records=0;
	  		  JSONObject jres= bridge.next(); 
	        // An interrupt ends the loop early and everything is rolled back.
	        while (jres != null && !Thread.currentThread().isInterrupted()) 
	        {
	       	 ContentValues values= new ContentValues();           	 
	       	 values.put("codiUsuari",MyBridge.getInt(jres,"codiUsuari"));
	       	 values.put("nom",MyBridge.getString(jres,"nom"));
	       	 sqlite.insertOrThrow(table,null,values);
	       	 jres= bridge.next();
	       	 records++;
	       	 // If count stayed 0 because the count query failed or returned no row, each row
	       	 // reports 100. Example: row 3 of 12 reports 25.
	       	 sendMessage(uiHandler, 1, records*100/Math.max(count, records));
	        }
        // Returning before setTransactionSuccessful makes endTransaction in the finally block roll
        // back the delete and every insert.
        if (Thread.currentThread().isInterrupted()) return false;
        sqlite.setTransactionSuccessful();
        return true;
    		}
    		catch (Exception e) 
    		{
    			// An insert or read failure ends the loop here; the finally block rolls back and
    			// the method falls through to return false.
    			sendMessage(uiHandler,2,e.getMessage());
    			Log.e("UsuariDAO",String.valueOf(e.getMessage()));
    		}
    		finally 
    		{
    			sqlite.endTransaction();
    			// The writable database is closed after each sync, whatever the outcome.
    			sqlite.close();
    		}
    	}
    }
    catch (Exception e)
    {
    	sendMessage(uiHandler,2,e.getMessage());
      Log.e("UsuariDAO",String.valueOf(e.getMessage()));
    }
    return false;
  }
  
  
  // code: 0 = title resource, 1 = progress percentage, 2 = error text
  private void sendMessage(Handler uiHandler,int code,Object body)
  {
  	// arg1 carries the code and obj the payload; for code 0 that payload is a string resource id,
  	// not text.
  	Message msg= new Message();
  	msg.arg1= code;
  	msg.obj= body;
  	uiHandler.sendMessage(msg);
  }
  
}
