/*
 * Steps through four help pages for the map screen, each an image with a block of text. Back and
 * Next handlers move a page index that is kept on the shared application object. Because the index
 * lives there rather than in the activity, reopening the screen resumes at the last page viewed.
 * setHelpDetails draws the page for the current index, then enables or disables the buttons so
 * that neither can move past the ends.
 */
package com.privalio.taxipickup.online;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class LocationMapHelpActivity extends Activity {

	/**
	 * Holds helpMapFileIndex and helpMapMaxIndex, so both outlive this activity.
	 */
	private Variables vars;
	private Resources res;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help);

		vars = (Variables)getApplication();
		res = getResources();
		
		// Must equal the highest case in setHelpDetails. A larger value lets Next reach an index
		// that falls to the default case and jumps back to page 0; a smaller one makes the last
		// pages unreachable.
		vars.helpMapMaxIndex = 3;
		
		setHelpDetails();
	}


	/**
	 * Does nothing on the first page; otherwise it steps back one page and redraws.
	 */
	public void bHelpBackClicked(View view){
		if(vars.helpMapFileIndex!=0){
			vars.helpMapFileIndex--;

			setHelpDetails();

		}
	}

	/**
	 * Steps forward only while below the maximum, so with a maximum of 3 the index stops at 3.
	 */
	public void bHelpNextClicked(View view){
		if(vars.helpMapFileIndex<vars.helpMapMaxIndex){
			vars.helpMapFileIndex++;

			setHelpDetails();
		}
	}

	/**
	 * Sets the image and text by index, then sets both button states from that same index.
	 */
	private void setHelpDetails(){
		ImageView helpImage = (ImageView) findViewById(R.id.ivHelpImage);
		TextView helpText = (TextView) findViewById(R.id.tvHelpText);

		switch(vars.helpMapFileIndex){
		case(0):{
			helpImage.setImageDrawable(getResources().getDrawable(R.drawable.help_map_00));
			helpText.setText("This is your map screen, from here you can view and set your pickup and destination as easily as touching where you want to go."
					+ "\n\r"
					+ "\n\rThe map can be navigated using all the standard gestures you are used to on the google maps app."
					+ "\n\r"
					+ "\n\rYou may also notice in the top right hand corner is a navigation icon. This is used to turn auto-navigation on and off.");
			break;
		}

		case(1):{
			helpImage.setImageDrawable(getResources().getDrawable(R.drawable.help_map_01));
			helpText.setText("The image above shows the two states of auto-navgiation."
					+ "\n\r"
					+ "\n\rThe left image is auto-navigation ON, this will make the map automatically pan and zoom to show any visible markers."
					+ "\n\r"
					+ "\n\rThe right image is auto-navigation OFF, when in this state the map will not zoom and pan to follow the markers."
					+ "\n\r"
					+ "\n\rThe state can be toggled by touching the auto-navigation icon, the state will automatically switch to OFF when you zoom or pan around the map by yourself.");
			break;
		}

		case(2):{
			helpImage.setImageDrawable(getResources().getDrawable(R.drawable.help_map_02));
			helpText.setText("There are three standard icons that you will encounter using the map.\n\r\n\r"
					+ "The first is the Blue Circle, this is your pickup location, by default it is set to your GPS position when you load the application. "
					+ "You can change the location by entering an address into the pickup field on the home screen, or holding down a position on the map and selecting 'Set as Pickup', more on this soon\n\r\n\r"
					+ "The second is the Green Flag, this is your drop off location, by default you do not have a drop off location, however this can be set by entering an address into the drop off field on the home screen, "
					+ "or by holding down where you want to go on the map and selecting 'Set as Dropoff', more on this soon.\n\r\n\r"
					+ "The final icon is the Yellow Taxi, this icon shows the location of the cab as it comes to pick you up and takes you to your destination, "
					+ "This icon may not be visible depending on the taxi that comes to pick you up as not all taxis have GPS modules compatible with this software.");
			break;
		}
		

		case(3):{
			helpImage.setImageDrawable(getResources().getDrawable(R.drawable.help_map_03));
			helpText.setText("When you press and hold on the map for longer than 1 second a menu will appear asking you whether you would like to perform a special action."
					+ "\n\r"
					+ "\n\rYou have the option of setting the place you held on the map as either your 'pickup' or 'dropoff' location, to do this simply select which of the two the location you pressed down on is."
					+ "\n\r"
					+ "\n\rIt is also possible to set your drop off location by moving the flag once it has been initially set, "
					+ "this can be done by holding down onthe flag and then dragging it to the new location you wish to set.");
			break;
		}

		// An index outside 0 to 3, such as one left over from an earlier visit, is reset to 0 and
		// the page is redrawn once. The recursion ends because case 0 always breaks.
		default:{
			vars.helpMapFileIndex=0;
			setHelpDetails();

			break;
		}
		}

		// The first page disables Back, the page whose index equals the maximum disables Next, and
		// every page in between enables both. The click handlers check the same bounds, so the
		// buttons only mirror them.
		Button backButton = (Button) findViewById(R.id.bHelpBack);
		Button nextButton = (Button) findViewById(R.id.bHelpNext);
		if(vars.helpMapFileIndex==0){
			backButton.setEnabled(false);
			nextButton.setEnabled(true);
		}else if(vars.helpMapFileIndex==vars.helpMapMaxIndex){
			backButton.setEnabled(true);
			nextButton.setEnabled(false);
		}else{
			backButton.setEnabled(true);
			nextButton.setEnabled(true);
		}
	}

}
