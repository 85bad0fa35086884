/*
 * Robolectric tests that drive the viewer's activities on small plain-text dictionaries written
 * into a temporary folder. Most tests open a dictionary through the launcher and accept the
 * licence dialog. They then act through menu items, list clicks and dialog buttons, and check
 * titles, list rows, dialog texts, preferences and engine state. Within a test, later activities
 * see the dictionary that earlier ones opened, because the engine is held statically by MSDictApp.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlerel.registration.KeyDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The licence-shown flag is a private static of DictionaryActivity and can outlive a test. It
	 * is cleared by reflection, so each test sees the agreement that open() expects to press.
	 */
	@Before
	public void forgetLicenseDialog() throws Exception {
		Field shown = DictionaryActivity.class.getDeclaredField("_licenseAgreementDialogShown");
		shown.setAccessible(true);
		shown.set(null, false);
	}

	/**
	 * Joins the lines with newlines, adds no trailing newline, and writes them to the named file
	 * in the temporary folder.
	 */
	File dict(String name, String... lines) throws IOException {
		File file = new File(folder.getRoot(), name);
		FileWriter writer = new FileWriter(file);
		writer.write(String.join("\n", lines));
		writer.close();
		return file;
	}

	/**
	 * The four entries are given out of order, and any extra key lines follow them. With no
	 * extras, the text ends in a newline.
	 */
	File sample(String name, String... more) throws IOException {
		return dict(name, "name=Sample", "title=Sample Dictionary", "copyright=Copyright Sample Press", "topics=Abbreviations",
				"apple\tfruit", "Dog\tanimal", "house\tbuilding", "cat\tpet", String.join("\n", more));
	}

	/**
	 * setup() runs the activity through create, start and resume to visible, so onCreate's
	 * processURL has already run when the activity is returned.
	 */
	static <T extends DictionaryActivity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static Intent view(File file) {
		return new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
	}

	/** Opens the dictionary from the launcher and accepts the licence agreement that it shows. */
	static ListActivity open(File file) {
		// The latest alert right after startup is taken to be the licence agreement, which
		// licenseAgreementShownOnceAndAcceptStored checks.
		ListActivity list = start(ListActivity.class, view(file));
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		return list;
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs the work that the click posted to the main looper, so its effects are
		// visible to the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog latestAlert() {
		// Idles first, so a dialog posted to the main looper has been shown before the latest one
		// is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	static Intent click(DictionaryActivity activity, int item) {
		shadowOf(activity).clickMenuItem(item);
		// Gives the intent that the menu item started, or null if it started none.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void launcherOpensDictionaryAndItsArticles() throws Exception {
		File file = sample("sample.dict");
		ListActivity list = open(file);
		// The title comes from the name key (Sample), not from the title key.
		assertEquals("Sample", list.getTitle());
		assertEquals(file.getPath(), PreferenceManager.getDefaultSharedPreferences(list).getString("LastOpenDict", null));
		assertEquals(4, list._list.getCount());
		// Headwords sort ignoring case: apple, cat, Dog, house. So Dog is at position 2, and
		// tapping that row opens its article.
		assertEquals("Dog", list._list.getItemAtPosition(2));
		shadowOf(list._list).performItemClick(2);
		// Robolectric only records the started intent, so the article screen is started by hand.
		// Its text is the headword and the article as two paragraphs.
		ArticleActivity article = start(ArticleActivity.class, shadowOf(list).getNextStartedActivity());
		assertEquals("Dog\nanimal\n", article._article.getText().toString());
		// Started again with no dictionary named, it opens the last one.
		assertEquals(4, start(ListActivity.class, new Intent())._list.getCount());
	}

	@Test
	public void licenseAgreementShownOnceAndAcceptStored() throws Exception {
		ListActivity list = start(ListActivity.class, view(sample("sample.dict")));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(message(dialog).startsWith("This dictionary is licensed"));
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
		// Accepting the agreement stores show_license_agreement as false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(list).getBoolean("show_license_agreement", true));
		// A second dictionary brings no new agreement: the latest alert is still the first one.
		start(ListActivity.class, view(sample("other.dict")));
		assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void menuShowsWhatTheDictionaryHas() throws Exception {
		// For each toc value, exactly one of the TOC item and the special-topics item is visible.
		// About and user guide are visible in both cases; register, more dictionaries and
		// about-viewer stay hidden for these files.
		for (boolean toc : new boolean[] { false, true }) {
			ListActivity list = open(sample(toc + ".dict", "toc=" + toc));
			// Calls onCreateOptionsMenu and then onPrepareOptionsMenu, in Android's order, so
			// visibility set while preparing is what gets checked.
			Menu menu = new RoboMenu(list);
			list.onCreateOptionsMenu(menu);
			list.onPrepareOptionsMenu(menu);
			assertEquals(toc, menu.findItem(R.id.toc).isVisible());
			assertEquals(!toc, menu.findItem(R.id.special_topics).isVisible());
			assertTrue(menu.findItem(R.id.about_this_dictionary).isVisible());
			assertTrue(menu.findItem(R.id.userguide).isVisible());
			assertFalse(menu.findItem(R.id.register_menu).isVisible());
			assertFalse(menu.findItem(R.id.more_dictionaries).isVisible());
			assertFalse(menu.findItem(R.id.about_viewer).isVisible());
		}
	}

	@Test
	public void menuScreensShowTheDictionary() throws Exception {
		ListActivity list = open(sample("toc.dict", "toc=true"));
		// The TOC screen opens at the dictionary's bare id with no query, and TOCListActivity
		// records that id.
		TOCListActivity toc = start(TOCListActivity.class, click(list, R.id.toc));
		assertEquals(4, toc._list.getCount());
		assertEquals(list.getDictionaryId(), TOCListActivity.GetLastOpenedQuery().toString());

		// A dictionary without toc=true offers special topics, which shows the topics key as its
		// article.
		ArticleActivity topics = start(ArticleActivity.class, click(open(sample("topics.dict")), R.id.special_topics));
		assertEquals("Abbreviations\n", topics._article.getText().toString());

		// Choosing 1 (phone memory) takes effect on pause. Then MSDictApp.setCacheFolder points
		// the engine at getFilesDir.
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
				click(list, R.id.settings)).setup();
		((ListPreference) settings.get().findPreference("cache_location")).setValue("1");
		settings.pause();
		assertEquals(1, MSDictApp.getEngine().cacheLocation());
		assertEquals(list.getFilesDir(), MSDictApp.getEngine().getCacheFolder());

		UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class, click(list, R.id.userguide)).setup().get();
		// The WebView is the only child of the content frame, because setContentView put it there.
		WebView web = (WebView) ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("file:///android_asset/userguide/userguide.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void aboutShowsLogoTitleCreditVersionAndCopyright() throws Exception {
		shadowOf(open(sample("sample.dict"))).clickMenuItem(R.id.about_this_dictionary);
		TextView about = (TextView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
		// The text begins with U+FFFC, the object replacement character that marks an image span,
		// here the logo. The dictionary title, a credit line and the version follow.
		assertTrue(about.getText().toString().startsWith("\uFFFC\nSample Dictionary\n\nDeveloped by Example Soft, Inc.\nversion 1.0"));
		assertTrue(about.getText().toString().endsWith("Copyright Sample Press\n"));
	}

	@Test
	public void downloadReplacesTheDictionaryWithTheWholeOne() throws Exception {
		// The whole copy has only two entries, so after the swap the list shrinks from four rows
		// to two.
		File whole = dict("whole.dict", "name=Sample", "title=Whole", "copyright=c", "apple\tfruit", "bee\tinsect");
		open(sample("sample.dict"));
		// Opening a dictionary that has a download key asks, once its screen is in front, whether
		// to download the whole dictionary.
		ListActivity list = start(ListActivity.class, view(sample("partial.dict", "download=" + Uri.fromFile(whole))));
		assertEquals(list.getString(R.string.download_whole_dict), message(latestAlert()));
		assertTrue(list.canDownloadDictionary());
		shadowOf(list).clickMenuItem(R.id.download_whole_dict);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		AlertDialog notice = null;
		// The download runs on a worker thread. The loop polls up to 500 times at 10 ms, about
		// five seconds, and latestAlert idles the looper each time so posted progress and the
		// change notice take effect.
		for (int ii = 0; ii < 500 && notice == null; ii++) {
			Thread.sleep(10);
			if (latestAlert().isShowing() && message(latestAlert()).startsWith("The dictionary has changed"))
				notice = latestAlert();
		}
		// Progress reaches 100 and the progress dialog closes before the notice appears. The
		// cached copy now exists, so downloading is no longer offered.
		assertEquals(100, progress.getProgress());
		assertFalse(progress.isShowing());
		assertFalse(list.canDownloadDictionary());
		notice.dismiss();
		// The intent started once the notice is dismissed reopens the list, which now holds the
		// whole copy's two headwords.
		assertEquals(2, start(ListActivity.class, shadowOf(list).getNextStartedActivity())._list.getCount());
	}

	@Test
	public void errorsGiveTheirNotices() throws Exception {
		File missing = new File(folder.getRoot(), "missing.dict");
		ListActivity list = start(ListActivity.class, view(missing));
		// While external storage is not reported as mounted, a missing file gives the
		// no-memory-card notice and the title falls back to the app's short name. Once storage is
		// mounted, the notice names the missing path instead.
		assertEquals(list.getString(R.string.msg_sdcard_not_mounted), message(latestAlert()));
		assertEquals(list.getString(R.string.app_short_name), list.getTitle());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		start(ListActivity.class, view(missing));
		assertTrue(message(latestAlert()).contains(missing.getPath()));

		// A non-empty line with neither a tab nor an equals sign marks the dictionary as damaged,
		// and the notice quotes that line.
		start(ListActivity.class, view(dict("bad.dict", "name=Bad", "no key here")));
		assertEquals("The dictionary is damaged: bad line \"no key here\"", message(latestAlert()));

		// Without a title key, the no-title notice appears and the licence agreement is shown
		// after it, so the notice is the second-to-last shown dialog.
		start(ListActivity.class, view(dict("untitled.dict", "name=Untitled", "copyright=c")));
		// The notice comes before the licence agreement.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		assertEquals("The dictionary has no title", message((AlertDialog) shown.get(shown.size() - 2)));
	}

	@Test
	public void listOpensAtTheMatchFromActivateListOrSearch() throws Exception {
		String[] lines = new String[100];
		// The headwords are w100 to w199, so each headword's position is its number minus 100.
		for (int ii = 0; ii < lines.length; ii++)
			lines[ii] = "w" + (ii + 100) + "\tx";
		ListActivity list = open(dict("long.dict", lines));
		// The match ignores case: W150 lands on w150 at position 50 in the list that activateList
		// starts.
		list.activateList("W150");
		assertEquals(50, firstShown(start(ListActivity.class, shadowOf(list).getNextStartedActivity())));
		// A search selects the first headword that is not less than the text. "w17" sorts before
		// "w170", and "w169" sorts before "w17", so the search lands on w170 at position 70.
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "w17");
		assertEquals(70, firstShown(start(ListActivity.class, search)));
	}

	static int firstShown(ListActivity list) {
		// Idles so the list has laid out its pending selection before the first visible row is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return list._list.getFirstVisiblePosition();
	}

	@Test
	public void registrationRefusesEveryKey() throws Exception {
		ListActivity list = open(sample("sample.dict"));
		shadowOf(list).clickMenuItem(R.id.register_menu);
		KeyDialog dialog = (KeyDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("1234-5678");
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(list.getString(R.string.invalid_key), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void suggestionsAreHeadwordsStartingWithTheText() throws Exception {
		open(sample("sample.dict"));
		// The search framework's query path; the typed text is appended to it as one more segment.
		Uri uri = Uri.parse("content://com.fenlerel.msdict.viewer.suggestions/" + SearchManager.SUGGEST_URI_PATH_QUERY);
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.withAppendedPath(uri, "do"), null, null, null, null);
		assertTrue(cursor.moveToFirst());
		assertEquals("Dog", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
		// Only Dog starts with "do" ignoring case. "x" matches no headword and gives an empty
		// cursor.
		assertEquals(1, cursor.getCount());
		assertEquals(0, RuntimeEnvironment.getApplication().getContentResolver().query(Uri.withAppendedPath(uri, "x"), null, null, null, null).getCount());
	}
}
