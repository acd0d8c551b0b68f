/*
 * Shows progress either in a ProgressDialog it creates itself or in a ProgressBar and TextView
 * handed to the second constructor. Each SetProgress call packs a value and optional text into a
 * Bundle and sends it through a ResultReceiver, which hops to the UI thread to apply it. Show
 * builds the dialog on the UI thread, and AddProgressBar and RemoveProgressBar call Close and then
 * Show to switch between a bar and a spinner. Cancel listeners set a shared flag that callers poll
 * with wasCancelledEarly.
 */
package com.quavavia.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.widget.ProgressBar;
import android.widget.TextView;

public class Progress extends ProgressDialog
{
	private ResultReceiver _receiver;
	private Activity _context;
	/**
	 * The dialog these methods actually show and update; the inherited dialog itself is never
	 * shown by them.
	 */
	private ProgressDialog _dialog;
	private ProgressBar _bar;
	private TextView _text;
	/**
	 * Volatile because cancel listeners write it on the UI thread while wasCancelledEarly may read
	 * it from a worker thread.
	 */
	private volatile boolean wasCancelled = false;
	
	/**
	 * Bundle keys read by both receivers; each key is checked on its own, so an update may carry a
	 * value, text or both.
	 */
	public static String PROGRESS_VALUE_KEY = "progress";
	public static String PROGRESS_TEXT_KEY = "text";
	
	public Progress(Activity context)
	{
		super(context);
		_context = context;
		// With a null Handler, send calls onReceiveResult on the sender's thread, so the null
		// check reads _dialog there. An update sent before Show's runnable has assigned _dialog is
		// dropped.
		_receiver = new ResultReceiver(null)
		{
		    @Override
		    protected void onReceiveResult(int resultCode, final Bundle resultData)
		    {
		    	if((_context != null) && (_dialog != null))
		    	{
		    		// Progress updates may come from any thread; apply them on the UI thread
		    		_context.runOnUiThread(new Runnable()
		    		{
						@Override
						public void run()
						{
				    		if(resultData.containsKey(PROGRESS_VALUE_KEY))
				    			_dialog.setProgress(resultData.getInt(PROGRESS_VALUE_KEY));
				    		if(resultData.containsKey(PROGRESS_TEXT_KEY))
				    			_dialog.setMessage(resultData.getString(PROGRESS_TEXT_KEY));
						}				
		    		});
		    	}
		    	
		    }
		};
	}
	
	/**
	 * In this mode _dialog stays null unless Show is also called, so only the bar and optional
	 * text receive updates.
	 */
	public Progress(Activity context, ProgressBar bar, TextView text)
	{
		super(context);
		_context = context;
		_bar = bar;
		_text = text;
		_receiver = new ResultReceiver(null)
		{
		    @Override
		    protected void onReceiveResult(int resultCode, final Bundle resultData)
		    {
		    	if((_context != null) && (_bar != null))
		    	{
		    		_context.runOnUiThread(new Runnable()
		    		{
						@Override
						public void run()
						{
				    		if(resultData.containsKey(PROGRESS_VALUE_KEY))
				    			_bar.setProgress(resultData.getInt(PROGRESS_VALUE_KEY));
				    		// The value still reaches the bar when no TextView was given; only the
				    		// text is skipped.
				    		if(resultData.containsKey(PROGRESS_TEXT_KEY))
				    			if (_text != null)
				    				_text.setText(resultData.getString(PROGRESS_TEXT_KEY));
						}				
		    		});
		    	}
		    }
		};
	}
	
	/**
	 * The bar has max 100, so values are percentages: SetProgress(50) fills half. The bar branch
	 * cannot be cancelled by the user, and the spinner branch neither resets wasCancelled nor
	 * attaches a listener.
	 */
	public void Show(final String title, final String message, final boolean progressBar)
	{
		_context.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (progressBar)
				{
					_dialog = new ProgressDialog(_context);
					_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					_dialog.setMax(100);
					
					_dialog.setTitle(title);
					_dialog.setMessage(message);
					_dialog.setCancelable(false);

					_dialog.show();
					
					wasCancelled = false;
			        _dialog.setOnCancelListener(new OnCancelListener()
			        {
			            @Override
			            public void onCancel(DialogInterface dialog)
			            {
			            	wasCancelled = true;
			            }
			        });
				}
				else
					_dialog = ProgressDialog.show(_context, title, message, true);
			}
		});
	}
	
	/**
	 * Both branches clear wasCancelled before the dialog is shown, so a cancel from an earlier
	 * dialog is not carried over.
	 */
	public void Show(final String title, final String message, final boolean progressBar, final boolean cancellable)
	{
		_context.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (progressBar)
				{
					_dialog = new ProgressDialog(_context);
					_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					_dialog.setMax(100);
					
					_dialog.setTitle(title);
					_dialog.setMessage(message);
					_dialog.setCancelable(cancellable);

					_dialog.show();
					
					wasCancelled = false;
			        _dialog.setOnCancelListener(new OnCancelListener()
			        {
			            @Override
			            public void onCancel(DialogInterface dialog)
			            {
			            	wasCancelled = true;
			            }
			        });
				}
				else
				{
					wasCancelled = false;
					_dialog = ProgressDialog.show(_context, title, message, true, cancellable, new OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							wasCancelled = true;
						}
					});
				}
			}
		});
	}
	
	/**
	 * Forwards to _dialog, so a dialog from an earlier Show must already have been created on the
	 * UI thread.
	 */
	@Override
	public void setCancelable(boolean flag)
	{
		_dialog.setCancelable(flag);
	}
	
	/**
	 * Close and Show both queue on the UI thread in order, so the old dialog is dismissed before
	 * the new one replaces _dialog.
	 */
	public void AddProgressBar(final String title, final String message, final boolean cancellable)
	{
		Close();
		
		Show(title, message, true, cancellable);
	}
	
	public void AddProgressBar(final String title, final String message)
	{
		Close();
		
		Show(title, message, true);
	}
	
	/**
	 * Replaces the bar with an indeterminate spinner that cannot be cancelled.
	 */
	public void RemoveProgressBar(final String title, final String message)
	{
		Close();
		
		Show(title, message, false);
	}

	public void SetProgress(final int value)
	{
		Bundle data = new Bundle();
		data.putInt(PROGRESS_VALUE_KEY, value);
		_receiver.send(0, data);
	}
	
	public void SetProgress(final String message, final int value)
	{
		Bundle data = new Bundle();
		data.putInt(PROGRESS_VALUE_KEY, value);
		data.putString(PROGRESS_TEXT_KEY, message);
		_receiver.send(0, data);
	}
	
	public void SetProgress(final String message, final int value, final boolean cancellable)
	{
		Bundle data = new Bundle();
		data.putInt(PROGRESS_VALUE_KEY, value);
		data.putString(PROGRESS_TEXT_KEY, message);
		_receiver.send(0, data);
		
		// Queued on the UI thread after Show's runnable, like the update above, and re-arms cancel
		// tracking. An instance that drives a bar has no dialog to change.
		_context.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (_dialog == null)
					return;
				_dialog.setCancelable(cancellable);
				wasCancelled = false;
		        _dialog.setOnCancelListener(new OnCancelListener()
		        {
		            @Override
		            public void onCancel(DialogInterface dialog)
		            {
		            	wasCancelled = true;
		            }
		        });
			}
		});
	}
	
	/**
	 * Also resets the value to 0, so a bar drops back to empty when only the message changes.
	 */
	public void SetProgress(final String message)
	{
		Bundle data = new Bundle();
		data.putInt(PROGRESS_VALUE_KEY, 0);
		data.putString(PROGRESS_TEXT_KEY, message);
		_receiver.send(0, data);
	}
	
	/**
	 * Queued on the UI thread, so a Close right after a Show from a worker runs after Show's
	 * runnable and dismisses the dialog it made.
	 */
	public void Close()
	{
		_context.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (_dialog != null)
					_dialog.dismiss();
			}
		});
	}
	
	/**
	 * Stays true until a later Show or cancellable SetProgress clears it.
	 */
	public boolean wasCancelledEarly()
	{
		return this.wasCancelled;
	}
}
