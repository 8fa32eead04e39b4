package no.talrimex.faktura.database;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Singleton DB handler for timestamp and error values. 
 * Must be instatiated in application onCreate to work, and be instantiated before any get method from the adapter.
 */
public class TelenorDBAdapter {
	
	/**
	 * Log tag for all database messages from this adapter.
	 */
	private static String TAG = TelenorDBAdapter.class.getSimpleName();
	
	/**
	 * IF NOT EXISTS lets the statement run on a database that already has the table.
	 */
	private static final String QUERY_TIMESTAMP_TABLE = "CREATE TABLE IF NOT EXISTS timestamp_table " +
			"(time_stamp TEXT);";
	/**
	 * key is the primary key, so inserting an existing key fails; use updateEntryForKey to replace
	 * a value.
	 */
	private static final String QUERY_KEY_VALUE_TABLE = "CREATE TABLE IF NOT EXISTS error_table " +
			"(key TEXT PRIMARY KEY NOT NULL, value TEXT, time_stamp TEXT);";
	// column
	public static final String FIELD_ERROR_KEY  = "key";
	public static final String FIELD_ERROR_VALUE   = "value";
	public static final String FIELD_TIMESTAMP = "time_stamp";
	
	
	// table name
	private static final String TIMESTAMP_TABLE = "timestamp_table";
	public static final String ERROR_KEY_VALUE_TABLE = "error_table";
	
	// convenience for projections
	private static final String[] PROJECTION_TIME_STAMP = {FIELD_TIMESTAMP};
	/**
	 * Column order here matches ERROR_VALUE_INDEX = 0 for the value column.
	 */
	private static final String[] PROJECTION_VALUE = {FIELD_ERROR_VALUE, FIELD_TIMESTAMP};
	
	// indexes corresponding to projections
	public static final int ERROR_VALUE_INDEX = 0;
	
	/**
	 * Application context, kept statically so copyDataBase can reach the assets after init.
	 */
	private static Context mContext;
	
	private static final int DATABASE_VERSION = 1;
	
	// database name
	public static String DATABASE_NAME;
	/**
	 * These names must be set before init, since the open helper reads DATABASE_NAME when it is
	 * built.
	 */
	public static String DB_PATH;
	public static String DATABASE_NAME_ASSETS;
	
	
	private static TelenorDBAdapter instance;
	private DatabaseWrapper databaseWrapper;
	private SQLiteDatabase database;
	private boolean opened = false;
	
	/**
	 * Static private as the adapter is a singleton. All dao classes can access the TelenorDBAdapter
	 * without having to get the dao context.
	 */
	private TelenorDBAdapter (Context aContext) {
		databaseWrapper=new DatabaseWrapper(aContext);
	}
	
	/**
	 * To be called in {@link Application#onCreate()}
	 * @param application  The Application object from the onCreate method
	 */
	public static void init(Application application) {
		// Only the first call creates and opens the database; later calls do nothing.
		if (instance == null) {
			mContext = application.getApplicationContext();
			Log.i(TAG, "Creating static instance of DBAdapter");
            instance = new TelenorDBAdapter(application.getApplicationContext());
            instance.open();
        }
	}
	
	/**
	 * Gets the instance of the adapter
	 * @return	the instance of the TelenorDBAdapter
	 * @throws RuntimeException If init(Application application) is not called before this
	 */
	public static TelenorDBAdapter getInstance() {
		// Callers must run init first, or this throws.
		if (instance == null) {
			throw new RuntimeException("Must run init(Application application) before " +
					"an instance can be obtained");
		}
        return instance;
    }
	
	/**
	 * Opening creates the tables on first use through onCreate.
	 */
	private TelenorDBAdapter open() throws SQLException {
		database = databaseWrapper.getWritableDatabase();
		opened = true;
		return this;
	}

	private void close() {
    	databaseWrapper.close();
    	opened = false;
    }
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Closing depends on the garbage collector and may never run. It closes this adapter's own
		// database, not the one of the instance that may have replaced it.
		close();
	}
	
	/**
	 * Check if the database already is opened.
	 * @return	true if the database is opened, false otherwise
	 */
	public boolean isOpened() {
		return opened;
	}
	
	/**
	 * Gets the timestamp
	 * @return	the timestamp
	 */
	public String getTimeStamp() {
		// No filter, so every timestamp row is read.
		String whereClause = null;
		String selectionArgs[] = null;
		Cursor cursor = database.query(TIMESTAMP_TABLE, PROJECTION_TIME_STAMP, whereClause, selectionArgs, null, null, null);
		
		int numRows = cursor.getCount();
		String timeStamp = "";
		// Loop keeps the first row only, since the cursor is never moved; an empty table gives "".
		cursor.moveToFirst();
		
		for (int i = 0; i < numRows; i++) {
			timeStamp = cursor.getString(0);
		}
		cursor.close();
		
		return timeStamp;
	}
	
	/**
	 * Inserts a time stamp into the timestamp table
	 * @param timeStamp	String of time stamp to insert
	 * @return	long of the inserted integer. -1 on errors.
	 */
	public long insertTimeStamp(String timeStamp) {
		ContentValues cv = new ContentValues();
		cv.put(FIELD_TIMESTAMP, timeStamp);
		
		// Each call adds a new row rather than replacing the previous timestamp.
		long result = database.insert(TIMESTAMP_TABLE, null, cv);
		
		return result;
	}
	
	/**
	 * Inserts key-value pair along with timestamp into the error-table.
	 * 
	 * @param timeStamp	The ServiceTime
	 * @param key		The error hash-key
	 * @param value		The error value
	 * @return	long of the inserted integer. -1 on errors.
	 */
	public long insertErrorKeyValue(String timeStamp, String key, String value) {
		ContentValues cv = new ContentValues();
		cv.put(FIELD_TIMESTAMP, timeStamp);
		cv.put(FIELD_ERROR_KEY, key);
		cv.put(FIELD_ERROR_VALUE, value);
		
		long result = database.insert(ERROR_KEY_VALUE_TABLE, null, cv);
		
		return result;
	}
	
	/**
	 * Gets timestamp for the given key from table error_table.
	 * 
	 * @param key	Hash key of Service call and fromDate and toDate
	 * @return	Cursor with timestamp for the given key
	 */
	public Cursor getTimeStampForKey(String key) {
		String whereClause = FIELD_ERROR_KEY + "=?";
		String selectionArgs[] = {key};
		// Caller owns the returned cursor and must close it.
		Cursor cursor = database.query(ERROR_KEY_VALUE_TABLE, PROJECTION_TIME_STAMP, whereClause, selectionArgs, null, null, null);
		
		return cursor;
	}
	
	/**
	 * Gets value for the given key from table error_table.
	 * 
	 * @param key	Hash key of Service call and fromDate and toDate
	 * @return	Cursor with error value for the given key
	 */
	public Cursor getValueForKey(String key) {
		String whereClause = FIELD_ERROR_KEY + "=?";
		String selectionArgs[] = {key};
		// Caller owns the returned cursor and must close it.
		Cursor cursor = database.query(ERROR_KEY_VALUE_TABLE, PROJECTION_VALUE, whereClause, selectionArgs, null, null, null);
		
		return cursor;
	}
	
	/**
	 * Updates the given key to the error table
	 * 
	 * @param key	Hash key of Service call and fromDate and toDate
	 * @param value	Error value
	 * @param time_stamp	Time stamp in ms
	 * @return	-1 if error, 0 if no entry found or number of rows updated (should only be 1)
	 */
	public long updateEntryForKey(String key, String value, String time_stamp) {
		String whereClause = FIELD_ERROR_KEY + "=?";
		String selectionArgs[] = {key};
		
		ContentValues values = new ContentValues();
		values.put(FIELD_ERROR_VALUE, value);
		values.put(FIELD_TIMESTAMP, time_stamp);
		
		long result = database.update(ERROR_KEY_VALUE_TABLE, values, whereClause, selectionArgs);
		
		// No row matched the key, so it is inserted instead; the result is then the new row id,
		// not a row count.
		if (result == 0) {
			result = insertErrorKeyValue(time_stamp, key, value);
		}
		
		return result;
	}
	
	/**
     * Copies your database from your local assets-folder to the just created empty database in the
     * system folder, from where it can be accessed and handled.
     * This is done by transfering bytestream.
     */
    public void copyDataBase() throws IOException {
    	
    	// Overwrites the file at DB_PATH + DATABASE_NAME with the asset copy; streams are not
    	// closed if a read or write throws.
    	InputStream myInput = mContext.getAssets().open(DATABASE_NAME_ASSETS);
    	// The database has been open since init; it is closed for the copy and opened again on the
    	// copied file, so the open connection does not mix its pages with the copy.
    	close();
    	
    	// Path to the just created empty DB
    	String outFileName = DB_PATH + DATABASE_NAME;
    	
    	//Open the empty DB as the output stream
    	OutputStream myOutput = new FileOutputStream(outFileName);
    	
    	//transfer bytes from the input to the output stream
    	byte[] buffer = new byte[1024];
    	int length;
    	while ((length = myInput.read(buffer)) > 0) {
    		myOutput.write(buffer, 0, length);
    	}
    	
    	//Close the streams
    	myOutput.flush();
    	myOutput.close();
    	myInput.close();
    	open();
    	
    	Log.w(TAG, "error database copied");
    }
	
	private static class DatabaseWrapper extends SQLiteOpenHelper {
		
		public DatabaseWrapper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
	
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when no database file exists yet.
			db.execSQL(QUERY_KEY_VALUE_TABLE);
			db.execSQL(QUERY_TIMESTAMP_TABLE);
		}
	
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only logs; a version change alters no tables.
			Log.i(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
		}
	}
}
