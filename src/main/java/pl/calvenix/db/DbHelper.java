/*
 * Opens a per-user SQLite database whose file name is Utils.MD5Hash of the user's login or
 * Facebook email plus ".db", and keeps the most recently opened helper in a static field.
 * getDbHelper reuses that helper while the file name matches and otherwise builds a new one. Its
 * constructor closes the previous helper, replaces the static reference and opens the database for
 * writing. Schema creation and upgrades go through a fixed set of DAO objects shared by all
 * helpers.
 */
package pl.calvenix.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

import pl.calvenix.api.dao.generic.UserPrefsDao;
import pl.calvenix.api.entity.User;
import pl.calvenix.db.dao.BudgetDao;
import pl.calvenix.db.dao.CashFlowDao;
import pl.calvenix.db.dao.DbSettingsDao;
import pl.calvenix.db.dao.GroupBudgetDao;
import pl.calvenix.db.dao.GroupDao;
import pl.calvenix.db.dao.PeriodBudgetDao;
import pl.calvenix.db.dao.SettingsDao;
import pl.calvenix.db.dao.SystemSettingsDao;
import pl.calvenix.db.dao.TagDao;
import pl.calvenix.util.Utils;

public class DbHelper extends SQLiteOpenHelper {

	public static class NoSuchDbException extends Exception {

		private static final long serialVersionUID = -5233855066101269410L;
	}
	
	/**
	 * Raising this number makes onUpgrade run on existing files, which drops and recreates every
	 * table.
	 */
	private static final int DATABASE_VERSION = 7;
	
	private SQLiteDatabase db;
	
	private String currentDbName;
	/**
	 * Static and set from the application context only when a non-null context is passed, so it
	 * carries over to later helpers.
	 */
	private static Context mContext;
	
	private static final DbSettingsDao dbSettingsDao = new DbSettingsDao(); 
	private static final BudgetDao budgetDao = new BudgetDao();
	private static final TagDao tagDao = new TagDao();
	/**
	 * CashFlowDao receives the same TagDao instance that creates and drops the tag table.
	 */
	private static final CashFlowDao cashFlowDao = new CashFlowDao(tagDao);
	private static final GroupDao groupDao = new GroupDao();
	private static final GroupBudgetDao groupBudgetDao = new GroupBudgetDao();
	private static final PeriodBudgetDao periodBudgetDao = new PeriodBudgetDao();
	private static final SettingsDao settingsDao = new SettingsDao();
	private static final SystemSettingsDao systemSettingsDao = new SystemSettingsDao();
	
	private static DbHelper instance = null; 
	
	/**
	 * Throws NoSuchDbException when the user has neither a login nor a Facebook email. A user with
	 * an empty login uses the email hash as the file name; switching users changes the name, so
	 * the next call replaces the open helper.
	 */
	public static DbHelper getDbHelper(Context context) throws Exception {
		User user = UserPrefsDao.getUser(context);
		String stringToBeHashed = user.getStringToBeHashed();
		if (TextUtils.isEmpty(stringToBeHashed)) {
			throw new NoSuchDbException();
		}
		String dbFileName = Utils.MD5Hash(stringToBeHashed) + ".db";
		
		if (instance == null || instance.getCurrentDbName() == null || !instance.getCurrentDbName().equals(dbFileName)) {
			return new DbHelper(context, dbFileName);
		}
		else {
			return instance;
		}
	}
	
	/**
	 * The helper being replaced has its database closed here, so code still holding the old helper
	 * must call getDbHelper again.
	 */
	private DbHelper(Context context, String dbName) throws Exception {
        super(context, dbName, null, DATABASE_VERSION);	        
        currentDbName = dbName;
        if (instance != null) {
        	instance.close();
        }
        instance = this;        
        
        if (context != null) {
            mContext = context.getApplicationContext();
        }
        open();
	}
	
	public String getCurrentDbName() {
		return currentDbName;
	}
	
	public Context getContext() {
		return mContext;
	}
	
	public boolean dbSelfDestruct() {
		// The database lives in the app's database directory, not the working directory
		File dbFile = mContext != null ? mContext.getDatabasePath(getCurrentDbName()) : new File(getCurrentDbName());
		return dbFile.delete();
	}
	
	/**
	 * Copies the database file into the app's external files directory. Failures are only logged,
	 * and the streams are closed either way.
	 */
	public void saveDbToSdCard(Context cntxt) { 
		try { 
			File sd =Environment.getExternalStorageDirectory();       
			if(sd.canWrite()) {
				File currentDB = cntxt.getDatabasePath(currentDbName);    
				// The backup keeps the live file's name and overwrites an earlier backup of the
				// same user.
				File backupDB = new File(cntxt.getExternalFilesDir(null) + "/" + currentDbName);    	            
				if (currentDB.exists()) { 
					try (FileChannel src = new FileInputStream(currentDB).getChannel();
							FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
						// Copies the whole file in one transfer, starting at position 0 of the
						// destination.
						dst.transferFrom(src, 0, src.size());
					}
				} 
			} 
		} catch (Exception e) {
			
			e.printStackTrace(); 
		} 
	} 

	@Override
	public void onCreate(SQLiteDatabase db) {
		dbSettingsDao.createTable(db);
		budgetDao.createTable(db);
		cashFlowDao.createTable(db);
		groupDao.createTable(db);
		groupBudgetDao.createTable(db);
		periodBudgetDao.createTable(db);
		settingsDao.createTable(db);
		systemSettingsDao.createTable(db);
		tagDao.createTable(db);
	}

	/**
	 * Every upgrade discards all stored data whatever oldVersion is: each table is dropped and
	 * onCreate rebuilds the empty schema.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		dbSettingsDao.dropTableIfExists(db);
		budgetDao.dropTableIfExists(db);
		cashFlowDao.dropTableIfExists(db);
		groupDao.dropTableIfExists(db);
		groupBudgetDao.dropTableIfExists(db);
		periodBudgetDao.dropTableIfExists(db);
		settingsDao.dropTableIfExists(db);
		systemSettingsDao.dropTableIfExists(db);
		tagDao.dropTableIfExists(db);
		onCreate(db);
	}
	
	private DbHelper open() throws SQLException {
        db = getWritableDatabase();
        return this;
    }
	
	public SQLiteDatabase getDb() {
		return db;
	}

    /**
     * Closes only the database handle obtained in open(); the constructor calls this on the helper
     * it replaces.
     */
    @Override
    public void close() {
        db.close();
    }   
}
