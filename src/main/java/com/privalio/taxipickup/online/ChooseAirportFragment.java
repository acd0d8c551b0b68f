/*
 * Shows a dialog listing the airport terminal strings from a resource array and passes the chosen
 * string to the host activity. The host is cast to ChooseAirportDialogListener only when an item
 * is tapped, so it must implement that interface.
 */
package com.privalio.taxipickup.online;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ChooseAirportFragment extends DialogFragment {
	
	// The host activity must implement ChooseAirportDialogListener interface to receive event callbacks.
	public interface ChooseAirportDialogListener {
		public void onFinishChooseAirportDialog(String selection);
	}

	public ChooseAirportFragment() {
		// Empty constructor required for DialogFragment
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.sAirportDialogTitle)
	    	.setItems(R.array.pickup_AirportTerminals_Auckland, new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		           ChooseAirportDialogListener activity = (ChooseAirportDialogListener) getActivity();
		           
		           // which is the tapped row's index in the same array that filled the list, so it
		           // picks the matching text.
		           String selection = getResources().getStringArray(R.array.pickup_AirportTerminals_Auckland)[which];
		           activity.onFinishChooseAirportDialog(selection);
		        }
	    	});
		
        return builder.create();
    }	
}
