/*
 * Static helpers for an Android taxi pickup client: device-to-server time conversion, two rotating
 * pairs of size-capped log files, copying raw audio resources into storage and registering them
 * with the media store, media store lookups and deletes, and rebuilding job state from the local
 * database. Server time is the server registration time plus the realtime elapsed since
 * registration, both taken from vars.environment. Each log file pair is guarded by its own
 * AtomicBoolean spin flag, which every write, clear and read of that pair takes first and releases
 * last. Log also forwards each entry to the debug pair. loadDatabase needs vars.mDbHelper ready
 * and closes it when it finishes.
 */
package com.privalio.taxipickup.online;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.inputmethod.InputMethodManager;

import com.quavavia.common.Misc;
import com.privalio.servercomms.PickupJobUpdateResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class Functions {	
	public static final String DATE_FORMAT_DATE = "dd MMM yyyy";
	/**
	 * Same pattern as PACKET_DATE_FORMAT, with %20 in place of the space.
	 */
	public static final String PACKET_DATE_FORMAT_OLD = "yyyy-MM-dd%20HH:mm:ss";
	public static final String PACKET_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String PACKET_DATE_FORMAT_USER = "dd MMM h:mm a";
	public static final String USER_DATETIME_FORMAT_LONG = "E d MMM yy, h:mm a";
	public static final String USER_DATETIME_FORMAT_SHORT = "d MMM, h:mm a";
	/**
	 * A file may pass this byte count by one entry, because the size is checked before the entry
	 * is written.
	 */
	static final int MAX_LOG_FILE_SIZE = 10240;
	static final int MAX_DEBUG_LOG_FILE_SIZE = 40960;
	/**
	 * Ends with a separator so a row _ID can be appended directly to form that row's URI.
	 */
	public static final String MEDIA_CONTENT_URL = MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString() + File.separator;
	public static final String MEDIA_CONTENT_URL_EXT = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString() + File.separator;

	/**
	 * Spin flag for the main log pair: whoever switches it from false to true owns both files
	 * until it is set back to false.
	 */
	private static final AtomicBoolean logBusy = new AtomicBoolean(false);
	private static final AtomicBoolean debugLogBusy = new AtomicBoolean(false);

	private static String LOG_FILENAME_A = "onlinetaxi_log_A";
	private static String LOG_FILENAME_B = "onlinetaxi_log_B";
	private static String DEBUG_LOG_FILENAME_A = "onlinetaxi_log_debug_A";
	private static String DEBUG_LOG_FILENAME_B = "onlinetaxi_log_debug_B";
	
	public static Date PacketTime (String time) {
		return Misc.Time(time, PACKET_DATE_FORMAT);
	}
	
	public static String UserTimestamp(Date time) {
		return Misc.Timestamp(time, PACKET_DATE_FORMAT_USER);
	}

	/**
	 * Moves the device-clock instant onto the server clock by adding time's offset from now to the
	 * current server time. Example: 60000 ms elapsed since registration at server 12:00:00, and
	 * time 5000 ms before now, gives elapsedMillis 55000 and a result of 12:00:55.
	 */
	public static String PacketTimestamp(Variables vars, Date time) {
		long elapsedMillis = (SystemClock.elapsedRealtime() - vars.environment.registrationMilliseconds) + time.getTime() - (new Date()).getTime();
		return Misc.Timestamp(new Date(vars.environment.serverRegistrationTime.getTime() + elapsedMillis), PACKET_DATE_FORMAT);
	}
	public static Date GetServerTime(Variables vars){
		// elapsedRealtime is monotonic, so changing the device wall clock does not shift this.
		// registrationMilliseconds is subtracted from it, so it must be a reading on that same
		// clock.
		return new Date(vars.environment.serverRegistrationTime.getTime() + SystemClock.elapsedRealtime() - vars.environment.registrationMilliseconds);
	}
	/**
	 * Appends one timestamped line to the main log pair, then writes the same text to the debug
	 * pair through doLogDebug.
	 */
	public static void Log(Variables vars, String data){
		while (!logBusy.compareAndSet(false, true));
		
		RandomAccessFile fileA=null;
		RandomAccessFile fileB=null;
		
		try {
			File filePathA = vars.getFileStreamPath(LOG_FILENAME_A);
			File filePathB = vars.getFileStreamPath(LOG_FILENAME_B);

			fileA = new RandomAccessFile(filePathA, "rw");
			fileB = new RandomAccessFile(filePathB, "rw");
			
			// Two files take turns: once the one written to is full, the other is cleared
		    long position = fileA.length();
		    // Writes go to A while A is at or under the limit, and to B once A is over it.
		    RandomAccessFile writeFile = fileA;
		    if (position > MAX_LOG_FILE_SIZE) {
		        position = fileB.length();
		        writeFile = fileB;
		    }
			writeFile.seek(position);
			Date time = new Date(vars.environment.serverRegistrationTime.getTime() + SystemClock.elapsedRealtime() - vars.environment.registrationMilliseconds); 
			// Line breaks in data become ", " so each entry stays on one line. GetLogText depends
			// on that when it splits on "\n" and reverses the lines.
			writeFile.write((Misc.Timestamp(time, "dd MMM yy HH:mm:ss: ") + data.replace("\r", "").replace("\n", ", ") + "\n").getBytes());

			// After the write, the file just used is checked again. If it is now over the limit,
			// the other file is emptied so the next call writes there. Example: A at 10200 gets a
			// 100-byte line and reaches 10300, so B is truncated and the next entry goes to B at
			// offset 0. Once B passes the limit, A is emptied, and A at length 0 is chosen again.
			if (writeFile.equals(fileA)) {
				if (fileA.length() > MAX_LOG_FILE_SIZE){
					fileB.setLength(0);
					fileB.seek(0);
				}
			}
			else {
				if (fileB.length() > MAX_LOG_FILE_SIZE) {
					fileA.setLength(0);
					fileA.seek(0);
				}
			}
		} catch (Exception ex) {
		} finally {
			try {
				if (fileA != null) fileA.close();
				if (fileB != null) fileB.close();
			} catch (Exception ex) {}
		}
		// The main lock is released before the debug lock is taken, so this method never holds
		// both at once.
		logBusy.set(false);
		// Passing false writes the entry to the debug log without the "DEBUG: " prefix.
		doLogDebug(vars, data, false);
	}

	public static void LogDebug(Variables vars, String data) {
		doLogDebug(vars, data, true);
	}
	/**
	 * Same rotation as Log, applied to the debug pair with the larger 40960-byte limit. Each line
	 * also records the calling thread's name and, when debug is true, a "DEBUG: " prefix.
	 */
	public static void doLogDebug(Variables vars, String data, boolean debug){
		while (!debugLogBusy.compareAndSet(false, true));
		
		RandomAccessFile fileA=null;
		RandomAccessFile fileB=null;
		
		try {
			File filePathA = vars.getFileStreamPath(DEBUG_LOG_FILENAME_A);
			File filePathB = vars.getFileStreamPath(DEBUG_LOG_FILENAME_B);

			fileA = new RandomAccessFile(filePathA, "rw");
			fileB = new RandomAccessFile(filePathB, "rw");
			
		    long position = fileA.length();
		    RandomAccessFile writeFile = fileA;
		    if (position > MAX_DEBUG_LOG_FILE_SIZE) {
		        position = fileB.length();
		        writeFile = fileB;
		    }
			writeFile.seek(position);
			Date time = new Date(vars.environment.serverRegistrationTime.getTime() + SystemClock.elapsedRealtime() - vars.environment.registrationMilliseconds); 
			writeFile.write((Misc.Timestamp(time, "dd MMM yy HH:mm:ss: ") + (debug ? "DEBUG: " : "") + "(" + Thread.currentThread().getName() + ") " + data.replace("\r", "").replace("\n", ", ") + "\n").getBytes());

			if (writeFile.equals(fileA)) {
				if (fileA.length() > MAX_DEBUG_LOG_FILE_SIZE){
					fileB.setLength(0);
					fileB.seek(0);
				}
			}
			else {
				if (fileB.length() > MAX_DEBUG_LOG_FILE_SIZE) {
					fileA.setLength(0);
					fileA.seek(0);
				}
			}
		} catch (Exception ex) {
		} finally {
			try {
				if (fileA != null) fileA.close();
				if (fileB != null) fileB.close();
			} catch (Exception ex) {}
		}
		debugLogBusy.set(false);
	}

	/**
	 * Opening in "rw" mode creates either file if it is missing, and both are then truncated to
	 * zero while the lock is held.
	 */
	public static void ClearLog(Variables vars) {
		while (!logBusy.compareAndSet(false, true));
		
		RandomAccessFile fileA=null;
		RandomAccessFile fileB=null;
		
		try {
			File filePathA = vars.getFileStreamPath(LOG_FILENAME_A);
			File filePathB = vars.getFileStreamPath(LOG_FILENAME_B);

			fileA = new RandomAccessFile(filePathA, "rw");
			fileB = new RandomAccessFile(filePathB, "rw");
			
			fileA.setLength(0);
			fileB.setLength(0);
		} catch (Exception ex) {
		} finally {
			try {
				if (fileA != null) fileA.close();
				if (fileB != null) fileB.close();
			} catch (Exception ex) {}
		}
		logBusy.set(false);
	}
	
	public static void ClearDebugLog(Variables vars) {
		while (!debugLogBusy.compareAndSet(false, true));
		
		RandomAccessFile fileA=null;
		RandomAccessFile fileB=null;
		
		try {
			File filePathA = vars.getFileStreamPath(DEBUG_LOG_FILENAME_A);
			File filePathB = vars.getFileStreamPath(DEBUG_LOG_FILENAME_B);

			fileA = new RandomAccessFile(filePathA, "rw");
			fileB = new RandomAccessFile(filePathB, "rw");
			
			fileA.setLength(0);
			fileB.setLength(0);
		} catch (Exception ex) {
		} finally {
			try {
				if (fileA != null) fileA.close();
				if (fileB != null) fileB.close();
			} catch (Exception ex) {}
		}
		debugLogBusy.set(false);
	}
	
	/**
	 * Returns about the last MAX_LOG_FILE_SIZE bytes of both files with the newest line first. If
	 * either file cannot be opened, "" is returned; "r" mode fails when a file does not exist yet.
	 */
	public static String GetLogText(Variables vars) {
		String result = "";
		while (!logBusy.compareAndSet(false, true));
		
		RandomAccessFile fileA=null;
		RandomAccessFile fileB=null;
		
		try {
			File filePathA = vars.getFileStreamPath(LOG_FILENAME_A);
			File filePathB = vars.getFileStreamPath(LOG_FILENAME_B);
	
			fileA = new RandomAccessFile(filePathA, "r");
			fileB = new RandomAccessFile(filePathB, "r");
		    
			int aLen = (int) fileA.length();
			int bLen = (int) fileB.length();
				
		    RandomAccessFile readFile = fileB;
	    	// Starts about one limit's worth of bytes before the end of both files combined, in the
	    	// file that holds the older part. Example: A is 10300 and B is 2000, so index is 2060
	    	// and, since A is over the limit (B is being written), the seek is into A. While both
	    	// together are under the limit, index is clamped to 0.
	    	int index = (aLen + bLen) - MAX_LOG_FILE_SIZE;
	    	if (aLen > MAX_LOG_FILE_SIZE) readFile = fileA;
	        if (index < 0) index = 0;
	        
	    	// The bytes up to the next newline are skipped so the text starts on a whole line. If
	    	// end of file comes first, reading starts at the current position.
	    	readFile.seek(index);
	    	
	    	int charCode;
	    	
	    	int fLen = 0;
	    	int sLen = 0;
	    	
	    	while (true) {
	    		charCode = readFile.read();
	    		if(charCode == 10 || charCode == -1) {
	    			// The buffer holds the rest of the older file (fLen) plus the whole newer file
	    			// (sLen). Continuing the example above, a newline at 2100 leaves the pointer
	    			// at 2101, so fLen is 8199, sLen is 2000 and the buffer is 10199 bytes.
	    			fLen = (int) readFile.length() - (int) readFile.getFilePointer();
	    	    	sLen = aLen;
	    			if (readFile.equals(fileA)) {
	    				sLen = bLen;
	    			}
	    			byte[] buffer = new byte[fLen + sLen];
			        readFile.read(buffer);
	    			// The older file is read first and the other one is placed after it at offset
	    			// fLen, so the buffer runs from oldest to newest.
	    			if (readFile.equals(fileA))
	    				readFile = fileB;
	    			else
	    				readFile = fileA;
	    			readFile.read(buffer, fLen, (int) readFile.length());
	    			// Bytes are decoded with the platform default charset, the same one getBytes
	    			// used when the entries were written.
	    			String[] lines = new String(buffer).split("\n");
	    			StringBuilder builder = new StringBuilder();
	    			// The lines are walked from the last to the first, so the output lists the
	    			// most recent entry first.
	    			for (int i = lines.length; i > 0; i--) {
	    				builder.append(lines[i-1]);
	    				builder.append("\n");
	    			}
	    			result = builder.toString();
	    			break;
	    		}
	    	}		
		} catch (Exception ex) {
		} finally {
			try {
				if (fileA != null) fileA.close();
				if (fileB != null) fileB.close();
			} catch (Exception ex) {}
		}
		logBusy.set(false);
		return result;
	}
	
	/**
	 * Same read as GetLogText, applied to the debug pair with MAX_DEBUG_LOG_FILE_SIZE as the
	 * window and the limit.
	 */
	public static String GetDebugLogText(Variables vars) {
		String result = "";
		while (!debugLogBusy.compareAndSet(false, true));
		
		RandomAccessFile fileA=null;
		RandomAccessFile fileB=null;
		
		try {
			File filePathA = vars.getFileStreamPath(DEBUG_LOG_FILENAME_A);
			File filePathB = vars.getFileStreamPath(DEBUG_LOG_FILENAME_B);
	
			fileA = new RandomAccessFile(filePathA, "r");
			fileB = new RandomAccessFile(filePathB, "r");
		    
			int aLen = (int) fileA.length();
			int bLen = (int) fileB.length();
				
		    RandomAccessFile readFile = fileB;
	    	int index = (aLen + bLen) - MAX_DEBUG_LOG_FILE_SIZE;
	    	if (aLen > MAX_DEBUG_LOG_FILE_SIZE) readFile = fileA;
	        if (index < 0) index = 0;
	        
	    	readFile.seek(index);
	    	
	    	int charCode;
	    	
	    	int fLen = 0;
	    	int sLen = 0;
	    	
	    	while (true) {
	    		charCode = readFile.read();
	    		if(charCode == 10 || charCode == -1) {
	    			fLen = (int) readFile.length() - (int) readFile.getFilePointer();
	    	    	sLen = aLen;
	    			if (readFile.equals(fileA)) {
	    				sLen = bLen;
	    			}
	    			byte[] buffer = new byte[fLen + sLen];
			        readFile.read(buffer);
	    			if (readFile.equals(fileA))
	    				readFile = fileB;
	    			else
	    				readFile = fileA;
	    			readFile.read(buffer, fLen, (int) readFile.length());
	    			String[] lines = new String(buffer).split("\n");
	    			StringBuilder builder = new StringBuilder();
	    			for (int i = lines.length; i > 0; i--) {
	    				builder.append(lines[i-1]);
	    				builder.append("\n");
	    			}
	    			result = builder.toString();
	    			break;
	    		}
	    	}		
		} catch (Exception ex) {
		} finally {
			try {
				if (fileA != null) fileA.close();
				if (fileB != null) fileB.close();
			} catch (Exception ex) {}
		}
		debugLogBusy.set(false);
		return result;
	}
	
	/**
	 * Saves into media/audio/notifications/ under the external storage root. The trailing slash is
	 * needed because the overload below appends fileName directly to the path.
	 */
	public static boolean saveMedia(Context context, int rid, String fileName, String mediaTitle) {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		return saveMedia(context, path + "/media/audio/notifications/", rid, fileName, mediaTitle);
	}
	
	/**
	 * Returns true when getPackageInfo finds the package and false when it throws
	 * NameNotFoundException.
	 */
	public static final boolean isPackageInstalled(Context c, String targetPackage){ 
	    PackageManager pm = c.getPackageManager(); 
	    try 
	    { 
	        pm.getPackageInfo(targetPackage, 0); 
	    } 
	    catch (PackageManager.NameNotFoundException e) 
	    { 
	        return false; 
	    } 
	    return true; 
	} 
	/**
	 * Copies the raw resource to path + fileName, asks the media scanner to scan it, and replaces
	 * any media row with the same DATA path with one flagged as a notification sound. The casts on
	 * failure and success paths mean context must be an Activity whose Application is Variables.
	 */
	public static boolean saveMedia(Context context, String path, int rid, String fileName, String mediaTitle) {
		InputStream fIn = context.getResources().openRawResource(rid);
		byte[] buffer = null;
		try {
			buffer = new byte[fIn.available()];
			fIn.read(buffer);
			fIn.close();
		} catch (IOException e) {
			return false;
		}
		boolean exists = (new File(path)).exists();
		// mkdirs also creates missing parent directories. If the directory still does not exist,
		// the failure is logged and false is returned.
		if (!exists) exists = new File(path).mkdirs();

		if (!exists) {
			Log((Variables)((Activity)context).getApplication(), "saveMedia - Failed to create directory '" + path + "'");
			return false;
		}
		FileOutputStream save = null;
		try {
			save = new FileOutputStream(path + fileName);
			save.write(buffer);
			save.flush();
			save.close();
		} catch (Exception e) {
			// The stream is closed here as well, so a failed write does not leave it open.
			try { if (save != null) save.close(); } catch (IOException ex) {}
			Log((Variables)((Activity)context).getApplication(), "saveMedia - " + e.toString());
			return false;
		}
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path + fileName)));

		File file = new File(path, fileName);
		// Deleting the old row first stops repeated saves of the same file from leaving duplicate
		// rows. sqlEscapeString quotes the path for the where clause.
		context.getContentResolver().delete(Uri.parse(MEDIA_CONTENT_URL), 
				  MediaStore.MediaColumns.DATA + "=" + DatabaseUtils.sqlEscapeString(file.getAbsolutePath()), null);
		
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, mediaTitle);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, mediaTitle);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		// The row goes under MEDIA_CONTENT_URL, the same URI that getMediaUri and
		// removeMediaByPath query.
		context.getContentResolver().insert(Uri.parse(MEDIA_CONTENT_URL), values);
		Log((Variables)((Activity)context).getApplication(), "File saved to " + path + fileName);
		
		return true;
	}
	
	/**
	 * Returns the row URI of the first row whose DATA equals mediaPath, or null. A null cursor
	 * throws inside the try, so it also ends in null.
	 */
	public static Uri getMediaUri(Context context, String mediaPath) {
		Cursor cursor = context.getContentResolver().query(Uri.parse(MEDIA_CONTENT_URL), null, MediaStore.MediaColumns.DATA + " = " + DatabaseUtils.sqlEscapeString(mediaPath), null, null);
		Uri result = null;
		try {
			if (cursor.moveToFirst()) 
				result = Uri.parse(MEDIA_CONTENT_URL + cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns._ID)));
			cursor.close();
		} catch (Exception ex) {
			if (cursor != null)
				cursor.close();
			result = null;
		}
		return result;
	}

	/**
	 * Returns the DATA file path of the first row at uri. It returns null when there is no row or
	 * the query fails.
	 */
	public static String getMediaDataByURI(Context context, Uri uri) {
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		String result = null;
		try {
			if (cursor.moveToFirst()) 
				result = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
			cursor.close();
		} catch (Exception ex) {
			if (cursor != null)
				cursor.close();
			result = null;
		}
		return result;
	}
	
	/**
	 * mediaUri must end with a separator, since the matching row's _ID is appended to it. Only the
	 * first row with a matching TITLE is used.
	 */
	public static Uri getMediaUriByTitle(Context context, String mediaUri, String mediaTitle) {
		Uri result = null;
		Cursor cursor = context.getContentResolver().query(Uri.parse(mediaUri), null, MediaStore.MediaColumns.TITLE + " = " + DatabaseUtils.sqlEscapeString(mediaTitle), null, null);
		try {
			if (cursor.moveToFirst()) {
				result = Uri.parse(mediaUri + cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns._ID)));
			}
			cursor.close();
		} catch (Exception ex){
			if (cursor != null)
				cursor.close();
		}
		return result;
	}
	
	public static Uri getMediaUriByTitle(Context context, String mediaTitle) {
		return getMediaUriByTitle(context, MEDIA_CONTENT_URL, mediaTitle);
	}
	
	/**
	 * Succeeds only when exactly one row was deleted, so zero rows and several rows both count as
	 * failure.
	 */
	public static boolean removeMedia(Context context, Uri uri) {
		if (uri == null) return false;
		
		int result = context.getContentResolver().delete(uri, null, null);
		return (result == 1);
	}
	
	/**
	 * The internal store is tried first. The external store is searched only when no internal row
	 * has the title, and in either store only the first match is removed.
	 */
	public static boolean removeMediaByTitle(Context context, String mediaTitle) {
		boolean result = false;
		if (mediaContentExistsByTitle(context, MEDIA_CONTENT_URL, mediaTitle)) {
			Uri mediaUri = getMediaUriByTitle(context, MEDIA_CONTENT_URL, mediaTitle);
			if (mediaUri != null)
				result = removeMedia(context, mediaUri);
		}
		else if (mediaContentExistsByTitle(context, MEDIA_CONTENT_URL_EXT, mediaTitle)) {
			Uri mediaUri = getMediaUriByTitle(context, MEDIA_CONTENT_URL_EXT, mediaTitle);
			if (mediaUri != null)
				result = removeMedia(context, mediaUri);
		}
		return result;
	}
	
	public static int removeMediaByPath(Context context, String path) {
		int count = 0;
		// The path becomes a LIKE prefix, so % or _ inside it act as wildcards. Only the internal
		// store is searched.
		Cursor cursor = context.getContentResolver().query(Uri.parse(MEDIA_CONTENT_URL), null, "_data LIKE ?", new String[] { path + "%" }, null);
		if(cursor.moveToFirst())
		{
			do
			{
				Uri mediaUri = Uri.parse(MEDIA_CONTENT_URL + cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns._ID)));
				// Each row is deleted through its own URI, and count includes only deletes that
				// removed exactly one row.
				if (removeMedia(context, mediaUri))
					count++;
			}while(cursor.moveToNext());
		}
		cursor.close();
		return count;
	}
	
	/**
	 * A null cursor is counted as zero rows, so it reports false.
	 */
	public static boolean mediaContentExists(Context context, Uri uri) {
		if (uri == null) return false;
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		int count = 0;
		if(cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return (count > 0);
	}
	
	public static boolean mediaContentExistsByTitle(Context context, String mediaUri, String mediaTitle) {
		if (mediaTitle == null) return false;
		Cursor cursor = context.getContentResolver().query(Uri.parse(mediaUri), null, MediaStore.MediaColumns.TITLE + " = " + DatabaseUtils.sqlEscapeString(mediaTitle), null, null);
		int count = 0;
		if(cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return (count > 0);
	}
	
	public static boolean mediaContentExistsByTitle(Context context, String mediaTitle) {
		return mediaContentExistsByTitle(context, MEDIA_CONTENT_URL, mediaTitle);
	}

	/**
	 * Rejoins the lines with "\r\n", adding one after the last line too. It returns null after
	 * logging a read error.
	 */
	public static String ReadStream(Variables vars, InputStream stream) {
	   BufferedReader reader = null;
	   try {
	      reader = new BufferedReader(new InputStreamReader(stream));
	      StringBuilder sb = new StringBuilder();
	      String line = null;
	      try {
	         while ((line = reader.readLine()) != null) {
	            sb.append(line).append("\r\n");
	         }
	         return sb.toString();
	      } catch (IOException ie) {
	      	Log(vars, "ReadStream Error: " + ie.toString());
	      }
	   } finally {
	      if (reader != null) {
	         try {
	            reader.close();
	         } catch (IOException ie) {
	         	Log(vars, "ReadStream Closing Error: " + ie.toString());
	         }
	      }
	   }
	   return null;
	}
		
	public static void HideKeyboard(Context context){
		// The keyboard is hidden only when a view has focus. Its window token is what
		// hideSoftInputFromWindow needs.
		if (((Activity)context).getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager)context.getSystemService(
				      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(((Activity)context).getCurrentFocus().getWindowToken(), 0);
		}
	}

	/**
	 * Builds a Job from a server update response. If the time does not parse as
	 * Defines.SERVER_DATE_FORMAT, the stack trace is printed and job.time keeps the value the Job
	 * constructor gave it. received is always the local time of the call.
	 */
	public static Job getJobFromAPIUpdate(PickupJobUpdateResponse response){
		String rawDate = response.get_time();
		SimpleDateFormat format = new SimpleDateFormat(Defines.SERVER_DATE_FORMAT);

		Job job = new Job(response.get_jobID());
		job.state = response.get_state();
		try {
			job.time.setTime(format.parse(rawDate));
		} catch (ParseException e){
			e.printStackTrace();
		}
		job.received = Calendar.getInstance();

		job.cabID = response.get_driverid();
		job.cabLocation = response.get_driverLocation();
		job.notes = response.get_notes();
		job.name = response.get_name();
		job.pickupAddress = response.get_pickupAddress();
		job.dropOffAddress = response.get_dropoffAddress();
		job.passengerCount = response.get_passenger_count();
		job.phoneNumber = response.get_phone();

		return job;
	}

	/**
	 * Rebuilds vars.jobs and vars.activeJob from the database. Jobs more than 90 days old are
	 * deleted instead of loaded. If several stored jobs are active, the last one loaded ends up as
	 * activeJob. Returns true when an active job was found.
	 */
	public static boolean loadDatabase(Context c, Variables vars) {
		vars.jobs.clear();
		vars.activeJob = null;

		List<Job> jobs = vars.mDbHelper.getAllJobs();
		Log(vars, "Access Granted - " + jobs.size() + " Jobs Found");
		for (int i = 0; i < jobs.size(); i++) {
			Job job = jobs.get(i);
			// The cutoff is 90 days before the current moment and is recomputed for each job.
			Calendar date = Calendar.getInstance();
			date.add(Calendar.DATE, -90);
			if (job.time.before(date)) {
				if (vars.mDbHelper.deleteJob(vars, job))
					Log(vars, "Job '" + job.id + "' was removed on load (" + job.toString() + ").");
				else
					Log(vars, "#SPL.ONL.045 - Failed to delete job '" + job.toString() + "'.");
			} else {
				vars.jobs.add(job);
				if (job.isActive()) {
					vars.activeJob = job;
					vars.activeJob.sendNotification(vars, false);
					vars.location = vars.activeJob.pickupLocation;
					// A null drop-off location keeps the previous vars.dropOffLocation, while
					// dropOffLocationText is always overwritten.
					if (vars.activeJob.dropOffLocation != null)
						vars.dropOffLocation = vars.activeJob.dropOffLocation;
					vars.dropOffLocationText = vars.activeJob.dropOffAddress;
				}
			}
		}
		
		// The old list is emptied, then vars.unsentPackets is replaced by the list the database
		// returns.
		vars.unsentPackets.clear();
		vars.unsentPackets = vars.mDbHelper.getAllUnsentPackets(vars);
		vars.mDbHelper.close();

		// The default notification is created only when no active job has already sent its own.
		if (vars.activeJob == null) {
			vars.notifications.CreateDefault(c, vars);
		}
		return (vars.activeJob != null);
	}

}
