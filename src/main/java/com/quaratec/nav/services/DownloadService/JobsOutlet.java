/*
 * Persists download jobs, and a list of names queued for removal, in a local SQLite database with
 * two tables, JOBS and TOREMOVE. encodeJob writes a job row and gives the Job its generated row
 * id, and deleteJob later removes that row by the same id. decodeJobs reads back only the rows
 * stamped with the app version integer loaded in the constructor. Each public method except
 * cleanUp opens the database itself and closes it before returning. Typed cursor subclasses, built
 * by factories passed to rawQueryWithFactory, read columns by name.
 */
package com.quaratec.nav.services.DownloadService;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;

import com.quaratec.license.R;
import com.quaratec.nav.utils.LogWrap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class JobsOutlet extends SQLiteOpenHelper {

    public JobsOutlet(Context context) {
	super(context, DB_NAME, null, DB_VERSION);
	try {
	    // If the resource lookup fails, appver stays 0. It is written into every JOBS row and
	    // compared on decode, so jobs written under a different value are skipped.
	    appver = context.getResources().getInteger(R.integer.app_ver);
	} catch (Exception e) {
	    LogWrap.e(TAG, "", e);
	}
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
	// Both tables are created in one transaction. If either statement throws, the transaction ends
	// without being marked successful, so neither table is kept, and the error is only logged.
	db.beginTransaction();
	try {
	    db.execSQL(CREATE_TABLE_JOBS);
	    db.execSQL(CREATE_REMOVE_ENTRIES_TABLE);

	    db.setTransactionSuccessful();
	} catch (SQLException e) {
	    LogWrap.e(TAG, "Error creating database and default values", e);
	} finally {
	    db.endTransaction();
	}
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	db.execSQL("DROP TABLE IF EXISTS JOBS");
	onCreate(db);
    }
    
    /**
     * Inserts one TOREMOVE row per name, and duplicate names become separate rows. There is no
     * transaction, so an exception stops the loop, leaves the rows already inserted, and is only
     * logged.
     */
    public void addEntriesTobeRemoved(final Collection<String> obj) {
	final SQLiteDatabase db = this.getWritableDatabase();
	try {
	    for(String entry : obj){
		final ContentValues cv = new ContentValues();
		cv.put("name", entry);
		
		final long id = db.insert("TOREMOVE", null, cv);
		// insert returns -1 on failure, and this check has effect only when Java assertions are
		// enabled.
		assert -1 != id;
	    }
	} catch (Exception e) {
	    LogWrap.w(TAG, "", e);
	} finally {
	    db.close();
	}
    }
    
    /**
     * Returns the name of every TOREMOVE row in cursor order. An empty table gives an empty list
     * and a read error gives a partial list, never null.
     */
    public Collection<String> getEntriesToRemove(){
	final ArrayList<String> result = new ArrayList<String>();
	final SQLiteDatabase db = this.getReadableDatabase();
	// The factory makes the query produce a RemoveEntriesCursor, so this cast holds and getName
	// can read the name column.
	final RemoveEntriesCursor rawJobs = (RemoveEntriesCursor) db.rawQueryWithFactory(
		new RemoveEntriesCursor.Factory(), "SELECT * FROM TOREMOVE",
		null, null);
	if(rawJobs != null){
	    try {
		if(rawJobs.moveToFirst()) {
		    do {
			result.add(rawJobs.getName());
		    } while (rawJobs.moveToNext());
		}
	    } catch (Exception ex) {
		LogWrap.w(TAG, "", ex);
	    } finally {
		if(rawJobs != null) { rawJobs.close(); }
    		if(db != null) { db.close(); }
	    }
	}
	return result;
    }
    
    /**
     * Builds one JOBS row from the job plus the current appver and stores the new autoincrement id
     * back into the job, so deleteJob can find the row later. Any exception is rethrown as
     * EncodingError with the url, local path and cause text, and the database is closed either
     * way.
     */
    public void encodeJob(final Job job) throws EncodingError{
	final SQLiteDatabase db = this.getWritableDatabase();
	try {
	    final ContentValues cv = new ContentValues();
	    cv.put("name", job.getName());
	    cv.put("url", job.getUrl());
	    cv.put("version", job.getVersion());
	    cv.put("size", job.getContentSize());
	    cv.put("path", job.getLocalPath());
	    cv.put("filename", job.getFileName());
	    cv.put("appver", appver);
	    
	    final long id = db.insert("JOBS", null, cv);
	    assert -1 != id;
	    job.setId(id);
	} catch (Exception e) {
	    final String msg = String.format("Failed insert Job with Url %s and local path %s, exception %s",
		    job.getUrl(), job.getLocalPath(), e.toString());
	    throw new EncodingError(msg);
	} finally {
	    db.close();
	}
    }
    
    /**
     * Returns null, not an empty list, when getJobsCount reports zero, which it also does on
     * failure. Otherwise the list is sized to the row count but holds only rows with a matching
     * appver: for example, 3 rows with 2 matching give a list of 2.
     */
    public List<Job> decodeJobs() throws DecodingError{
	ArrayList<Job> result = null;
	
	// getJobsCount opens and closes the database on its own, so the count is taken before the
	// database is opened again below.
	final int jobs_count = getJobsCount();
	if(jobs_count > 0){
	    result = new ArrayList<Job>(jobs_count);
	    final SQLiteDatabase db = this.getReadableDatabase();
	    final DownloadJobCursor rawJobs = (DownloadJobCursor) db.rawQueryWithFactory(
		    new DownloadJobCursor.Factory(), "SELECT * FROM JOBS",
		    null, null);
	    if(rawJobs != null){
		try {
		    if (rawJobs.moveToFirst()) {
			do {
			    // JOBS.appver is declared TEXT, and getInt converts the stored value to an int for
			    // this comparison with the field.
			    if(appver == rawJobs.getAppVersion()){
				final Job job = Job.create(rawJobs.getUrl(),
				rawJobs.getPath(), rawJobs.getName(), rawJobs.getFileName(), rawJobs.getVersion(),
				rawJobs.getSize(), rawJobs.getId());
				result.add(job);
			    }
			} while (rawJobs.moveToNext());
		    }
		} catch (Exception ex) {
		    // Any cursor or Job.create failure aborts the whole decode. Jobs gathered so far are
		    // dropped and DecodingError reports the database name, version and row count.
		    final String msg = String.format("Failed decode job from db. db name %s, db ver %d, Jobs count %d, exception %s",
			    DB_NAME, DB_VERSION, jobs_count, ex.toString());
		    throw new DecodingError(msg);
		} finally {
		    if(rawJobs != null) { rawJobs.close(); }
        	    if(db != null) { db.close(); }
		}
	    }
	}
	
	return result;
    }
    
    /**
     * Counts rows with a COUNT(*) query aliased as count. It returns 0 both for an empty table
     * and, after logging, when the query fails.
     */
    public int getJobsCount() {
        final SQLiteDatabase db = this.getReadableDatabase();
        final String countQuery = "SELECT Count(*) AS count FROM JOBS";
        Cursor cur = null;
        try {
            cur = db.rawQuery(countQuery, null);
            // COUNT(*) always yields exactly one row, so the result of moveToFirst needs no check.
            cur.moveToFirst();
            return cur.getInt(cur.getColumnIndexOrThrow("count"));
        } catch (Exception ex) {
            LogWrap.w(TAG, "Failed get jobs count from db", ex);
        } finally {
            if (cur != null)
                cur.close();
            db.close();
        }
        return 0;
    }
    
    /**
     * Deletes by the id that encodeJob stored. A delete that matches no row has no effect, and
     * errors are logged rather than thrown.
     */
    public void deleteJob(final Job job){
	final String [] whereArgs = new String[] { String.valueOf(job.getId()) };
	final SQLiteDatabase db = this.getWritableDatabase();
	try {
	    db.delete("JOBS", "id=?", whereArgs);
	} catch (Exception e) {
	    LogWrap.w(TAG, String.format("can not delete job with url %s and path %s",
		    job.getUrl(), job.getLocalPath()), e);
	} finally {
	    db.close();
	}
    }
    
    /**
     * Empties TOREMOVE and JOBS in one transaction, so either both are cleared or neither is.
     * Unlike the other methods, it leaves the database open.
     */
    public void cleanUp(){
	final SQLiteDatabase db = this.getWritableDatabase();
	db.beginTransaction();
	try {
	    db.execSQL("DELETE FROM TOREMOVE");
	    db.execSQL("DELETE FROM JOBS");
	    db.setTransactionSuccessful();
	} catch (SQLException e) {
	    LogWrap.e(TAG, "Error creating database and default values", e);
	} finally {
	    db.endTransaction();
	}
    }
    
    /**
     * Numeric app version from resources, written into each JOBS row and used to filter rows on
     * decode.
     */
    private int appver;
    
    /**
     * Passed to SQLiteOpenHelper. Raising it makes existing databases go through onUpgrade.
     */
    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "downloadmanager.db";
    private static final String TAG = "JobsOutlet";
    private static final String CREATE_TABLE_JOBS =
	"CREATE TABLE JOBS(id INTEGER PRIMARY KEY AUTOINCREMENT, "
	+ "name TEXT, url TEXT, version TEXT, size INTEGER, path TEXT, filename TEXT, appver TEXT);";
    private static final String CREATE_REMOVE_ENTRIES_TABLE =
	"CREATE TABLE TOREMOVE(id INTEGER PRIMARY KEY AUTOINCREMENT, "
	+ "name TEXT);";
    
    /**
     * Cursor over TOREMOVE rows that exposes the name column by name.
     */
    private static final class RemoveEntriesCursor extends SQLiteCursor{
	private RemoveEntriesCursor(SQLiteDatabase db, SQLiteCursorDriver driver,
		String editTable, SQLiteQuery query) {
	    super(db, driver, editTable, query);
	}
	
	public String getName() throws IllegalArgumentException {
	    return getString(getColumnIndexOrThrow("name"));
	}
	
	private static final class Factory implements SQLiteDatabase.CursorFactory {
	    public Cursor newCursor(SQLiteDatabase db,
	            SQLiteCursorDriver masterQuery, String editTable,
	            SQLiteQuery query) {
		return new RemoveEntriesCursor(db, masterQuery, editTable, query);
	    }
	}
    }
    
    /**
     * Each getter looks up its column index by name on every call and throws
     * IllegalArgumentException if that column is absent.
     */
    private static final class DownloadJobCursor extends SQLiteCursor {
	private DownloadJobCursor(SQLiteDatabase db, SQLiteCursorDriver driver,
		String editTable, SQLiteQuery query) {
	    super(db, driver, editTable, query);
	}

	public String getName() throws IllegalArgumentException {
	    return getString(getColumnIndexOrThrow("name"));
	}
	
	public String getVersion() throws IllegalArgumentException {
	    return getString(getColumnIndexOrThrow("version"));
	}
	
	public long getSize() throws IllegalArgumentException {
	    return getLong(getColumnIndexOrThrow("size"));
	}
	
	public long getId() throws IllegalArgumentException {
	    return getLong(getColumnIndexOrThrow("id"));
	}
	
	public String getUrl() throws IllegalArgumentException {
	    return getString(getColumnIndexOrThrow("url"));
	}
	
	public String getPath() throws IllegalArgumentException {
	    return getString(getColumnIndexOrThrow("path"));
	}
	
	public String getFileName() throws IllegalArgumentException {
	    return getString(getColumnIndexOrThrow("filename"));
	}
	
	public int getAppVersion() throws IllegalArgumentException {
	    return getInt(getColumnIndexOrThrow("appver"));
	}

	private static final class Factory implements SQLiteDatabase.CursorFactory {
	    public Cursor newCursor(SQLiteDatabase db,
	            SQLiteCursorDriver masterQuery, String editTable,
	            SQLiteQuery query) {
		return new DownloadJobCursor(db, masterQuery, editTable, query);
	    }
	}
    }
    
    /**
     * A non-static inner class with a private constructor, so only JobsOutlet can create it and
     * each instance is tied to a JobsOutlet.
     */
    public final class DecodingError extends Exception{
	private static final long serialVersionUID = 1190924743376739453L;
	private DecodingError(final String msg) { super(msg); }
    }
    
    public final class EncodingError extends Exception{
	private static final long serialVersionUID = 3217866444728417971L;
	private EncodingError(final String msg) { super(msg); }
    }
    
}
