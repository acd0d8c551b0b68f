/*
 * Persists jobs and queued outgoing packets in a two-table SQLite database through
 * SQLiteOpenHelper. Every instance method first opens the writable database if mDb is null or
 * closed, so after close() the next call reconnects. Insert, update and delete methods catch every
 * exception, log it through Functions.Log and return -1 or false, while getJob and getAllJobs let
 * exceptions reach the caller. Schema upgrades go through doTableUpgrade, which rebuilds each
 * table from its create statement and copies over only the columns that the old and new layouts
 * share.
 */
package com.privalio.taxipickup.online;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class DbAdapter {

    private static final String DATABASE_NAME = "data";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, which rebuilds both
     * tables from the create statements below.
     */
    private static final int DATABASE_VERSION = 2; //Remember to increment this when making database changes.
    private static final String TABLE_JOBS = "jobs";
    private static final String TABLE_UNSENT_PACKETS = "unsent_packets";
    
    private final Context mContext;
    private DatabaseHelper mDbHelper;
    /**
     * Stays null until the first data call opens it through mDbHelper.
     */
    private SQLiteDatabase mDb;

    /**
     * Autoincrement primary key of both tables. Unsent packets are updated and deleted by it
     * through ddbRowID, while jobs are matched on their id column instead.
     */
    public static final String KEY_ROWID = "_id";
    
    //Job:
    public static final String KEY_JOB_ID = "id";
    public static final String KEY_JOB_STATUS = "status";
    public static final String KEY_JOB_NAME = "name";
    /**
     * Declared as text, yet the methods below store epoch milliseconds here; TEXT affinity keeps
     * them as digit strings and getLong turns them back into the number.
     */
    public static final String KEY_JOB_TIME = "time";
    public static final String KEY_JOB_RECEIVED = "received";
    public static final String KEY_JOB_PASSENGERS = "passengers";
    public static final String KEY_JOB_PICKUP_ADDRESS = "pickupAddress";
    public static final String KEY_JOB_PICKUP_SUBURB = "pickupSuburb";
    /**
     * When the location is null, insertJob writes an empty string into these real columns;
     * getDouble reads that back as 0, the same as the column default.
     */
    public static final String KEY_JOB_PICKUP_LATITUDE = "pickupLatitude";
    public static final String KEY_JOB_PICKUP_LONGITUDE = "pickupLongitude";
    public static final String KEY_JOB_DROPOFF_ADDRESS = "dropoffAddress";
    public static final String KEY_JOB_DROPOFF_SUBURB = "dropoffSuburb";
    public static final String KEY_JOB_DROPOFF_LATITUDE = "dropoffLatitude";
    public static final String KEY_JOB_DROPOFF_LONGITUDE = "dropoffLongitude";
    public static final String KEY_JOB_NOTES = "notes";
    public static final String KEY_JOB_FARE = "fare";
    public static final String KEY_JOB_PHONE = "phoneNumber";
    
    //Unsent Packet:
    public static final String KEY_UNSENT_PACKET_ID = "id";
    public static final String KEY_UNSENT_PACKET_COMMAND = "command";
    public static final String KEY_UNSENT_PACKET_TIME = "time";
    public static final String KEY_UNSENT_PACKET_DATA = "data";
    
    /**
     * Database creation sql statements
     */
    private static final String DATABASE_CREATE_TABLE_JOBS = 
            "CREATE TABLE IF NOT EXISTS " + TABLE_JOBS + " (" +
            KEY_ROWID + " integer primary key autoincrement, " + //1
            KEY_JOB_ID + " integer default -1, " + //2
            KEY_JOB_STATUS + " integer default 0, " +//3
            KEY_JOB_NAME + " text default '', " + //4
            KEY_JOB_TIME + " text default '', " + //5
            KEY_JOB_RECEIVED + " text default '', " + //6
            KEY_JOB_PASSENGERS + " integer default 1, " + //7
            KEY_JOB_PICKUP_ADDRESS + " text default '', " + //8
            KEY_JOB_PICKUP_SUBURB + " text default '', " + //9
            KEY_JOB_PICKUP_LATITUDE + " real default 0, " + //10
            KEY_JOB_PICKUP_LONGITUDE + " real default 0, " + //11
            KEY_JOB_DROPOFF_ADDRESS + " text default '', " + //12
            KEY_JOB_DROPOFF_SUBURB + " text default '', " + //13
            KEY_JOB_DROPOFF_LATITUDE + " real default 0, " + //14
            KEY_JOB_DROPOFF_LONGITUDE + " real default 0, " + //15
            KEY_JOB_NOTES + " text default '', " + //16
            KEY_JOB_FARE + " integer default -1, " + //17
            KEY_JOB_PHONE + " text default ''" + //18
            ");";
    
    /**
     * Both create statements use IF NOT EXISTS because doTableUpgrade runs each one against a
     * table that may already exist; without it that first call would throw.
     */
    private static final String DATABASE_CREATE_TABLE_UNSENT_PACKETS = 
            "CREATE TABLE IF NOT EXISTS " + TABLE_UNSENT_PACKETS + " (" +
            KEY_ROWID + " integer primary key autoincrement, " + //1
            KEY_UNSENT_PACKET_ID + " integer default 0, " + //2
            KEY_UNSENT_PACKET_COMMAND + " text default '', " + //3
            KEY_UNSENT_PACKET_TIME + " text default '', " + //4
            KEY_UNSENT_PACKET_DATA + " text default ''" + //5
            ");";

    
    /**
     * Database helper class for the opening/creation/upgrading of database.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        
        /**
         * Kept so that onUpgrade can reach the Variables instance for logging.
         */
        private Context mContext;
    	
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	db.execSQL(DATABASE_CREATE_TABLE_JOBS);
        	db.execSQL(DATABASE_CREATE_TABLE_UNSENT_PACKETS);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	Variables vars;
        	// An Activity supplies Variables through its Application; any other context is cast to
        	// Variables directly.
        	if (mContext instanceof Activity) {
                vars = (Variables)((Activity)mContext).getApplication();
        	} else
        		vars = (Variables)mContext;
            Functions.Log(vars, "Database: Upgrading from version '" + oldVersion + "' to '" + newVersion + "'.");
            
    		// Both tables are rebuilt in one transaction. An exception skips
    		// setTransactionSuccessful, so endTransaction rolls back both rebuilds; the failure is
    		// logged and thrown on, so the open fails instead of going on with the old schema.
    		db.beginTransaction();
    		try {
    			doTableUpgrade(db, TABLE_JOBS, DATABASE_CREATE_TABLE_JOBS);
    			doTableUpgrade(db, TABLE_UNSENT_PACKETS, DATABASE_CREATE_TABLE_UNSENT_PACKETS);
    			
    			db.setTransactionSuccessful();
    			Functions.Log(vars, "Upgrade to version '" + newVersion + "' complete.");
    		} catch (Exception e) {
    			Functions.Log(vars, "#DDB.005.005 - Upgrade failed. Error: " + e.toString());
    			throw e;
    		} finally {
    			db.endTransaction();
    		}
        }
        
    }
    
    //The real upgrade function:
    public static void doTableUpgrade(SQLiteDatabase db, String tableName, String createTableStatement) {
    	//Create new table:
    	db.execSQL(createTableStatement);
    	
		//Get the columns that exist in both old and new table:
		List<String> columns = GetColumns(db, tableName);
		// The create statement has already run, so the table exists even when it is new, and its
		// columns are read before the rename. Example: old jobs columns _id,id,name,extra and a
		// new layout of _id,id,name,phoneNumber. After the rename and a fresh create, retainAll
		// leaves _id,id,name.
		String backupTableName = "temp_" + tableName;
		db.execSQL("ALTER table '" + tableName + "' RENAME TO '" + backupTableName + "'");
		// Recreates the table under its own name with the new layout, while the renamed copy still
		// holds the data.
		db.execSQL(createTableStatement);
		columns.retainAll(GetColumns(db, tableName));
		
		//Restore the data:
		String cols = TextUtils.join(",", columns);
		// Copies the shared columns, including _id, so existing row IDs survive. New columns take
		// their defaults, and columns missing from the new layout are lost when the backup is
		// dropped. In the example this runs INSERT INTO 'jobs' (_id,id,name) SELECT _id,id,name
		// from 'temp_jobs'.
		db.execSQL(String.format("INSERT INTO '%s' (%s) SELECT %s from '%s'", tableName, cols, cols, backupTableName));
		db.execSQL(String.format("DROP table '%s'", backupTableName));
    }
    
    public static List<String> GetColumns(SQLiteDatabase db, String tableName) {
    	Cursor c = null;
        List<String> ar = null;
        try {
        	c = db.rawQuery("PRAGMA table_info(" + tableName + ");", null);
            ar = new ArrayList<String>(0);
            while (c.moveToNext()) {
                ar.add(c.getString(1));
            }
        } catch (Exception e) {
            Log.v(tableName, e.getMessage(), e);
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return ar;
    }

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     * 
     * @param ctx the Context within which to work
     */
    public DbAdapter(Context ctx) {
        // Creating the helper does not open the database; that waits for the first data call.
        this.mContext = ctx;
        mDbHelper = new DatabaseHelper(mContext);
    }

    public void close() {
    	// Closes only a connection that was opened; the lazy open in each data method reconnects
    	// afterwards.
    	if (mDb != null)
    		mDb.close();
    }
    
    public boolean isOpen() {
    	// False before the first data call and after close().
    	return mDb == null ? false : mDb.isOpen();
    }
    
    /**
     * Returns the new _id, or -1 when insert fails or an exception is caught and logged. Both
     * Calendar fields are written as epoch milliseconds, so a null time or received ends in the -1
     * path.
     */
    public long insertJob(Variables vars, Job job) {
        try {
        	if (mDb == null || !mDb.isOpen())
                mDb = mDbHelper.getWritableDatabase();
            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_JOB_ID, job.id); 
            initialValues.put(KEY_JOB_STATUS, job.state); 
            initialValues.put(KEY_JOB_NAME, job.name); 
            initialValues.put(KEY_JOB_TIME, job.time.getTimeInMillis()); 
            initialValues.put(KEY_JOB_RECEIVED, job.received.getTimeInMillis()); 
            initialValues.put(KEY_JOB_PASSENGERS, job.passengerCount); 
            initialValues.put(KEY_JOB_PICKUP_ADDRESS, job.pickupAddress); 
            initialValues.put(KEY_JOB_PICKUP_SUBURB, job.pickupSuburb); 
            if (job.pickupLocation != null) {
	            initialValues.put(KEY_JOB_PICKUP_LATITUDE, job.pickupLocation.getLatitude());
	            initialValues.put(KEY_JOB_PICKUP_LONGITUDE, job.pickupLocation.getLongitude());
            } else {
            	initialValues.put(KEY_JOB_PICKUP_LATITUDE, ""); 
	            initialValues.put(KEY_JOB_PICKUP_LONGITUDE, ""); 
            }
            initialValues.put(KEY_JOB_DROPOFF_ADDRESS, job.dropOffAddress); 
            initialValues.put(KEY_JOB_DROPOFF_SUBURB, job.dropOffSuburb);
            if (job.dropOffLocation != null) {
            	initialValues.put(KEY_JOB_DROPOFF_LATITUDE, job.dropOffLocation.getLatitude());
            	initialValues.put(KEY_JOB_DROPOFF_LONGITUDE, job.dropOffLocation.getLongitude());
            } else {
            	initialValues.put(KEY_JOB_DROPOFF_LATITUDE, ""); 
            	initialValues.put(KEY_JOB_DROPOFF_LONGITUDE, ""); 
            }
            initialValues.put(KEY_JOB_NOTES, job.notes); 
            initialValues.put(KEY_JOB_FARE, job.fare);
            initialValues.put(KEY_JOB_PHONE, job.phoneNumber);
            
            return mDb.insert(TABLE_JOBS, null, initialValues);
            
        } catch (Exception e) {
            Functions.Log(vars, "insertJob - " + e.getMessage() + " " + e.toString());
        }
        return -1;
    }
    
    /**
     * Rows are matched on the job's id column, not _id, so every stored row with that id is
     * overwritten; the result is true when at least one row changed. Both locations are read
     * without a null check, so a null location throws, is logged, and the call returns false with
     * nothing written.
     */
    public boolean updateJob(Variables vars, Job job) {
        boolean res = false;
        int rows = 0;
        try {
            if (mDb == null || !mDb.isOpen())
                mDb = mDbHelper.getWritableDatabase();
            
            ContentValues vals = new ContentValues();
            vals.put(KEY_JOB_ID, job.id); 
            vals.put(KEY_JOB_STATUS, job.state); 
            vals.put(KEY_JOB_NAME, job.name); 
            vals.put(KEY_JOB_TIME, job.time.getTimeInMillis()); 
            vals.put(KEY_JOB_RECEIVED, job.received.getTimeInMillis()); 
            vals.put(KEY_JOB_PASSENGERS, job.passengerCount); 
            vals.put(KEY_JOB_PICKUP_ADDRESS, job.pickupAddress); 
            vals.put(KEY_JOB_PICKUP_SUBURB, job.pickupSuburb); 
            vals.put(KEY_JOB_PICKUP_LATITUDE, job.pickupLocation.getLatitude());
            vals.put(KEY_JOB_PICKUP_LONGITUDE, job.pickupLocation.getLongitude());
            vals.put(KEY_JOB_DROPOFF_ADDRESS, job.dropOffAddress); 
            vals.put(KEY_JOB_DROPOFF_SUBURB, job.dropOffSuburb);
            vals.put(KEY_JOB_DROPOFF_LATITUDE, job.dropOffLocation.getLatitude());
            vals.put(KEY_JOB_DROPOFF_LONGITUDE, job.dropOffLocation.getLongitude());
            vals.put(KEY_JOB_NOTES, job.notes); 
            vals.put(KEY_JOB_FARE, job.fare);
            vals.put(KEY_JOB_PHONE, job.phoneNumber);
            
            rows = mDb.update(TABLE_JOBS, vals, KEY_JOB_ID + "=" + job.id, null);
            if (rows > 0) {
                res = true;
            }
        } catch (Exception e) {
        	Functions.Log(vars, "updateJob - " + e.getMessage());
        }
        return res; 
    }
    
    /**
     * Deletes every row whose id column matches. Returns false when no row matched or an error was
     * logged.
     */
    public boolean deleteJob(Variables vars, Job job) {
        boolean res = false;
        int rows = 0;
        try {
            if (mDb == null || !mDb.isOpen())
                mDb = mDbHelper.getWritableDatabase();
            
            rows = mDb.delete(TABLE_JOBS, KEY_JOB_ID + "=" + job.id, null);
            if (rows > 0) {
                res = true;
            }
        } catch (Exception e) {
        	Functions.Log(vars, "deleteJob - " + e.getMessage());
        }
        return res; 
    }
    
    /**
     * Returns the first row whose id column equals jobID, or null when none does. Nothing here is
     * caught, so database errors reach the caller. Both locations are always rebuilt as Location
     * objects with an empty provider name, even for rows that stored empty strings, which read as
     * 0.
     */
    public Job getJob(int jobID) {
        if (mDb == null || !mDb.isOpen())
            mDb = mDbHelper.getWritableDatabase();
        
        Cursor mCursor = mDb.query(true, TABLE_JOBS, null,
        		KEY_JOB_ID + "=" + jobID, null,
                null, null, null, null);
        Job result = null;
        
        if (mCursor != null && mCursor.moveToFirst()) {
        	result = new Job(mCursor.getInt(mCursor.getColumnIndex(KEY_JOB_ID)));
        	result.state = mCursor.getInt(mCursor.getColumnIndex(KEY_JOB_STATUS));
        	result.name  = mCursor.getString(mCursor.getColumnIndex(KEY_JOB_NAME));
        	result.time = Calendar.getInstance();
        	result.time.setTimeInMillis(mCursor.getLong(mCursor.getColumnIndex(KEY_JOB_TIME)));
        	result.received = Calendar.getInstance();
        	result.received.setTimeInMillis(mCursor.getLong(mCursor.getColumnIndex(KEY_JOB_RECEIVED)));
        	result.passengerCount = mCursor.getInt(mCursor.getColumnIndex(KEY_JOB_PASSENGERS));
        	result.pickupAddress = mCursor.getString(mCursor.getColumnIndex(KEY_JOB_PICKUP_ADDRESS));
        	result.pickupSuburb = mCursor.getString(mCursor.getColumnIndex(KEY_JOB_PICKUP_SUBURB));
        	result.pickupLocation = new Location("");
        	result.pickupLocation.setLatitude(mCursor.getDouble(mCursor.getColumnIndex(KEY_JOB_PICKUP_LATITUDE)));
        	result.pickupLocation.setLongitude(mCursor.getDouble(mCursor.getColumnIndex(KEY_JOB_PICKUP_LONGITUDE)));
        	result.dropOffAddress = mCursor.getString(mCursor.getColumnIndex(KEY_JOB_DROPOFF_ADDRESS));
        	result.dropOffSuburb = mCursor.getString(mCursor.getColumnIndex(KEY_JOB_DROPOFF_SUBURB));
        	result.dropOffLocation = new Location("");
        	result.dropOffLocation.setLatitude(mCursor.getDouble(mCursor.getColumnIndex(KEY_JOB_DROPOFF_LATITUDE)));
        	result.dropOffLocation.setLongitude(mCursor.getDouble(mCursor.getColumnIndex(KEY_JOB_DROPOFF_LONGITUDE)));
        	result.notes  = mCursor.getString(mCursor.getColumnIndex(KEY_JOB_NOTES));
        	result.fare = mCursor.getInt(mCursor.getColumnIndex(KEY_JOB_FARE));
        	result.phoneNumber = mCursor.getString(mCursor.getColumnIndex(KEY_JOB_PHONE));
        }
        mCursor.close();
        return result;
    }

    /**
     * Builds one Job per row in the same way as getJob, into a synchronized list that is empty,
     * not null, when the table has no rows. There is no ORDER BY, so the rows come back in
     * whatever order SQLite returns.
     */
    public List<Job> getAllJobs() {
    	if (mDb == null || !mDb.isOpen())
            mDb = mDbHelper.getWritableDatabase();
    	
        Cursor mCursor = mDb.query(TABLE_JOBS, null, null, null, null, null,
                null);
        List<Job> result = Collections.synchronizedList(new ArrayList<Job>(0));
        
        if (mCursor != null) {
        	if (mCursor.moveToFirst()) {
	        	// moveToFirst has already placed the cursor on the first row, so each pass reads
	        	// and then advances, exactly getCount times.
	        	for (int i = 0; i < mCursor.getCount(); i++) {
	        		Job job = new Job(mCursor.getInt(mCursor.getColumnIndex(KEY_JOB_ID)));
	            	job.state = mCursor.getInt(mCursor.getColumnIndex(KEY_JOB_STATUS));
	            	job.name  = mCursor.getString(mCursor.getColumnIndex(KEY_JOB_NAME));
	            	job.time = Calendar.getInstance();
	            	job.time.setTimeInMillis(mCursor.getLong(mCursor.getColumnIndex(KEY_JOB_TIME)));
	            	job.received = Calendar.getInstance();
	            	job.received.setTimeInMillis(mCursor.getLong(mCursor.getColumnIndex(KEY_JOB_RECEIVED)));
	            	job.passengerCount = mCursor.getInt(mCursor.getColumnIndex(KEY_JOB_PASSENGERS));
	            	job.pickupAddress = mCursor.getString(mCursor.getColumnIndex(KEY_JOB_PICKUP_ADDRESS));
	            	job.pickupSuburb = mCursor.getString(mCursor.getColumnIndex(KEY_JOB_PICKUP_SUBURB));
	            	job.pickupLocation = new Location("");
	            	job.pickupLocation.setLatitude(mCursor.getDouble(mCursor.getColumnIndex(KEY_JOB_PICKUP_LATITUDE)));
	            	job.pickupLocation.setLongitude(mCursor.getDouble(mCursor.getColumnIndex(KEY_JOB_PICKUP_LONGITUDE)));
	            	job.dropOffAddress = mCursor.getString(mCursor.getColumnIndex(KEY_JOB_DROPOFF_ADDRESS));
	            	job.dropOffSuburb = mCursor.getString(mCursor.getColumnIndex(KEY_JOB_DROPOFF_SUBURB));
	            	job.dropOffLocation = new Location("");
	            	job.dropOffLocation.setLatitude(mCursor.getDouble(mCursor.getColumnIndex(KEY_JOB_DROPOFF_LATITUDE)));
	            	job.dropOffLocation.setLongitude(mCursor.getDouble(mCursor.getColumnIndex(KEY_JOB_DROPOFF_LONGITUDE)));
	            	job.notes  = mCursor.getString(mCursor.getColumnIndex(KEY_JOB_NOTES));
	            	job.fare = mCursor.getInt(mCursor.getColumnIndex(KEY_JOB_FARE));
	            	job.phoneNumber = mCursor.getString(mCursor.getColumnIndex(KEY_JOB_PHONE));
	            	
	            	result.add(job);
	            	
	            	mCursor.moveToNext();
	        	}
        	}
        	mCursor.close();
        }
        
        return result;
    }
    
    //Unsent Packets:
    public long insertUnsentPacket(Variables vars, Packet packet) {
        try {
            if (mDb == null || !mDb.isOpen())
                mDb = mDbHelper.getWritableDatabase();
            
            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_UNSENT_PACKET_ID, packet.id);
            initialValues.put(KEY_UNSENT_PACKET_COMMAND, packet.command);
            // Date.getTime gives epoch milliseconds, which getAllUnsentPackets turns back into a
            // Date.
            initialValues.put(KEY_UNSENT_PACKET_TIME, packet.time.getTime());
            initialValues.put(KEY_UNSENT_PACKET_DATA, packet.getData());

            return mDb.insert(TABLE_UNSENT_PACKETS, null, initialValues);
        } catch (Exception e) {
            Functions.Log(vars, "insertUnsentPacket - " + e.getMessage());
        }
        return -1;
    }
    
    /**
     * Keyed by _id through ddbRowID, and the packet's id column is left unchanged. Returns true
     * when a row was changed.
     */
    public boolean updateUnsentPacket(Variables vars, Packet packet) {
        boolean res = false;
        int rows = 0;
        try {
            if (mDb == null || !mDb.isOpen())
            	mDb = mDbHelper.getWritableDatabase();
            
            ContentValues args = new ContentValues();
            args.put(KEY_UNSENT_PACKET_COMMAND, packet.command);
            args.put(KEY_UNSENT_PACKET_TIME, packet.time.getTime());
            args.put(KEY_UNSENT_PACKET_DATA, packet.getData());
            
            rows = mDb.update(TABLE_UNSENT_PACKETS, args, KEY_ROWID + "=" + packet.ddbRowID, null);
            if (rows > 0) {
                res = true;
            }
        } catch (Exception e) {
        	Functions.Log(vars, "updateUnsentPacket - " + e.getMessage());
        }
        return res; 
    }
    
    /**
     * Takes the _id directly, for example the value returned by insertUnsentPacket or a packet's
     * ddbRowID.
     */
    public boolean deleteUnsentPacket(Variables vars, long packetRowID) {
        boolean res = false;
        int rows = 0;
        try {
            if (mDb == null || !mDb.isOpen())
            	mDb = mDbHelper.getWritableDatabase();
            
            rows = mDb.delete(TABLE_UNSENT_PACKETS, KEY_ROWID + "=" + packetRowID, null);
            if (rows > 0) {
                res = true;
            }
        } catch (Exception e) {
        	Functions.Log(vars, "deleteUnsentPacket - " + e.getMessage());
        }
        return res; 
    }
    
    /**
     * Turns every row into a Packet with ddbRowID filled from _id. The list is synchronized and is
     * empty when nothing is queued.
     */
    public List<Packet> getAllUnsentPackets(Variables vars) {
    	if (mDb == null || !mDb.isOpen())
            mDb = mDbHelper.getWritableDatabase();
    	
        Cursor mCursor = mDb.query(TABLE_UNSENT_PACKETS, null, null, null, null, null, null);
        int count = mCursor.getCount();
        List<Packet> result = Collections.synchronizedList(new ArrayList<Packet>(0));
        
        if (mCursor != null) {
        	if (mCursor.moveToFirst()) {
	        	for (int i = 0; i < count; i++) {
	        		// The try covers one row: a row that fails to read is logged and skipped, and
	        		// moveToNext after the catch still advances, so one bad row does not stop the
	        		// rest.
	        		try {
	        			Packet packet = new Packet();
	        			packet.ddbRowID = mCursor.getInt(mCursor.getColumnIndex(KEY_ROWID));
	        			packet.id = mCursor.getInt(mCursor.getColumnIndex(KEY_UNSENT_PACKET_ID));
	        			packet.command = mCursor.getString(mCursor.getColumnIndex(KEY_UNSENT_PACKET_COMMAND));
	        			//The time is stored as milliseconds:
	        			packet.time = new Date(mCursor.getLong(mCursor.getColumnIndex(KEY_UNSENT_PACKET_TIME)));
	        			packet.setData(mCursor.getString(mCursor.getColumnIndex(KEY_UNSENT_PACKET_DATA)));
	        			
	        			result.add(packet);
	        		} catch (Exception e) {
	        			Functions.Log(vars, "Error reading unsentPacket - " + e.getMessage());
	        		}
	            	
	            	mCursor.moveToNext();
	        	}
        	}
        	mCursor.close();
        }
        
        return result;
    }
}
