/*
 * Checks a web service for the newest published version of the running app, then either sends the
 * user to the store listing or downloads the package, checks it and hands it to the system
 * installer. A Version instance holds parsed major.minor.sub numbers and, after getLatest, where
 * to fetch the upgrade and its expected CRC32. downloadUpgrade needs upgradeFile and crcOnUpgrade
 * needs requiredCRC, and only getLatest sets them, so it must run first on the same instance,
 * directly or through checkForUpgrade. Whether a downloaded version is waiting is kept in
 * Preferences, so newerVersionDownloaded and cleanDownloadedVersion work without an instance.
 */
package com.privalio.taxipickup.online;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;

import com.quavavia.common.Misc;
import com.quavavia.common.Progress;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public class Version {
	/**
	 * In milliseconds this is 6*60*60*1000 = 21,600,000; the L suffixes keep the product in long
	 * arithmetic.
	 */
	public static final long VERSION_CHECK_PERIOD = 6L*60L*60L*1000L;	// ie 1/4 day or 6 hours 
	public static final String URL_VERSION_CHECK = "http://updates.fleetco.example/webservice/version_check_pickup.php";
	public static final String UPGRADE_DOWNLOAD_FILENAME = "OnlineTaxi.apk";
	public static final String DUMMY_FILE_FILENAME = "DummyFile";
	/**
	 * One MiB, the combined size that reserveSpace aims for with the download and the dummy file
	 * together.
	 */
	public static final int RESERVED_BYTES = 1024*1024;
	
	public static String PROGRESS_VALUE_KEY = "progress";
	public static String PROGRESS_TEXT_KEY = "text";
	
	public static String MARKET_UPGRADE_STRING = "MARKET";
	
	/**
	 * Compared in this order by compareTo; a sub of 0 is left out by toString.
	 */
	int major, minor, sub;
	
	/**
	 * Set by getLatest: upgradeViaMarket when the server answers MARKET, otherwise upgradeFile
	 * holds the full download URL and requiredCRC the expected CRC32, which stays 0 when the
	 * server sends none.
	 */
	boolean upgradeViaMarket = false;
	String upgradeFile, localUpgradeFilename;
	long requiredCRC;
	
	/**
	 * Time of construction or of the last matching getLatest response.
	 */
	GregorianCalendar time;
	
	public Version() {
		major = minor = sub = 0;
		time = new GregorianCalendar();
		upgradeFile = "";
		localUpgradeFilename = "";
		requiredCRC = 0;
	}
	
	public Version(int major, int minor) {
		this.major = major;
		this.minor = minor;
		sub = 0;
		time = new GregorianCalendar();
		upgradeFile = "";
		localUpgradeFilename = "";
		requiredCRC = 0;
	}
	
	public Version(String versionString) {
		loadVersionString(versionString);
		time = new GregorianCalendar();
		localUpgradeFilename = "";
		requiredCRC = 0;
	}
	
	/**
	 * Turns "v1.2.3" into 1, 2, 3 and "1.2" into 1, 2, 0. Fewer than two dot-separated parts
	 * leaves every field unchanged. A non-numeric part is swallowed by the catch and keeps the
	 * fields not yet reached, so "1.x" sets major to 1 and keeps the old minor and sub.
	 */
	public void loadVersionString(String versionString) {
		// Version string = "v0.0" or "v0.0.0" or "0.0" or "0.0.0"
		try {
			String[] bits;
			bits = versionString.replace("v", "").split("\\.");
			if (bits.length >= 2) {
				major = (char) Integer.parseInt(bits[0]);
				minor = (char) Integer.parseInt(bits[1]);
				if (bits.length >= 3) {
					sub = (char) Integer.parseInt(bits[2]);
				} else {
					sub = 0;
				}
			}
		} catch (Exception e) { }
	}

	/**
	 * Sub is printed only when positive, so 1.2.0 gives "v1.2"; getLatest also uses this text as
	 * the download file name.
	 */
	public String toString() {
		return "v" + major + "." + minor + ((sub > 0) ? ("." + sub) : "");
	}
	
	/**
	 * Compares the fields as numbers, one after another, and returns 1, -1 or 0. For example,
	 * v1.10 against v1.9 compares minor 10 with 9 and returns 1, where a text comparison would
	 * not.
	 */
	public int compareTo(Version version) {
		if (major > version.major) {
			return 1;
		} else if (major < version.major) { 
			return -1;
		} else if (minor > version.minor) {
			return 1;
		} else if (minor < version.minor) {
			return -1;
		} else if (sub > version.sub) {
			return 1;
		} else if (sub < version.sub) { 
			return -1;
		} else {
			return 0;
		}
	}
	
	/**
	 * Loads into this instance the first response line whose first field equals this app's package
	 * name. Returns false on connection or read failure, when no line matches, or on a later parse
	 * error. A line that fails partway is still applied up to that step: a non-numeric CRC leaves
	 * the new version and upgradeFile set but returns false.
	 */
	public boolean getLatest(Variables vars, String url) {
		try {
			URL u = new URL(url);
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setRequestMethod("GET");
			c.setRequestProperty("Content-length", "0");
			c.setUseCaches(false);
			c.setAllowUserInteraction(false);
			c.setConnectTimeout(10000);
			c.setReadTimeout(10000);
			String st;
			try
		    {
				c.connect();
		        InputStream inputStream = new BufferedInputStream(c.getInputStream());
		        st = Functions.ReadStream(vars, inputStream);
		    }
		    catch (Exception e)
		    {
		        Functions.Log(vars, "#VER.030.001 - Error: " + e.toString());
		        return false;
		    }
		    finally
		    {
		        // Runs in finally so the connection is released whether the read succeeded or
		        // threw.
		        c.disconnect();
		    }
	        // Response lines (separated by CRLF):
	        // <package name>,<version>,<download base URL or MARKET>[,<CRC>]
			String[] response;
			// Tabs are removed before splitting, so padded fields still match; lines split only on
			// CRLF.
			response = st.replace("\t", "").split("\r\n");
			String[] options;
			String packageName;
			packageName = vars.getApplicationContext().getPackageName();
			boolean found = false;
			for (int i = 0; i < response.length; i++) {
				options = response[i].split(",");
				if (options.length >= 3) {
					if (options[0].equals("" + packageName)) {
						found = true;
						loadVersionString(options[1]);
						if (options[2].toUpperCase().equals(MARKET_UPGRADE_STRING)) {
							upgradeViaMarket = true;
							upgradeFile = "";
						} else {
							// For the line "pkg,v1.3.1,B,12345" this gives "B/v1.3.1.apk" and
							// requiredCRC 12345; because the name uses toString, a zero sub is
							// dropped.
							upgradeFile = options[2] + "/" + toString() + ".apk";
							upgradeViaMarket = false;
							if (options.length >= 4) {
								requiredCRC = Long.parseLong(options[3]);
							}
						}
						time = new GregorianCalendar();
						break;
					}
				}
			}
			if (found) {
				return true;
			} else {
				Functions.Log(vars, "#VER.030.002 - Invalid response '" + st + "'.");
		        return false;
			}
		} 
		catch (Exception e)
		{
			Functions.Log(vars, "#VER.030.003 - Error getting version. Error: " + e.toString());
		}
		return false;

	}
	
	/**
	 * Returns null, after logging, if the package lookup throws.
	 */
	public static Version getAppVersion(Context context, Variables vars) {
		try {
			return new Version(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (Exception e) {
			Functions.Log(vars, "#VER.050.005 - Error getting version. Error: " + e.toString());
		} 
		return null;
	}
	
	/* Version check remarks

	Fetches the latest version online and compares it with the installed app version.
	Devices in the listed IMEIs upgrade only to a newer version; all others
	upgrade whenever the online version differs.
	
	*/
	public boolean checkForUpgrade(Context context, Variables vars, boolean show_when_none) {
		boolean upgrade = false;
		Version app_version = Version.getAppVersion(context, vars);
		if (app_version != null) {
			try {
				// getLatest overwrites this instance's numbers, so the compareTo calls below
				// compare the online version with the installed one.
				if (getLatest(vars, URL_VERSION_CHECK)) {
					if (app_version != null) {
						Functions.LogDebug(vars, "Version " + toString() + " found.");
						// A null IMEI skips this branch, so any difference counts as an upgrade
						// for that device.
						if (vars.environment.IMEI != null && "350000000000001, 350000000000002, 350000000000003, 350000000000004, 350000000000005".indexOf(vars.environment.IMEI) != -1) {
							if (compareTo(app_version) > 0) {
								upgrade = true;
							} else if (show_when_none) { 
								Misc.Alert(context, context.getString(R.string.app_name) + " Version", "Your version of " + context.getString(R.string.app_name) + " is up to date.");
							}
						} else if (compareTo(app_version) != 0) {
							upgrade = true;
						} else if (show_when_none) { 
							Misc.Alert(context, context.getString(R.string.app_name) + " Version", "Your version of " + context.getString(R.string.app_name) + " is up to date.");
						}
					} 
				}
			} catch (Exception e) {
				Functions.Log(vars, "#VER.051.011 - Error getting version. Error: " + e.toString());
			} 
		}
		// False also when the installed version or the server response cannot be read; no alert is
		// shown then.
		return upgrade;
    }
	
	/**
	 * Streams upgradeFile into the app's files directory under UPGRADE_DOWNLOAD_FILENAME and
	 * reports percent progress. On success it records the version in Preferences for
	 * newerVersionDownloaded.
	 */
	public boolean downloadUpgrade(Context context, Variables vars, Progress progress) {
		FileOutputStream fos = null;
		InputStream is = null;
		try {
			progress.SetProgress("Looking for upgrade file...", 0);
			URL url = new URL(upgradeFile); 
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setConnectTimeout(10000);
			c.setReadTimeout(20000);
			c.setRequestMethod("GET");
			c.setDoInput(true);
			c.connect();

			fos = context.openFileOutput(UPGRADE_DOWNLOAD_FILENAME, Context.MODE_WORLD_READABLE);

			is = c.getInputStream();

			byte[] buffer = new byte[1024];
			int len1 = 0;
			// getContentLength gives -1 when the server sends no length; progress then stays at 0
			// and reserveSpace receives -1.
			int iFileSize = c.getContentLength();
			int oFileSize = 0;
			reserveSpace(vars, iFileSize);
			while ((len1 = is.read(buffer)) != -1) {
				// The 100L makes the multiplication long; 30,000,000 bytes times 100 would
				// overflow an int.
				progress.SetProgress("Downloading upgrade file...", iFileSize > 0 ? (int)(oFileSize*100L/iFileSize) : 0);
				fos.write(buffer, 0, len1);
				oFileSize += len1;
			}
			fos.close();
			is.close();
			// Written only after both streams close without error, so a download that fails never
			// marks a version as available.
			Preferences.SaveValue(context, Preferences.KEY_NEW_VERSION_VALUE, toString());
			Preferences.SaveValue(context, Preferences.KEY_NEW_VERSION_AVAILABLE, true);
			Functions.LogDebug(vars, "Upgrade file downloaded for '" + toString() + "'.");
			return true;
		} catch (Exception e) {
			Functions.Log(vars, "#VER.053.020 - Upgrade failed. Error: " + e.toString());
			try { if (fos != null) fos.close(); if (is != null) is.close(); } catch (IOException ex) {}
		}
		return false;
	}
	
	/**
	 * Starts the system package installer only if signedAsInstalled accepts the file. Returns true
	 * once the activity starts, not when installation finishes.
	 */
	public static boolean installUpgrade(Context context, Variables vars) {
		try {
			String apkPath = context.getFilesDir().getAbsolutePath() + "/" + UPGRADE_DOWNLOAD_FILENAME;
			if (!signedAsInstalled(context, apkPath)) {
				Functions.Log(vars, "#VER.053.026 - Upgrade failed. Error: upgrade file is not signed like the installed app.");
				return false;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
		    Uri data = Uri.fromFile(new File(apkPath));
		    intent.setData(data);
		    intent.setDataAndType(data, "application/vnd.android.package-archive");
		    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    context.startActivity(intent);
		    return true;
		} catch (Exception e) {
			Functions.Log(vars, "#VER.053.025 - Upgrade failed. Error: " + e.toString());
		}
		return false;
	}
	
	/**
	 * Accepts the archive only when it parses, names the same package as the running app, and has
	 * the same set of signing certificates as the installed package. The set comparison ignores
	 * order and duplicates; a missing or empty signature array gives false.
	 */
	private static boolean signedAsInstalled(Context context, String apkPath) throws Exception {
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !context.getPackageName().equals(archive.packageName)) {
			return false;
		}
		PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
		if (installed.signatures == null || installed.signatures.length == 0) {
			return false;
		}
		return new HashSet<Signature>(Arrays.asList(archive.signatures))
				.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
	}
	
	/**
	 * Reads the downloaded file through a CheckedInputStream in 128-byte chunks so the CRC32
	 * covers every byte, then compares it with requiredCRC from getLatest. A missing file or a
	 * read error is logged and returns false.
	 */
	public boolean crcOnUpgrade(Context context, Variables vars) {
		try {
			File data = new File(context.getFilesDir().getAbsolutePath() + "/" + UPGRADE_DOWNLOAD_FILENAME);
			CRC32 checksumEngine = new CRC32();
			byte[] tempBuf = new byte[128];
			FileInputStream is = new FileInputStream(data);
			CheckedInputStream cis = new CheckedInputStream(is, checksumEngine);
			while (cis.read(tempBuf) >= 0) { } // this reads the bytes and updates CRC32
			if (cis != null) is.close();
			if (is != null) is.close();
			if (requiredCRC == checksumEngine.getValue()) {
				checksumEngine.reset();
				return true;
			} else {
				checksumEngine.reset();
			}
		} catch (Exception e) {
			Functions.Log(vars, "#VER.053.021 - Upgrade failed. Error: " + e.toString());
		}
		
		return false;
	}
	
	public boolean performUpgrade(Context context, Variables vars, Progress progress) {
		try {
		    // Returns false, after logging, if startActivity throws, for example when no activity
		    // handles the market URI.
		    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
		    context.startActivity(intent);
		    Functions.Log(vars, "User directed to the Android Market.");
			return true;
		} catch (Exception e) {
			Functions.Log(vars, "#VER.053.010 - Market upgrade failed. Error: " + e.toString());
		}
		return false;
	}
	
	/**
	 * Sizes a dummy file so the download plus the dummy reach RESERVED_BYTES. A 300,000-byte
	 * download sets it to 748,576 bytes, and an unknown length of -1 gives 1,048,577. Downloads of
	 * 1 MiB or more leave the file as it was.
	 */
	public void reserveSpace(Variables vars, int downloadFileSize) {
		if (downloadFileSize < RESERVED_BYTES) {
			try {
				File filePath = vars.getFileStreamPath(DUMMY_FILE_FILENAME);
				RandomAccessFile file = new RandomAccessFile(filePath, "rwd");
				file.setLength(RESERVED_BYTES - downloadFileSize);
				file.close();
			} catch (Exception e) {
				Functions.Log(vars, "#VER.060.005 - Error reserving file space. Error: " + e.toString());
			}
		}
	}
	
	public static boolean newerVersionDownloaded(Context context, Variables vars) {
		boolean newerVersionDownloaded;
		newerVersionDownloaded = false;
	    // The availability flag defaults to true when it was never saved.
	    if (Preferences.GetBoolean(context, Preferences.KEY_NEW_VERSION_AVAILABLE, true)) {
		    String versionValue = Preferences.GetString(context, Preferences.KEY_NEW_VERSION_VALUE);
		    Version downloadedVersion = new Version(versionValue);
		    Version app_version = Version.getAppVersion(context, vars);
		    // When the installed version is equal or newer, the stored download is stale, so the
		    // stored state is cleared.
		    if (app_version.compareTo(downloadedVersion) >= 0) {
		    	cleanDownloadedVersion(context, vars);
		    } else {
		    	newerVersionDownloaded = true;
		    }
	    }
	    return newerVersionDownloaded;
	}

	/**
	 * Resets both preference keys that downloadUpgrade writes; the downloaded file stays on disk.
	 */
	public static void cleanDownloadedVersion(Context context, Variables vars) {
		Preferences.SaveValue(context, Preferences.KEY_NEW_VERSION_VALUE, "");
		Preferences.SaveValue(context, Preferences.KEY_NEW_VERSION_AVAILABLE, false);
	}
	
}
