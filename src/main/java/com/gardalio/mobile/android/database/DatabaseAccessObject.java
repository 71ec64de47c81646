/*
 * Stores DataObjects as Gson JSON text in SQLite, one table per DataType: accounts, credit cards,
 * and a general table for the rest, each keyed by a key string. getInstance and
 * getInstanceMockFile set the static context before the injector builds the object, because the
 * constructor passes that context to SQLiteOpenHelper. The synchronized read and write methods
 * each map the type to a table, open the database, run one query or change, and close it again.
 * onUpgrade moves version 1 data into the per-type tables; that data was kept as key lists plus
 * rows in the general table.
 */
package com.gardalio.mobile.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.test.RenamingDelegatingContext;

import com.google.gson.Gson;
import com.google.inject.Singleton;
import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.backup.GsonProvider;
import com.gardalio.mobile.android.backup.Logger;
import com.gardalio.mobile.android.bizdata.Account;
import com.gardalio.mobile.android.bizdata.CreditCard2;
import com.gardalio.mobile.android.bizdata.DataType;
import com.gardalio.mobile.android.dependencyinjection.Injector;
import com.gardalio.mobile.android.interfaces.DatabaseAccessInterface;

import java.util.ArrayList;
import java.util.List;

@Singleton
public class DatabaseAccessObject<T extends DataObject> extends SQLiteOpenHelper implements DatabaseAccessInterface<T>
{
	/**
	 * Cached instance shared by both factory methods. getInstanceMockFile can replace it, and
	 * getInstance then returns the replacement.
	 */
	private static DatabaseAccessInterface<DataObject> dao = null;

	public static final String KEY_COL = "key";
	public static final String VAL_COL = "value";
	/**
	 * Extra account column holding the category's toString value, written beside the JSON on
	 * insert, edit and upgrade.
	 */
	public static final String ACCOUNT_CATEGORY_TYPE_COL = "category_type";
	/**
	 * Prefixes that DataObject numbers new keys from, for example Account3 or CreditCard1.
	 */
	public static final String ACCOUNT_KEY_TEMPLATE = "Account";
	public static final String CC_KEY_TEMPLATE = "CreditCard";
	/**
	 * Fixed key under which JScriptData lives in the general table.
	 */
	public static final String JS_KEY = "JScriptKey";

	/**
	 * Version 1 row keys whose values were JSON key lists; only onUpgrade reads them.
	 */
	@Deprecated
	public static final String ACCOUNT_KEY_LIST_KEY = "AccountKeys";
	@Deprecated
	public static final String CC_KEY_LIST_KEY = "CreditCardKeys";
	
	private static final String DATA_TABLE = "DataTable";
	private static final String ACCOUNT_TABLE = "AccountTable";
	private static final String CREDIT_CARD_TABLE = "CreditCardTable";

	private static final String CREATE_DATA_TABLE = "CREATE TABLE IF NOT EXISTS " + DATA_TABLE + " ("
			+ KEY_COL + " TEXT PRIMARY KEY,"
			+ VAL_COL + " TEXT);";
	
	private static final String CREATE_ACCOUNT_TABLE = "CREATE TABLE IF NOT EXISTS " + ACCOUNT_TABLE + " ("
			+ KEY_COL + " TEXT NOT NULL PRIMARY KEY,"
			+ ACCOUNT_CATEGORY_TYPE_COL + " TEXT,"
			+ VAL_COL + " TEXT);";
	
	private static final String CREATE_CREDIT_CARD_TABLE = "CREATE TABLE IF NOT EXISTS " + CREDIT_CARD_TABLE + " ("
			+ KEY_COL + " TEXT NOT NULL PRIMARY KEY,"
			+ VAL_COL + " TEXT);";

	/**
	 * Raising this number triggers onUpgrade, which handles only the step from 1 to 2.
	 */
	private static final int DB_VER = 2;
	private static final String DB_NAME = "gardalio.db";
	/**
	 * Read by the constructor, so it must be set before the injector creates an instance.
	 */
	private static Context contextToUse;

	public static DatabaseAccessInterface<DataObject> getInstance()
	{
		// Built once; later calls return the cached instance, even one that getInstanceMockFile
		// created.
		if (dao == null)
		{
			contextToUse = WSApplication.getInstance().getApplicationContext();
			dao = Injector.getInjector().getInstance(DatabaseAccessInterface.class);
		}
		return dao;
	}
	
	public static DatabaseAccessInterface<DataObject> getInstanceMockFile()
	{
		Context newContext = WSApplication.getInstance().getApplicationContext();
		// An instance built on the plain application context is dropped and rebuilt. One already
		// on the renamed context is kept and reused.
		if (dao != null && contextToUse.equals(newContext)){
			dao = null;
		}
		if (dao == null) 
        { 
			// RenamingDelegatingContext prefixes file names, so the helper opens test_gardalio.db
			// instead of gardalio.db.
			contextToUse = new RenamingDelegatingContext(WSApplication.getInstance().getApplicationContext(), "test_");
            dao = Injector.getInjector().getInstance(DatabaseAccessInterface.class);
        }
        return dao;
	}
	
	public DatabaseAccessObject()
	{      
        super(contextToUse, DB_NAME, null, DB_VER);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Fresh installs get all three tables at once; version 1 databases get the other two in
		// onUpgrade.
		db.execSQL(CREATE_DATA_TABLE);
		db.execSQL(CREATE_ACCOUNT_TABLE);
		db.execSQL(CREATE_CREDIT_CARD_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer)
	{
		Logger.info("Upgrading Database");
		// Any other version pair leaves the schema unchanged.
		if (oldVer == 1 && newVer == 2){
			Gson gson = GsonProvider.getGson();
			
			// Version 1 kept the card keys as a JSON KeyList under CC_KEY_LIST_KEY. Each listed
			// key pointed at a general-table row holding that card's JSON.
			Cursor ccKeysCursor = db.query(DATA_TABLE, null, KEY_COL + "=?", new String[] {CC_KEY_LIST_KEY}, null, null, null);
			List<String> ccJsonList = new ArrayList<String>();
			
			if(ccKeysCursor.getCount() > 0)
			{
				ccKeysCursor.moveToFirst();
				String json = ccKeysCursor.getString(ccKeysCursor.getColumnIndex(VAL_COL));
				KeyList list = gson.fromJson(json, KeyList.class);
				List<String> keys = list.getKeys();
				for(String key : keys)
				{
					Cursor ccCursor = db.query(DATA_TABLE, null, KEY_COL + "=?", new String[] {key}, null, null, null);
					if (ccCursor.getCount() > 0){
						ccCursor.moveToFirst();
						String ccJson = ccCursor.getString(ccCursor.getColumnIndex(VAL_COL));
						ccJsonList.add(ccJson);
						// Each card row is deleted once its JSON is held in memory; a listed key
						// with no row is skipped.
						db.delete(DATA_TABLE, KEY_COL + "=?", new String[] {key});
					}
					closeCursor(ccCursor);
				}
			}
			// The list row is deleted whether or not it existed.
			db.delete(DATA_TABLE, KEY_COL + "=?", new String[] {CC_KEY_LIST_KEY});
			closeCursor(ccKeysCursor);
			
			Logger.debug(ACCOUNT_KEY_LIST_KEY);
			
			// Accounts go through the same steps as credit cards, using their own key list.
			Cursor acctKeysCursor = db.query(DATA_TABLE, null, KEY_COL + "=?", new String[] {ACCOUNT_KEY_LIST_KEY}, null, null, null);
			List<String> acctJsonList = new ArrayList<String>();
			
			if(acctKeysCursor.getCount() > 0)
			{
				acctKeysCursor.moveToFirst();
				String json = acctKeysCursor.getString(acctKeysCursor.getColumnIndex(VAL_COL));
				KeyList list = gson.fromJson(json, KeyList.class);
				List<String> keys = list.getKeys();
				Logger.debug(keys.toString());
				for(String key : keys)
				{
					Logger.debug(key);
					Cursor acctCursor = db.query(DATA_TABLE, null, KEY_COL + "=?", new String[] {key}, null, null, null);
					if (acctCursor.getCount() > 0){
						acctCursor.moveToFirst();
						String acctJson = acctCursor.getString(acctCursor.getColumnIndex(VAL_COL));
						acctJsonList.add(acctJson);
						db.delete(DATA_TABLE, KEY_COL + "=?", new String[] {key});
					}
					closeCursor(acctCursor);
				}
			}
			db.delete(DATA_TABLE, KEY_COL + "=?", new String[] {ACCOUNT_KEY_LIST_KEY});
			closeCursor(acctKeysCursor);
			
			// SQLiteOpenHelper does not call onCreate during an upgrade, so the new tables are
			// created here, after the old rows were read out.
			db.execSQL(CREATE_ACCOUNT_TABLE);
			db.execSQL(CREATE_CREDIT_CARD_TABLE);
			
			for(String ccData : ccJsonList)
			{
				try
				{
					// The card's key is read from its own JSON. A card that fails to parse is
					// logged and not reinserted, and its old row is already deleted.
					CreditCard2 cc = gson.fromJson(ccData, CreditCard2.class);
					ContentValues ccValues = new ContentValues();
					ccValues.put(KEY_COL, cc.getKey());
					ccValues.put(VAL_COL, ccData);
					
					db.insert(CREDIT_CARD_TABLE, null, ccValues);
				}
				catch (Exception e)
				{
					Logger.error("Error trying to upgrade DB, Falied parsing json to get CC Data - " + e.getMessage());
				}
			}
			
			for(String acctData : acctJsonList)
			{
				try
				{
					ContentValues acctValues = new ContentValues();
					// Accounts also fill the category column from the parsed category.
					Account acct = gson.fromJson(acctData, Account.class);
					acctValues.put(VAL_COL, acctData);
					acctValues.put(ACCOUNT_CATEGORY_TYPE_COL, acct.getCategory().toString());
					acctValues.put(KEY_COL, acct.getKey());
					
					db.insert(ACCOUNT_TABLE, null, acctValues);
				}
				catch (Exception e)
				{
					Logger.error("Error trying to upgrade DB, Falied parsing json to get Account Name - " + e.getMessage());
				}
			}
			
		}
	}

	@Override
	public synchronized <S extends DataObject> S getDataObject(DataType type, String key, Class<S> clazz)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		String table = DATA_TABLE;
		// Every method below except getKeys uses this mapping; any unlisted type keeps the general
		// table.
		switch (type)
		{
			case ACCOUNT:
				table = ACCOUNT_TABLE;
				break;
			case CREDIT_CARD:
				table = CREDIT_CARD_TABLE;
				break;
			case OTHER:
				table = DATA_TABLE;
				break;
		}
		
		Cursor cursor = db.query(table, null, KEY_COL + "=?", new String[] {key}, null, null, null);
		cursor.moveToFirst();
		db.close();
		S retrievedObject = null;

		// With no matching row, the result stays null.
		if(cursor.getCount() > 0){
			String json = cursor.getString(cursor.getColumnIndex(VAL_COL));
			Gson gson = GsonProvider.getGson();
			retrievedObject = gson.fromJson(json, clazz);
			// This check is false for a null parse result. Otherwise the key is set from the
			// lookup key, overriding any key held in the JSON.
			if(retrievedObject instanceof DataObject)
			{
				retrievedObject.setKey(key);
			}
		}
		closeCursor(cursor);
		return retrievedObject;
	}
	
	@Override
	public <S extends DataObject> List<S> getAllDataObjectsOfType(DataType type, Class<S> clazz)
	{
		// A null selection makes the query return every row.
		return getDataObjectsOfType(type, clazz, null);
	}
	
	/**
	 * selectionArgs is passed as the raw WHERE clause with no bound arguments, for example
	 * category_type='X' on the account table. Unlike getDataObject, parsed objects keep whatever
	 * key their JSON held.
	 */
	@Override
	public synchronized <S extends DataObject> List<S> getDataObjectsOfType(DataType type, Class<S> clazz, String selectionArgs)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		String table = DATA_TABLE;
		switch (type)
		{
			case ACCOUNT:
				table = ACCOUNT_TABLE;
				break;
			case CREDIT_CARD:
				table = CREDIT_CARD_TABLE;
				break;
			case OTHER:
				table = DATA_TABLE;
				break;
		}

		// Query time and parse time are logged separately as debug values.
		long time1 = System.currentTimeMillis();
		Cursor cursor = db.query(table, null, selectionArgs, null, null, null, null);
		long time2 = System.currentTimeMillis();

		Logger.debugWithValue("DAO - Time taken to query the database ", time2 - time1);

		List<S> fetchedObjects = new ArrayList<S>();
		time1 = System.currentTimeMillis();
		Gson gson = GsonProvider.getGson();
		while(cursor.moveToNext()){
			String json = cursor.getString(cursor.getColumnIndex(VAL_COL));
			S aDataObject = gson.fromJson(json, clazz);
			fetchedObjects.add(aDataObject);
		}
		time2 = System.currentTimeMillis();

		Logger.debugWithValue("DAO - Time taken to parse JSON and contruct JSON objects ", time2 - time1);
        
		db.close();
		closeCursor(cursor);
		return fetchedObjects;
	}
	
	@Override
	public synchronized <S extends DataObject> boolean insertDataObject(DataType type, String key, S newObject)
	{
		Gson gson = GsonProvider.getGson();
		String sObject = gson.toJson(newObject);
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues newObjectValues = new ContentValues();
		newObjectValues.put(KEY_COL, key);
		newObjectValues.put(VAL_COL, sObject);
		String table = DATA_TABLE;
		switch (type)
		{
			case ACCOUNT:
				table = ACCOUNT_TABLE;
				// An ACCOUNT object must be an Account because its category fills the extra
				// column; any other class throws ClassCastException.
				Account account = (Account) newObject;
				newObjectValues.put(ACCOUNT_CATEGORY_TYPE_COL, account.getCategory().toString());
				break;
			case CREDIT_CARD:
				table = CREDIT_CARD_TABLE;
				break;
			case OTHER:
				table = DATA_TABLE;
				break;
		}

		// check to make sure an existing record doesn't exist!
		long id = -1;
		Cursor cursor = db.query(table, null, KEY_COL + "=?", new String[] {key}, null, null, null);
		if (cursor.getCount() <= 0)
		{
			// only if one doesn't exist create it
			id = db.insert(table, null, newObjectValues);
		}
		closeCursor(cursor);
		db.close();
		// Returns false when the key already exists and when insert fails, since insert returns -1
		// on error.
		return (id == -1) ? false : true;
	}
	
	@Override
	public synchronized <S extends DataObject> boolean editDataObject(DataType type, String key, S editedObject)
	{
		Gson gson = GsonProvider.getGson();
		String sObject = gson.toJson(editedObject);
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues newObjectValues = new ContentValues();
		newObjectValues.put(KEY_COL, key);
		newObjectValues.put(VAL_COL, sObject);
		String table = DATA_TABLE;
		switch (type)
		{
			case ACCOUNT:
				table = ACCOUNT_TABLE;
				newObjectValues.put(ACCOUNT_CATEGORY_TYPE_COL, ((Account) editedObject).getCategory().toString());
				break;
			case CREDIT_CARD:
				table = CREDIT_CARD_TABLE;
				break;
			case OTHER:
				table = DATA_TABLE;
				break;
		}
		// Only updates an existing row: a missing key returns false and inserts nothing.
		int count = db.update(table, newObjectValues, KEY_COL + "=?", new String[] {key});
		db.close();
		return (count>0) ? true : false;
	}
	
	@Override
	public synchronized boolean removeDataObject(DataType type, String key)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		String table = DATA_TABLE;
		switch (type)
		{
			case ACCOUNT:
				table = ACCOUNT_TABLE;
				break;
			case CREDIT_CARD:
				table = CREDIT_CARD_TABLE;
				break;
			case OTHER:
				table = DATA_TABLE;
				break;
		}

		int count = db.delete(table, KEY_COL + "=?", new String[] {key});
		db.close();
		
		return (count > 0) ? true : false;
	}

	@Override
	public synchronized boolean removeAllDataObjectsOfType(DataType type)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		String table = DATA_TABLE;
		switch (type)
		{
			case ACCOUNT:
				table = ACCOUNT_TABLE;
				break;
			case CREDIT_CARD:
				table = CREDIT_CARD_TABLE;
				break;
			case OTHER:
				table = DATA_TABLE;
				break;
		}

		// Deletes every row; returns false when the table was already empty.
		int count = db.delete(table, null, null);
		db.close();
		return (count > 0) ? true : false;
	}

	public synchronized List<String> getKeys(DataType type)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		String table;
		switch (type)
		{
			case ACCOUNT:
				table = ACCOUNT_TABLE;
				break;
			case CREDIT_CARD:
				table = CREDIT_CARD_TABLE;
				break;
			case OTHER:
				table = DATA_TABLE;
				break;
			// Unlike the other methods, an unlisted type returns null here instead of using the
			// general table.
			default:
				return null;
		}

		List<String> keys = null;
		Cursor cursor = db.query(table, new String[] {KEY_COL}, null, null, null, null, null);
		// No ORDER BY is given. An empty table returns null, not an empty list.
		if (cursor.moveToFirst())
		{
			keys = new ArrayList<String>();
			do
			{
				keys.add(cursor.getString(0));
			}
			while (cursor.moveToNext());
		}
		closeCursor(cursor);
		db.close();
		return keys;
	}

	/**
	 * Close failures are logged at debug level and swallowed, so they never reach the caller.
	 */
	private void closeCursor(Cursor cursor)
	{
		if (cursor != null)
		{
			try
			{
				cursor.close();
			}
			catch (Exception e)
			{
				Logger.debug("Exception trying to close cursor " + e.getMessage());
			}
		}
	}
}
