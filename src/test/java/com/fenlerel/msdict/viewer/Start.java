/*
 * Runs ListActivity under Robolectric on a dictionary file and prints each dialog shown at
 * startup. It presses Accept on the licence agreement while that dialog is showing, then prints
 * the title and every list row.
 */
package com.fenlerel.msdict.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Starts the viewer in its host, Robolectric, on the dictionary file that -Ddict names, and prints
 * what the screen shows: mvn -q test -Dtest=Start -Ddict=stubs/sample.dict
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		// The path is resolved against the working directory and made absolute, so the intent
		// carries a full file Uri.
		File dict = new File(System.getProperty("dict", "stubs/sample.dict")).getAbsoluteFile();
		ListActivity list = Robolectric.buildActivity(ListActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(dict)))
				.setup().get();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf((AlertDialog) dialog).getMessage());
			// getShownDialogs also returns dismissed dialogs, so a dialog is accepted only while
			// it is showing and only when its title is the licence agreement's.
			if (dialog.isShowing() && list.getString(R.string.license_agreement_title).equals(shadowOf(dialog).getTitle())) {
				System.out.println("(the user presses Accept)");
				((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				// Idles the main looper so the work posted by Accept runs before the title and
				// list are read.
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		System.out.println("Title: " + list.getTitle());
		for (int ii = 0; ii < list._list.getCount(); ii++)
			System.out.println("  " + list._list.getItemAtPosition(ii));
	}
}
