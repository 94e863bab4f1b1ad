package com.alletec.eurotaxi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Esta é a classe que será a interface entre a db SQlite e a nossa aplicação
 */
public class DBAdapter {
	
	/**
	 * One shared adapter per process, created by initializeInstance.
	 */
	private static DBAdapter instance;
	/**
	 * Only openDatabase and closeDatabase change this flag; open(tag) and close(tag) leave it as
	 * it is.
	 */
	public static boolean dbOpen;
	private boolean debug = false;
	
	/**
	 * Must run before any getInstance call. Later calls keep the first instance and ignore the new
	 * context.
	 */
	public static synchronized void initializeInstance(Context context) {
        if (instance == null) {
            instance = new DBAdapter(context);
        }
    }
	
	/**
	 * Throws IllegalStateException rather than returning null when initializeInstance has not run
	 * yet.
	 */
	public static synchronized DBAdapter getInstance() {
		if (instance == null) {
            throw new IllegalStateException(DBAdapter.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }

        return instance;
	}
	
	private AtomicInteger mOpenCounter = new AtomicInteger();
	
	public static final String KEY_ROWID = "_id";
	//tabela fees
	public static final String KEY_NAME = "name";
	public static final String KEY_PRICE = "price";
	public static final String KEY_CURRENCY = "currency";
	
	//tabela payments
	public static final String KEY_CODE = "code";
	
	//tabela fares
	public static final String KEY_CONTACT = "contact";
	public static final String KEY_FAREID = "fareid";
	public static final String KEY_FARESTATE = "farestate";
	public static final String KEY_PICKUPPLACE = "pickupplace";
	public static final String KEY_DROPOFFPLACE = "dropoffplace";
	public static final String KEY_PICKUPLATITUDE = "pickuplatitude";
	public static final String KEY_PICKUPLONGITUDE = "pickuplongitude";
	public static final String KEY_DROPOFFLATITUDE = "dropofflatitude";
	public static final String KEY_DROPOFFLONGITUDE = "dropofflongitude";
	public static final String KEY_FAREOBS = "fareobs";
	public static final String KEY_FAREPAYMENT = "farepayment";
	public static final String KEY_LASTUPDATED = "lastupdated";
	public static final String KEY_CURRENTLATITUDE = "currentlatitude";
	public static final String KEY_CURRENTLONGITUDE = "currentlongitude";
	public static final String KEY_DATEHOUR = "datehour";
	
	public static final String KEY_BRAND = "brand";
	public static final String KEY_MODEL = "model";
	public static final String KEY_LICENCEPLATE = "licenceplate";
		
	//tabela categories
	public static final String KEY_URL = "url";
	
	//tabela currentfares
	public static final String KEY_DATEREQUEST = "daterequest";
	public static final String KEY_DATERESERVATION = "datereservation";
	public static final String KEY_RESERVATIONSTATE = "reservationstate";
	public static final String KEY_DRIVERSTATE = "driverstate";
	public static final String KEY_ISRESERVATION = "isreservation";
	
	private static final String TAG = "DBAdapter"; //Etiqueta para o Logcat
	private Context context;
	/**
	 * Static and shared by all adapters, so every new DBAdapter replaces the helper used by the
	 * existing ones.
	 */
	private static DatabaseHelper myDBHelper;
	private SQLiteDatabase db;
	
	//Query to create table fees
 	private static final String DATABASE_CREATE = "create table fees (_id integer primary key autoincrement, "
	+ "name text not null, price text not null, currency text not null);";
 	// Variables to contain the version number of the database. Later, when you need to update version of your database in the SQLite, you have to change this version number. Also in which you should write the code to update your table
	public static final int DATABASE_VERSION = 5;
	public static final String DATABASE_NAME = "NVEUROTAXI";
	private static final String DATABASE_TABLE_FEES = "fees";
	
	//Query to create table payments
 	private static final String DATABASE_CREATE2 = "create table payments (_id integer primary key autoincrement, "
	+ "name text not null, code text not null);";
 	private static final String DATABASE_TABLE_PAYMENTS = "payments";
 	
 	//Query to create table fares
 	private static final String DATABASE_CREATE3 = "create table fares (_id integer primary key autoincrement, "
 		+ " name text not null, contact text not null, fareid text not null, farestate text not null, pickupplace text not null, dropoffplace text not null, pickuplatitude text not null, pickuplongitude text not null, dropofflatitude text not null, dropofflongitude text not null, fareobs text not null, farepayment text not null, lastupdated text not null, currentlatitude text not null, currentlongitude text not null, datehour text not null, brand text not null, model text not null, licenceplate text not null);";
 	private static final String DATABASE_TABLE_FARES = "fares";
 	
 	//Query to create table categories
 	private static final String DATABASE_CREATE4 = "create table categories (_id integer primary key autoincrement, "
	+ "code text not null, name text not null, url text not null);";
 	private static final String DATABASE_TABLE_CATEGORIES = "categories";
 	
 	//Query to create table currentfares
 	private static final String DATABASE_CREATE5 = "create table currentfares (_id integer primary key autoincrement, "
	 	 + "fareid text not null, daterequest text not null, datereservation text not null, reservationstate text not null, driverstate text not null, farestate text not null, isreservation text not null, pickupplace text not null, dropoffplace text not null, pickuplatitude text not null, pickuplongitude text not null, dropofflatitude text not null, dropofflongitude text not null, brand text not null, model text not null, licenceplate text not null, name text not null, contact text not null);";
 	private static final String DATABASE_TABLE_CURRENT_FARES = "currentfares";

	 
	//Constructor
	public DBAdapter (Context context){		
		this.context = context;
		// Builds a new helper instead of calling DatabaseHelper.getInstance, so this adapter holds
		// the context it was given.
		myDBHelper = new DatabaseHelper(context);
    }
	
	/**
	 * Returns the shared writable handle. It is fetched from the helper only when the counter
	 * moves to 1; every other call returns the handle already stored in db.
	 */
	public synchronized SQLiteDatabase openDatabase() {
        if(mOpenCounter.incrementAndGet() == 1) {
            // Opening new database
        	if(debug) Log.i("DBADAPTER", "DATABASE OPEN DBHELPER "+myDBHelper);
            mOpenCounter.incrementAndGet();
            db = myDBHelper.getWritableDatabase();
            dbOpen = true;
        }
        return db;
    }
     
    /**
     * Closes the handle and clears dbOpen only when the counter ends at zero.
     */
    public synchronized void closeDatabase() {
    	mOpenCounter.incrementAndGet();
        if(mOpenCounter.decrementAndGet() == 0) {
            // Closing database
                db.close();
                dbOpen = false;
        }
    }
    
    /**
     * Needs an open handle in db. The create statements run in order, and onCreate catches and
     * prints the first failure, such as a table that already exists, so the statements after it
     * are skipped.
     */
    public void createNEW() {
    	myDBHelper.onCreate(db);
    }
    
    //Abre a Base de dados. Se é impossivel abri-la tenta criar uma nova copia, e se também não o conseguir lança uma excepção
  	public synchronized DBAdapter open(String tag) throws SQLException{
  		// The tag is used only in the debug log line.
  		db = myDBHelper.getWritableDatabase();
  		if (Constant.DEBUG) Log.i("DBADAPTER", "DATABASE OPEN"+tag);
  		return this;
  	}
  	
  //Fecha a ligação á Base de dados... NUNCA DEIXARMOS ESQUECER ESTE PASSO
  	public synchronized DBAdapter close(String tag){
  		// Closing the helper also closes the handle held in db, so every query method fails until
  		// open is called again.
  		myDBHelper.close();
  		if (Constant.DEBUG) Log.i("DBADAPTER", "DATABASE CLOSED "+tag);
  		return this;
  	}
  	  	
  	//Insere uma nova taxa e retorna o seu id ou -1 em caso de erro
  	public long insertFees(String name, String price, String currency){
  		ContentValues initialValues = new ContentValues();
  		initialValues.put(KEY_NAME, name);
  		initialValues.put(KEY_PRICE, price);
  		initialValues.put(KEY_CURRENCY, currency);
  		return db.insert(DATABASE_TABLE_FEES, null, initialValues);
  	}
  	
  	//Actualiza uma taxa pelo seu id
  	public boolean updateFee(long rowId, String name, String price, String currency){
  		ContentValues args = new ContentValues();
  		args.put(KEY_NAME, name);
  		args.put(KEY_PRICE, price);
  		args.put(KEY_CURRENCY, currency);
  		// rowId is a long, so it is joined straight into the where clause. Fare lookups by fareid
  		// use a bound "?" argument instead.
  		return db.update(DATABASE_TABLE_FEES, args, KEY_ROWID + "=" + rowId, null) > 0;
  	}
  	
  	//Apaga uma taxa pelo seu id
  	public boolean deleteFee(long rowId) {
  		return db.delete(DATABASE_TABLE_FEES, KEY_ROWID + "=" + rowId, null) > 0;
  	}
  	
  	//Devolve um cursor com todas as taxas da base de dados
  	public Cursor getAllFees() {
  		// The caller owns the returned cursor and must close it.
  		return db.query(DATABASE_TABLE_FEES, new String[] {KEY_ROWID, KEY_NAME, KEY_PRICE, KEY_CURRENCY}, null, null, null, null, null);
  	}
  	
  	//Insere uma nova forma de pagamento e retorna o seu id ou -1 em caso de erro
  	public long insertPayments(String name, String code){
  		ContentValues initialValues = new ContentValues();
  		initialValues.put(KEY_NAME, name);
  		initialValues.put(KEY_CODE, code);
  		return db.insert(DATABASE_TABLE_PAYMENTS, null, initialValues);
  	}
  	
  	//Actualiza uma forma de pagamento pelo seu id
  	public boolean updatePayment(long rowId, String name, String code){
  		ContentValues args = new ContentValues();
  		args.put(KEY_NAME, name);
  		args.put(KEY_CODE, code);
  		return db.update(DATABASE_TABLE_PAYMENTS, args, KEY_ROWID + "=" + rowId, null) > 0;
  	}
  	
  	//Apaga uma forma de pagamento pelo seu id
  	public boolean deletePayment(long rowId) {
  		return db.delete(DATABASE_TABLE_PAYMENTS, KEY_ROWID + "=" + rowId, null) > 0;
  	}
  	
  	//Devolve um cursor com todas as formas de pagamento da base de dados
  	public Cursor getAllPayments() {
  		return db.query(DATABASE_TABLE_PAYMENTS, new String[] {KEY_ROWID, KEY_NAME, KEY_CODE}, null, null, null, null, null);
  	} 	
  	
  	//Insere um novo pedido de taxi
  	public long insertFare(String name, String contact, String fareid, String farestate, String pickupplace, String dropoffplace, String pickuplatitude, String pickuplongitude, String dropofflatitude, String dropofflongitude, String fareobs, String farepayment, String lastupdated, String currentlatitude, String currentlongitude, String datehour, String brand, String model, String license){
  		// Every fares column is "not null", so a null argument makes the insert fail and return -1
  		// rather than store an empty value.
  		ContentValues initalValues = new ContentValues();
  		initalValues.put(KEY_NAME, name);
  		initalValues.put(KEY_CONTACT, contact);
  		initalValues.put(KEY_FAREID, fareid);
  		initalValues.put(KEY_FARESTATE, farestate);
  		initalValues.put(KEY_PICKUPPLACE, pickupplace);
  		initalValues.put(KEY_DROPOFFPLACE, dropoffplace);
  		initalValues.put(KEY_PICKUPLATITUDE, pickuplatitude);
  		initalValues.put(KEY_PICKUPLONGITUDE, pickuplongitude);
  		initalValues.put(KEY_DROPOFFLATITUDE, dropofflatitude);
  		initalValues.put(KEY_DROPOFFLONGITUDE, dropofflongitude);
  		initalValues.put(KEY_FAREOBS, fareobs);
  		initalValues.put(KEY_FAREPAYMENT, farepayment);
  		initalValues.put(KEY_LASTUPDATED, lastupdated);
  		initalValues.put(KEY_CURRENTLATITUDE, currentlatitude);
  		initalValues.put(KEY_CURRENTLONGITUDE, currentlongitude);
  		initalValues.put(KEY_DATEHOUR, datehour);
  		initalValues.put(KEY_BRAND, brand);
  		initalValues.put(KEY_MODEL, model);
  		initalValues.put(KEY_LICENCEPLATE, license);
  		return db.insert(DATABASE_TABLE_FARES, null, initalValues);
  	}
  	
  	//Actualiza um pedido existente
  	public boolean updateFare(String name, String contact, String fareid, String farestate, String pickupplace, String dropoffplace, String pickuplatitude, String pickuplongitude, String dropofflatitude, String dropofflongitude, String fareobs, String farepayment, String lastupdated, String brand, String model, String license){
  		// fareid is both the filter and one of the values written, so the row keeps its fareid.
  		// Fields that are not passed, such as the current position and datehour, are left as they
  		// are.
  		ContentValues args = new ContentValues();
  		args.put(KEY_NAME, name);
  		args.put(KEY_CONTACT, contact);
  		args.put(KEY_FAREID, fareid);
  		args.put(KEY_FARESTATE, farestate);
  		args.put(KEY_PICKUPPLACE, pickupplace);
  		args.put(KEY_DROPOFFPLACE, dropoffplace);
  		args.put(KEY_PICKUPLATITUDE, pickuplatitude);
  		args.put(KEY_PICKUPLONGITUDE, pickuplongitude);
  		args.put(KEY_DROPOFFLATITUDE, dropofflatitude);
  		args.put(KEY_DROPOFFLONGITUDE, dropofflongitude);
  		args.put(KEY_FAREOBS, fareobs);
  		args.put(KEY_FAREPAYMENT, farepayment);
  		args.put(KEY_LASTUPDATED, lastupdated);
  		args.put(KEY_BRAND, brand);
  		args.put(KEY_MODEL, model);
  		args.put(KEY_LICENCEPLATE, license);
  		// fareid has no unique constraint, so this updates every row with that fareid. It returns
  		// true when at least one row matched.
  		return db.update(DATABASE_TABLE_FARES, args, KEY_FAREID + "=?", new String[] { String.valueOf(fareid) }) > 0;
  	}
  	
  	//Actualiza o estado de um pedido existente
  	public boolean updateFareState(String fareid, String farestate){
  		ContentValues args = new ContentValues();
  		args.put(KEY_FARESTATE, farestate);
  		return db.update(DATABASE_TABLE_FARES, args, KEY_FAREID + "=?", new String[] { String.valueOf(fareid) }) > 0;
  	}
  	
  //Actualiza o estado e a posição actual de um pedido existente
  	public boolean updateFarePosition(String fareid, String farestate, String currentlatitude, String currentlongitude, String datehour){
  		ContentValues args = new ContentValues();
  		args.put(KEY_FARESTATE, farestate);
  		args.put(KEY_CURRENTLATITUDE, currentlatitude);
  		args.put(KEY_CURRENTLONGITUDE, currentlongitude);
  		args.put(KEY_DATEHOUR, datehour);
  		return db.update(DATABASE_TABLE_FARES, args, KEY_FAREID + "=?", new String[] { String.valueOf(fareid) }) > 0;
  	}
  	
  	//Apaga um pedido de taxi pelo seu id a base de dados 
  	public boolean deleteFare(long rowId){
  		// Matches the local _id, not the server fareid; use deleteFareId to remove by fareid.
  		return db.delete(DATABASE_TABLE_FARES, KEY_ROWID + "=" + rowId, null) > 0;
  	}
  	
  	public boolean deleteFareId(String fareId){
  		// Removes every row that shares the fareid.
  		return db.delete(DATABASE_TABLE_FARES, KEY_FAREID + "=?", new String[] { String.valueOf(fareId) }) > 0;
  	}
  	
  	//Devolve um cursor com todos os pedidos de taxi da base de dados
  	public Cursor getAllFares(){
  		return db.query(DATABASE_TABLE_FARES, new String[] { KEY_ROWID, KEY_NAME, KEY_CONTACT, KEY_FAREID, KEY_FARESTATE, KEY_PICKUPPLACE, KEY_DROPOFFPLACE, KEY_PICKUPLATITUDE, KEY_PICKUPLONGITUDE, KEY_DROPOFFLATITUDE, KEY_DROPOFFLONGITUDE, KEY_FAREOBS, KEY_FAREPAYMENT, KEY_LASTUPDATED, KEY_CURRENTLATITUDE, KEY_CURRENTLONGITUDE, KEY_DATEHOUR, KEY_BRAND, KEY_MODEL, KEY_LICENCEPLATE }, null, null, null, null, null);
  	}
  	
  	public Cursor getFare(String fareId) throws SQLException{
  		// Distinct query on fareid. The caller owns the cursor and must close it.
  		Cursor mCursor =  db.query(true, DATABASE_TABLE_FARES, new String[] { KEY_ROWID, KEY_NAME, KEY_CONTACT, KEY_FAREID, KEY_FARESTATE, KEY_PICKUPPLACE, KEY_DROPOFFPLACE, KEY_PICKUPLATITUDE, KEY_PICKUPLONGITUDE, KEY_DROPOFFLATITUDE, KEY_DROPOFFLONGITUDE, KEY_FAREOBS, KEY_FAREPAYMENT, KEY_LASTUPDATED, KEY_CURRENTLATITUDE, KEY_CURRENTLONGITUDE, KEY_DATEHOUR, KEY_BRAND, KEY_MODEL, KEY_LICENCEPLATE }, KEY_FAREID + "=?", new String[] { String.valueOf(fareId) }, null, null, null, null);
  		if (mCursor != null) {
            // When nothing matches, moveToFirst returns false and the cursor has no current row,
            // so callers should check getCount() before reading columns.
            mCursor.moveToFirst();
        }
        return mCursor;
    }
  	
  	/**
  	 * Returns true when at least one fares row has this fareid. The column list only shapes the
  	 * query; no value is read from it.
  	 */
  	public boolean checkFareId(String fareId) throws SQLException{
  		Cursor mCursor =  db.query(true, DATABASE_TABLE_FARES, new String[] { KEY_ROWID, KEY_NAME, KEY_CONTACT, KEY_FAREID, KEY_FARESTATE, KEY_PICKUPPLACE, KEY_DROPOFFPLACE, KEY_PICKUPLATITUDE, KEY_PICKUPLONGITUDE, KEY_DROPOFFLATITUDE, KEY_DROPOFFLONGITUDE, KEY_FAREOBS, KEY_FAREPAYMENT, KEY_LASTUPDATED, KEY_CURRENTLATITUDE, KEY_CURRENTLONGITUDE, KEY_DATEHOUR, KEY_BRAND, KEY_MODEL, KEY_LICENCEPLATE }, KEY_FAREID + "=?", new String[] { String.valueOf(fareId) }, null, null, null, null);
  		if(mCursor.getCount() > 0){
  			mCursor.moveToFirst();
  			mCursor.close();
  			return true;
  		} else {
  			mCursor.close();
  			return false;
  		}  		
    }  	
  	
  //Insere uma nova categoria e retorna o seu id ou -1 em caso de erro
  	public long insertCategories(String code, String name, String url){
  		ContentValues initialValues = new ContentValues();
  		initialValues.put(KEY_NAME, name);
  		initialValues.put(KEY_CODE, code);
  		initialValues.put(KEY_URL, url);
  		return db.insert(DATABASE_TABLE_CATEGORIES, null, initialValues);
  	}
  	
  	//Actualiza uma categoria pelo seu id
  	public boolean updateCategorie(long rowId, String name, String code, String url){
  		ContentValues args = new ContentValues();
  		args.put(KEY_NAME, name);
  		args.put(KEY_CODE, code);
  		args.put(KEY_URL, url);
  		return db.update(DATABASE_TABLE_CATEGORIES, args, KEY_ROWID + "=" + rowId, null) > 0;
  	}
  	
  	//Apaga uma categoria
  	public boolean deleteCategorie(long rowId) {
  		return db.delete(DATABASE_TABLE_CATEGORIES, KEY_ROWID + "=" + rowId, null) > 0;
  	}
  	
  	//Devolve um cursor com todas as categorias da base de dados
  	public Cursor getAllCategories() {
  		return db.query(DATABASE_TABLE_CATEGORIES, new String[] {KEY_ROWID, KEY_NAME, KEY_CODE, KEY_URL}, null, null, null, null, null);
  	}
  	
  	public Cursor getCategoryName(String categoria) throws SQLException{
  		// Looks the category up by its code column, not by name or _id. Check getCount() before
  		// reading, as in getFare.
  		Cursor mCursor =  db.query(true, DATABASE_TABLE_CATEGORIES, new String[] {KEY_ROWID, KEY_NAME, KEY_CODE, KEY_URL}, KEY_CODE + "=?", new String[] { String.valueOf(categoria) }, null, null, null, null);
  		if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    } 
  	
  	//Insere um novo registo na tabela currentfares
  	public long insertCurrentFare(String fareid, String daterequest, String datereservation,
  			String driverstate, String farestate, String reservationstate, String isreservation, String pickupplace, String dropoffplace, String pickuplatitude, String pickuplongitude, String dropofflatitude, String dropofflongitude, String brand, String model, String licenceplate, String name, String contact){
  		// The argument order (driverstate, farestate, reservationstate) differs from the column
  		// order of the table and of getAllCurrentFares. The values are matched to columns by key,
  		// not by position.
  		ContentValues initalValues = new ContentValues();
  		initalValues.put(KEY_FAREID, fareid);
  		initalValues.put(KEY_DATEREQUEST, daterequest);
  		initalValues.put(KEY_DATERESERVATION, datereservation);
  		initalValues.put(KEY_RESERVATIONSTATE, reservationstate);
  		initalValues.put(KEY_DRIVERSTATE, driverstate);
  		initalValues.put(KEY_FARESTATE, farestate);
  		initalValues.put(KEY_ISRESERVATION, isreservation);
  		initalValues.put(KEY_PICKUPPLACE, pickupplace);
  		initalValues.put(KEY_DROPOFFPLACE, dropoffplace);
  		initalValues.put(KEY_PICKUPLATITUDE, pickuplatitude);
  		initalValues.put(KEY_PICKUPLONGITUDE, pickuplongitude);
  		initalValues.put(KEY_DROPOFFLATITUDE, dropofflatitude);
  		initalValues.put(KEY_DROPOFFLONGITUDE, dropofflongitude);
  		initalValues.put(KEY_BRAND, brand);
  		initalValues.put(KEY_MODEL, model);
  		initalValues.put(KEY_LICENCEPLATE, licenceplate);
  		initalValues.put(KEY_NAME, name);
  		initalValues.put(KEY_CONTACT, contact);
  		return db.insert(DATABASE_TABLE_CURRENT_FARES, null, initalValues);
  	}
  	
  	public Cursor getAllCurrentFares() {
  		// Column indexes follow this array: 0 is _id, 1 is fareid, and so on up to 18 for contact.
  		// Read columns by name if this list changes.
  		return db.query(DATABASE_TABLE_CURRENT_FARES, new String[] {KEY_ROWID, KEY_FAREID, KEY_DATEREQUEST, KEY_DATERESERVATION, KEY_RESERVATIONSTATE, KEY_DRIVERSTATE, KEY_FARESTATE, KEY_ISRESERVATION, KEY_PICKUPPLACE, KEY_DROPOFFPLACE, KEY_PICKUPLATITUDE, KEY_PICKUPLONGITUDE, KEY_DROPOFFLATITUDE, KEY_DROPOFFLONGITUDE, KEY_BRAND, KEY_MODEL, KEY_LICENCEPLATE, KEY_NAME, KEY_CONTACT }, null, null, null, null, null);
  	}
  	
  	//Apaga os dados da tabela fees  	
  	public boolean clearTableFees(){
  		// Returns false when the table was already empty, not only when the delete fails.
  		return db.delete(DATABASE_TABLE_FEES, null, null)>0;
  	}
  	
  //Apaga os dados da tabela payments  	
  	public boolean clearTablePayments(){
  		return db.delete(DATABASE_TABLE_PAYMENTS, null, null)>0;
  	}
  	
  //Apaga os dados da tabela fares  	
  	public boolean clearTableFares(){
  		return db.delete(DATABASE_TABLE_FARES, null, null)>0;
  	}
  	
  //Apaga os dados da tabela categories  	
  	public boolean clearTableCategories(){
  		return db.delete(DATABASE_TABLE_CATEGORIES, null, null)>0;
  	}
  	
  //Apaga os dados da tabela currentfares  	
  	public boolean clearTableCurrentFares(){
  		return db.delete(DATABASE_TABLE_CURRENT_FARES, null, null)>0;
  	}
  	
  //Esta classe é a que irá conter lógica aplicativa necessária para criar, modificar, abrir a nossa BD SQLite
	public static class DatabaseHelper extends SQLiteOpenHelper{
		/**
		 * Cached by getInstance. The DBAdapter constructor builds its own helper instead of using
		 * this one.
		 */
		private static DatabaseHelper mInstance = null;
		//Contructor geral
		DatabaseHelper(Context context){
			//Invoca o contructor da classe pai
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		public static DatabaseHelper getInstance(Context ctx) {
        if (mInstance == null) {
            // Uses the application context so the cached helper does not keep an Activity alive.
            mInstance = new DatabaseHelper(ctx.getApplicationContext());
        }
        return mInstance;
    }
		
		/*
		 * Método que es invocado por Android la primera vez que se utiliza nuestra clase para interactuar con la base de datos. Si al ejecutar este método se produce alguna desconexión, 
		 * Android le volverá a invocar la próxima vez.
		 */
		@Override
		public void onCreate (SQLiteDatabase db){			
			// All five creates share one try block. The first failure skips the remaining tables
			// and is only printed, so the helper still records the database as created at
			// DATABASE_VERSION.
			try {
		//Ejecuta el string que contiene un comando sql contra la base de datos que es pasada como argumento. Tener en cuenta que: si esta sentencia falla, el método 
			//falla silenciosamente y también puede fallar con una excepción y por eso debemos meter esta funcion en un try catch para ver que errores da si los dá

				db.execSQL(DATABASE_CREATE);
				db.execSQL(DATABASE_CREATE2);
				db.execSQL(DATABASE_CREATE3);
				db.execSQL(DATABASE_CREATE4); 
				db.execSQL(DATABASE_CREATE5);
			} catch(SQLException e){
				e.printStackTrace();
			}				
		}
		
		
		/**
		 * The schema strings below repeat DATABASE_CREATE3 to DATABASE_CREATE5 and must stay in
		 * step with them. When DATABASE_VERSION is raised, add a matching case before the break.
		 */
		@Override		
		public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion){
			// The loop advances i and each case also falls through. Upgrading from 2 to 5 runs
			// cases 2-4 when i is 2, cases 3-4 when i is 3, and case 4 when i is 4. The repeated
			// statements throw SQLiteException, which the try blocks catch.
			for (int i = oldVersion; i < newVersion; ++i) {
		        //Cada passo continua nos passos seguintes (sem break)
		        switch(i){
		        	//Da versão 1: cria a tabela fares
			    	case 1:
			    		// Not inside a try, so a failure here ends onUpgrade with the exception.
			    		// This case runs only once, when i equals 1, so the table is created only
			    		// once.
			    		db.execSQL("create table fares (_id integer primary key autoincrement, "+ " name text not null, contact text not null, fareid text not null, farestate text not null, pickupplace text not null, dropoffplace text not null, pickuplatitude text not null, pickuplongitude text not null, dropofflatitude text not null, dropofflongitude text not null, fareobs text not null, farepayment text not null, lastupdated text not null, currentlatitude text not null, currentlongitude text not null, datehour text not null, brand text not null, model text not null, licenceplate text not null);");
			    		//Da versão 2: acrescenta as colunas da viatura à tabela fares
			    	case 2:
			    		// When coming from version 1, the fares table created just above already
			    		// has these columns, so the ALTER statements throw and the catch absorbs
			    		// the error.
			    		try {
			    			db.execSQL("ALTER TABLE fares ADD brand text");
			    			db.execSQL("ALTER TABLE fares ADD model text");
			    			db.execSQL("ALTER TABLE fares ADD licenceplate text");
			    			
			    		} catch(SQLiteException e){
			    			e.printStackTrace();
			    		}
			    		//Da versão 3: cria a tabela categories
			    	case 3:
			    		try {
			    			db.execSQL("create table categories (_id integer primary key autoincrement, "
									+ "code text not null, name text not null, url text not null);");
			    		} catch(SQLiteException e){
			    			e.printStackTrace();
			    		}
			    		//Da versão 4: cria a tabela currentfares
			    	case 4:
			    		try {
			    			db.execSQL("create table currentfares (_id integer primary key autoincrement, fareid text not null, daterequest text not null, datereservation text not null, reservationstate text not null, driverstate text not null, farestate text not null, isreservation text not null, pickupplace text not null, dropoffplace text not null, pickuplatitude text not null, pickuplongitude text not null, dropofflatitude text not null, dropofflongitude text not null, brand text not null, model text not null, licenceplate text not null, name text not null, contact text not null);");
			    		} catch(SQLiteException e){
			    			e.printStackTrace();
			    		}
			    		break;
			    	default:
			    		break;
		        }
			}
		}
		
	}
}
