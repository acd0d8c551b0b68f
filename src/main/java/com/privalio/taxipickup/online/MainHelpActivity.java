/*
 * Steps through fifteen help pages for the booking screen, each an image paired with instructions.
 * The current page is kept in vars.helpMainFileIndex on the shared Variables object, so while the
 * process lives, reopening the screen shows the page last viewed. onCreate sets the upper bound.
 * The Back and Next handlers move the index by one within 0 and that bound. setHelpDetails redraws
 * the image, the text and the button states for whatever index is current.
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

public class MainHelpActivity extends Activity {

	private Resources res;
	/**
	 * Shared application state that holds the page index and its upper bound.
	 */
	private Variables vars;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help);

		vars = (Variables) this.getApplication();

		res = this.getResources();
		
		//Max Index should be 14
		vars.helpMainMaxIndex = 14; 
		// Must follow the bound assignment, because setHelpDetails compares the index with
		// helpMainMaxIndex to decide whether Next is enabled.
		setHelpDetails();
	}

	public void bHelpBackClicked(View view) {
		// On the first page Back does nothing; setHelpDetails also disables the button there.
		if (vars.helpMainFileIndex == 0) return;
		vars.helpMainFileIndex--;
		setHelpDetails();
	}

	public void bHelpNextClicked(View view) {
		// Uses >= so an index at or past the bound never grows; at 14 a tap leaves it at 14.
		if (vars.helpMainFileIndex >= vars.helpMainMaxIndex) return;
		vars.helpMainFileIndex++;
		setHelpDetails();
	}

	/**
	 * Maps the current index to one drawable and one block of text; an index outside 0 to 14
	 * matches no case and leaves the previous image and text in place.
	 */
	private void setHelpDetails() {
		ImageView helpImage = (ImageView) findViewById(R.id.ivHelpImage);
		TextView helpText = (TextView) findViewById(R.id.tvHelpText);
		switch (vars.helpMainFileIndex) {
		// Paragraphs are separated by newline and carriage-return pairs, which leave a blank line
		// between them.
		case 0:
			helpImage.setImageDrawable(getResources().getDrawable(R.drawable.help_main_0));
			helpText.setText("The first step in booking a taxi is to select the number of passengers that you are booking for.\n\r\n\rThis is easily done by clicking the '+' and '-' buttons as shown above the select the correct number.");
			break;
		// Pages 1 and 2 cover the pickup time, 3 and 4 the notes, 5 to 7 the pickup address, 8 and
		// 9 the dropoff address, and 10 to 14 sending and tracking the booking.
		case 1:
			helpImage.setImageDrawable(getResources().getDrawable(R.drawable.help_main_10));
			helpText.setText("The next step is to set the time you would like to be picked up.\n\r\n\rThis is optional, if you do not set a time to be picked up then you will just be picked up asap.\n\r\n\rTo do this, click on the  edit button shown above.");
			break;
		case 2:
			helpImage.setImageDrawable(getResources().getDrawable(R.drawable.help_main_11));
			helpText.setText("In this window there are several fields that you can adjust to set the date and time you would like to be picked up.\n\r\n\rThe fields can be adjusted by pressing the '+' and '-' buttons, or by clicking on the value and entering the desired value using your onscreen keyboard.\n\r\n\rAM or PM can be set by toggling the AM/PM Button. The value that is shown on the button is the value that will be used when 'Ok' is pressed.\n\r\n\rOnce you have set your desired time and date press 'OK' to use this date and time.\n\r\n\rAlternatively you can press 'Cancel' at any time to revert to the old date and time.");
			break;
		case 3:
			helpImage.setImageDrawable(getResources().getDrawable(R.drawable.help_main_20));
			helpText.setText("This step is completely optional.\n\r\n\rIf you have any extra information that you feel is necessary to give to the taxi company before they can pick you up then please press the 'Add' button as shown above.\n\r\n\rFor example,'Down the long driveway' or 'Please sound your horn when you arrive'.");
			break;
		case 4:
			helpImage.setImageDrawable(getResources().getDrawable(R.drawable.help_main_21));
			helpText.setText("If you did not wish to enter notes then please skip this step.\n\r\n\rYou can enter any details you wish to add in the text box above.\n\r\n\rOnce you have entered all extra information click 'Ok' to continue, or click 'Cancel' at any time to remove the changes you just made.");
			break;
		case 5:
			helpImage.setImageDrawable(getResources().getDrawable(R.drawable.help_main_30));
			helpText.setText("You must have a pickup address so that the driver knows where to pick you up from.\n\r\n\rBy Default pickup address will be estimated from your GPS location.\n\r\n\rIf you wish to enter a different address to be picked up from then click the 'Edit' as shown above.");
			break;
		// Pages 6, 7 and 9 apply only after the user taps Edit on an address, so their text tells
		// other users to tap Next.
		case 6:
			helpImage.setImageDrawable(getResources().getDrawable(R.drawable.help_main_31));
			helpText.setText("If you pressed 'Edit' to change you pickup location then follow this page, otherwise click 'Next'.\n\r\n\rIf you wish to be picked up from an airport Terminal then please click the 'Airport Terminal' button and continue to the next help page, otherwise continue with this page.\n\r\n\rYou can enter an address in the Textbox as Shown above, then click 'Ok', or click 'Cancel' at any time to remove the changes you just made.");
			break;
		case 7:
			helpImage.setImageDrawable(getResources().getDrawable(R.drawable.help_main_32));
			helpText.setText("If you pressed 'Edit' to change you pickup location then follow this page, otherwise click 'Next'.\n\r\n\rOn this pop up you can enter the details for an airport terminal instead if that is where you would like to be picked up from.\n\rFirst you must select a city from the dropdown box that says 'Please select a city', Then you will be able to select a terminal from the aiport in that city in the dropdown box labelled 'Terminal'. You should also enter your flight number so the taxi driver can check whether your flight may be arriving early or late.");
			break;
		case 8:
			helpImage.setImageDrawable(getResources().getDrawable(R.drawable.help_main_40));
			helpText.setText("You also have the option to enter a dropoff address if you wish to, you can also enter this from the map however we will cover that later\n\r\n\rIf you wish to enter a different address to be dropped off at then click the 'Edit' as shown above.");
			break;
		case 9:
			helpImage.setImageDrawable(getResources().getDrawable(R.drawable.help_main_41));
			helpText.setText("If you pressed 'Edit' to change you pickup location then follow this page, otherwise click 'Next'.\n\r\n\rYou can enter an address in the Textbox as Shown above, then click 'Ok', or click 'Cancel' at any time to remove the changes you just made.");
			break;
		// Page 10 starts the final group, which follows the booking from sending through to its
		// accepted status.
		case 10:
			helpImage.setImageDrawable(getResources().getDrawable(R.drawable.help_main_50));
			helpText.setText("You have now entered all the basic information required to make a taxi booking\n\r\n\rTo book press the 'Send Booking' button, as shown above.");
			break;
		case 11:
			helpImage.setImageDrawable(getResources().getDrawable(R.drawable.help_main_51));
			helpText.setText("If you have no previously entered your name  in the this application then the above pop up will be displayed.\n\r\n\rThis is just the name your booking will be made under. \n\r\n\rEnter your name in the text box and press 'Ok'.");
			break;
		case 12:
			helpImage.setImageDrawable(getResources().getDrawable(R.drawable.help_main_52));
			helpText.setText("If your phone number could not be detected from your phone you may be asked to enter a phone number.\n\r\n\rThis is the phone number that the taxi company will contact you on if there are any issues regarding your booking, so it is important that you will have access to this phone.\n\rEnter your phone number in the text box and press 'Ok'.");
			break;
		case 13:
			helpImage.setImageDrawable(getResources().getDrawable(R.drawable.help_main_53));
			helpText.setText("Your device will now send your booking to the server, this may take a while depending on your internet connection, however generally takes no more than a couple of seconds\n\r\n\rYou do not need to do anything to complete this step.");
			break;
		// Last page; its index equals the bound set in onCreate, so Next is disabled here.
		case 14:
			helpImage.setImageDrawable(getResources().getDrawable(R.drawable.help_main_54));
			helpText.setText("Your booking has been accepted!.\n\r\n\rThis screen shows the status of your booking, your booking experience is now complete and your taxi should arrive shortly.");
			break;
		}
		// The button states follow the limits the click handlers enforce: Back is off at 0, Next
		// is off at the bound, and both are on in between, so index 7 enables both.
		Button backButton = (Button) findViewById(R.id.bHelpBack);
		Button nextButton = (Button) findViewById(R.id.bHelpNext);
		if (vars.helpMainFileIndex == 0) {
			backButton.setEnabled(false);
			nextButton.setEnabled(true);
		} else if (vars.helpMainFileIndex == vars.helpMainMaxIndex) {
			backButton.setEnabled(true);
			nextButton.setEnabled(false);
		} else {
			backButton.setEnabled(true);
			nextButton.setEnabled(true);
		}
	}
}
