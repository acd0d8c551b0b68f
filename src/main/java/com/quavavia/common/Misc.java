package com.quavavia.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quavavia.commons.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Misc
{
	private static final String TAG = "Misc";
	private static final long TWO_MINUTES = 2 * 60 * 1000;
	
	public static void Alert(Context context, String title, String message)
	{
		ShowAlert(context, title, message, null, null, null, null);
	}
	
	public static void Alert(Context context, String title, String message, DialogInterface.OnClickListener okListener)
	{
		ShowAlert(context, title, message, null, okListener, null, null);
	}
	
	public static void Alert(Context context, String title, String message,
			String yesLabel, DialogInterface.OnClickListener yesListener,
			String noLabel, DialogInterface.OnClickListener noListener)
	{
		ShowAlert(context, title, message, yesLabel, yesListener, noLabel, noListener);
	}
	
	/**
	 * The activity finishes when OK is pressed.
	 */
	public static void FatalAlert(final Activity activity, String title, String message)
	{
		ShowAlert(activity, title, message, null, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				activity.finish();
			}
		}, null, null);
	}
	
	/**
	 * Safe from any thread: the dialog is built on the UI thread (the activity's, or the main
	 * looper for a Service or Application context). A null yesLabel means the OK label. An alert
	 * that cannot be shown, e.g. without an activity window, is logged and skipped. Alerts only
	 * close through their buttons.
	 */
	private static void ShowAlert(final Context context, final String title, final String message,
			final String yesLabel, final DialogInterface.OnClickListener yesListener,
			final String noLabel, final DialogInterface.OnClickListener noListener)
	{
		Runnable show = new Runnable()
		{
			public void run()
			{
				try
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(title);
					builder.setMessage(message);
					builder.setCancelable(false);
					if (yesLabel == null)
						builder.setPositiveButton(R.string.s_label_OK, yesListener);
					else
						builder.setPositiveButton(yesLabel, yesListener);
					if (noLabel != null)
						builder.setNegativeButton(noLabel, noListener);
					builder.show();
				}
				catch (Exception ex)
				{
					Log.w(TAG, "Alert not shown: " + title + ": " + message + " (" + ex + ")");
				}
			}
		};
		
		if (context instanceof Activity)
			((Activity)context).runOnUiThread(show);
		else
			new Handler(Looper.getMainLooper()).post(show);
	}
	
	/**
	 * Returns null when the text does not match the pattern.
	 */
	public static Date Time(String time, String format)
	{
		try
		{
			return new SimpleDateFormat(format).parse(time);
		}
		catch (ParseException ex)
		{
			return null;
		}
	}
	
	public static String Timestamp(Date time, String format)
	{
		return new SimpleDateFormat(format).format(time);
	}
	
	public static void Sleep(long milliseconds)
	{
		try
		{
			Thread.sleep(milliseconds);
		}
		catch (InterruptedException ex)
		{
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * How far time is from now in whole minutes, hours or days: "in 2 hours", "3 days ago", or
	 * nowText within a minute of now.
	 */
	public static String TimeDifference(Date time, String nowText)
	{
		long minutes = (time.getTime() - new Date().getTime()) / 60000;
		long amount = Math.abs(minutes);
		String unit = "minute";
		
		if (amount == 0)
			return nowText;
		if (amount >= 24 * 60)
		{
			amount /= 24 * 60;
			unit = "day";
		}
		else if (amount >= 60)
		{
			amount /= 60;
			unit = "hour";
		}
		
		String text = amount + " " + unit + (amount > 1 ? "s" : "");
		return (minutes > 0) ? "in " + text : text + " ago";
	}
	
	/**
	 * Returns whichever fix is better: a fix over two minutes newer wins and one over two minutes
	 * older loses; otherwise the more accurate wins, and a newer fix that is no less accurate, or
	 * at most 200 m less accurate from the same provider, wins too.
	 */
	public static Location getBetterLocation(Location location, Location currentBest)
	{
		if (currentBest == null)
			return location;
		
		long timeDelta = location.getTime() - currentBest.getTime();
		if (timeDelta > TWO_MINUTES)
			return location;
		if (timeDelta < -TWO_MINUTES)
			return currentBest;
		
		float accuracyDelta = location.getAccuracy() - currentBest.getAccuracy();
		String provider = location.getProvider();
		boolean sameProvider = (provider == null) ? (currentBest.getProvider() == null) : provider.equals(currentBest.getProvider());
		
		if (accuracyDelta < 0)
			return location;
		if (timeDelta > 0 && accuracyDelta == 0)
			return location;
		if (timeDelta > 0 && accuracyDelta <= 200 && sameProvider)
			return location;
		return currentBest;
	}
	
	public static ArrayList<TextView> getTextViewFields(ViewGroup group)
	{
		ArrayList<TextView> fields = new ArrayList<TextView>();
		collectViews(group, TextView.class, fields);
		return fields;
	}
	
	public static ArrayList<EditText> getEditTextFields(ViewGroup group)
	{
		ArrayList<EditText> fields = new ArrayList<EditText>();
		collectViews(group, EditText.class, fields);
		return fields;
	}
	
	private static <T extends View> void collectViews(ViewGroup group, Class<T> type, ArrayList<T> found)
	{
		for (int i = 0; i < group.getChildCount(); i++)
		{
			View child = group.getChildAt(i);
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof ViewGroup)
				collectViews((ViewGroup)child, type, found);
		}
	}
	
	public static Point getScreenSize(Context context)
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}
	
	/**
	 * x and y are screen coordinates, as MotionEvent.getRawX and getRawY give them.
	 */
	public static boolean isPointInsideView(float x, float y, View view)
	{
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		return (x >= location[0]) && (x <= location[0] + view.getWidth())
				&& (y >= location[1]) && (y <= location[1] + view.getHeight());
	}
	
	public static void ShowToast(Context context, String text)
	{
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
	
	public static void HideKeyboard(Activity activity)
	{
		HideKeyboard(activity, activity.getWindow().getDecorView().getWindowToken());
	}
	
	public static void HideKeyboard(Context context, IBinder windowToken)
	{
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(windowToken, 0);
	}
}
