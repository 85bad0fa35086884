/*
 * Base activity for the dictionary viewer screens, tying the UI to the shared engine from
 * MSDictApp. updateDictionaryInfo copies the open dictionary's state into static fields, so every
 * subclass instance sees the same dictionary id, name, TOC support and about document. Lookups go
 * out through processURL, which registers this activity as the engine callback; results come back
 * through operationCompleted, dictionaryChanged and handleError. Whole-dictionary downloads are
 * driven through the DownloadUI callbacks and a progress dialog that is paused in onPause and
 * restarted in onResume. Menu handling, the about, registration, license and key dialogs, and
 * error popups are also built here.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.asnView.MSVStyle;
import com.fenlerel.msdict.dictionary.DictionaryCorruptedException;
import com.fenlerel.msdict.dictionary.v2.DictionaryChangedException;
import com.fenlerel.msdict.dictionary.v2.url.QueryBuilder;
import com.fenlerel.msdict.viewer.engine.LicenseManager;
import com.fenlerel.msdict.viewer.engine.MSDictEngine;
import com.fenlerel.msdict.viewer.views.ArticleView;
import com.fenlerel.registration.KeyDialog;
import com.fenlerel.tdict.base.TDictException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

/**
 * Subclasses must say whether processURL can be reused in place for special topics or whether a
 * new ArticleActivity has to be started.
 */
public abstract class DictionaryActivity extends Activity implements MSDictApp.Callback, MSDictEngine.DownloadUI {
	public static final int REQUEST_SELECT_DICTIONARY = 1;
	public static final int REQUEST_SELECT_HISTORY_ITEM = 2;
	public static final int REQUEST_BUY_NOW = 3;

	protected static final int REGISTRATION_DIALOG = 1;
	protected static final int ABOUT_VIEWER_DIALOG = 3;
	protected static final int ABOUT_DICT_DIALOG = 4;
	protected static final int KEY_INPUT_DIALOG = 5;

	protected static final int DOWNLOAD_WHOLE_DICT_DIALOG = 101;
	protected static final int DOWNLOAD_PROGRESS_DIALOG = 102;

	// Format of the online purchase link; empty in this build
	private static final String BUY_ONLINE_URL = "";

	/**
	 * These statics are shared by all instances and subclasses; updateDictionaryInfo refreshes
	 * them whenever the open dictionary changes, so an activity created later still sees the
	 * current dictionary.
	 */
	private static String _dictionaryId = null;
	private static boolean _hasSpecialTopics = false;
	private static boolean _supportsTOC = false;
	private static boolean _isRegistered = false;
	private static MSVDocumentNode _about = null;
	private static String _name = null;
	private static boolean _specialized = true;
	private static boolean _canDownloadDictionary = false;
	private static boolean _licenseAgreementDialogShown = false;
	/**
	 * The callback that was registered before this activity took over in processURL; it is told it
	 * may resubmit once this activity completes or pauses.
	 */
	static MSDictApp.Callback _oldCallback = null;

	/**
	 * Text node in the about document that shows registration or trial status; KeyListener
	 * rewrites its text after a successful registration.
	 */
	MSVDocumentNode _regInfoNode = null;
	boolean _buying = false;
	/**
	 * Set by processURL and cleared by operationCompleted, so isWaitingResult reports whether an
	 * engine request is still outstanding.
	 */
	boolean _waitingResult = false;
	/**
	 * Records in onPause whether the progress dialog was showing, so onResume can restart the
	 * download.
	 */
	boolean _restartDownload = false;
	/**
	 * While set, askForDownload declines to show its prompt; dictionaryChanged sets it while a
	 * license or registration dialog is pending.
	 */
	boolean _delayDownload = false;
	ProgressDialog _progress = null;
	private static int _bundleId;
	private static int _productId;
	private static int _siteId;
	private static int _trialDays;

	/**
	 * Gets the manufacturer of the android device
	 * 
	 * @return A string containing the manufacturer of the device, or
	 *         "Unknown" if it is not available
	 */
	private String getDeviceManufacturer() {
		String manufacturer;
		manufacturer = "Unknown";
		try {
			Field field;

			// Reflection plus the catch-all leave "Unknown" in place whenever the field cannot be
			// read, for any Throwable.
			field = Build.class.getField("MANUFACTURER");
			manufacturer = (String) field.get(null);
		} catch (Throwable t) {
		}
		return manufacturer;
	}

	/**
	 * Gets the name of the hardware device
	 * 
	 * @return A string containing the name of the hardware device
	 */
	private String getDeviceName() {
		String deviceName;

		deviceName = "Unknown";

		try {
			Field field;

			field = Build.class.getField("DEVICE");
			deviceName = (String) field.get(null);
		} catch (Throwable t) {
		}
		return deviceName;
	}

	static int getTextColor(Context context) {
		// Resolves the theme's secondary text color; it is used to recolor the about document so
		// it matches the dialog it is shown in.
		int[] attrs = new int[] { android.R.attr.textColorSecondary };
		TypedArray arr = context.getTheme().obtainStyledAttributes(attrs);
		int textColor = arr.getColor(arr.getIndex(0), 0xFF0000); // index 0
																	// maps to
																	// textColorSecondary
		arr.recycle();
		return textColor;
	}

	void activateList(String match) {
		Intent goList = new Intent(DictionaryActivity.this, ListActivity.class);
		// With a match, the id gets a query suffix from QueryBuilder, giving
		// "<dictionaryId>?<query>". With no match, the bare id is used, and no data is set when
		// that is null.
		String query = getDictionaryId();
		if (match != null) {
			QueryBuilder qb = new QueryBuilder();
			qb.setText(match);
			qb.setOperation((byte) 0);
			qb.setArticleType((byte) 0);
			query += "?" + qb.toString();
		}
		if (query != null)
			goList.setData(Uri.parse(query));
		goList.putExtra("called_from_outer_space", false);
		// Without a TOC the list is the root screen, so CLEAR_TOP drops any activities stacked
		// above an existing list.
		if (!supportsTOC())
			goList.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(goList);
	}

	@Override
	public boolean askForDownload() {
		boolean result;

		// Returns true only when the download prompt was actually shown; it returns false while
		// downloads are delayed, or when there is neither a media dir nor mounted external storage
		// to hold the data.
		if (_delayDownload)
			result = false;
		else if (MSDictApp.getMediaDir() != null || Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			result = true;
			showDialog(DOWNLOAD_WHOLE_DICT_DIALOG);
		} else
			result = false;
		return result;
	}

	void cacheFolderSelected() {

	}

	boolean canDownloadDictionary() {
		return _canDownloadDictionary;
	}

	@Override
	public void canResubmitOperation() {
	}

	public void checkTrialExpiration() {
		// Reopens the registration dialog only for an unregistered product whose trial has run out
		// and which has an about document to display; removeDialog first forces it to be rebuilt
		// with current data.
		if (!_isRegistered) {
			if (_trialDays <= 0) {
				if (_about != null) {
					removeDialog(REGISTRATION_DIALOG);
					showDialog(REGISTRATION_DIALOG);
				}
			}
		}
	}

	View createAboutDictView(MSVDocumentNode aboutNode) {
		// The factory serves as both image loader and drawer, so the publisher logo in the about
		// document is loaded and drawn for the current display.
		PublisherLogoFactory factory = new PublisherLogoFactory(getWindowManager().getDefaultDisplay());

		LayoutInflater inflater = LayoutInflater.from(this);
		ArticleView articleView = (ArticleView) inflater.inflate(R.layout.about_dict, null);
		articleView.enableWordScrolling(false);
		articleView.setImageLoader(factory);
		articleView.setImageDrawer(factory);
		articleView.setOnLinkListener(new ArticleView.OnLinkListener() {

			@Override
			public void onLink(String url) {
				// Links in the about text open in an external viewer; word links are ignored here.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}

			@Override
			public void onWord(String headword, String index) {
			}
		});
		articleView.setDocument(aboutNode);
		return articleView;
	}

	@Override
	public void dictionaryChanged() {
		// The dictionary info is refreshed before the title, because updateTitle reads the _name
		// that updateDictionaryInfo sets.
		updateDictionaryInfo();
		updateTitle();

		if (MSDictApp.getEngine().hasOpenDictionary()) {
			// remember last successfully opened dictionary
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sharedPref.edit();
			// The path of the open dictionary is stored under "LastOpenDict" only after a
			// successful open.
			editor.putString("LastOpenDict", MSDictApp.getEngine().getUri().getPath());
			editor.commit();

			// The cached about dialog belongs to the previous dictionary, so it is dropped to be
			// rebuilt from the new _about.
			removeDialog(ABOUT_DICT_DIALOG);
			// The license agreement has priority. If it is shown, or was already shown, the
			// registration prompt is skipped and downloads wait; otherwise an unregistered product
			// gets the registration dialog, and downloads wait until the user continues the trial.
			if (!processLicenseAgreement()) {
				if (!_isRegistered) {
					removeDialog(REGISTRATION_DIALOG);
					showDialog(REGISTRATION_DIALOG);
					_delayDownload = true;
				}
			} else
				_delayDownload = true;
		}
	}

	@Override
	public void downloadStopped() {
		if (_progress != null) {
			// _progress is cleared before dismissing, so setProgress calls arriving afterwards are
			// ignored.
			this._progress = null;
			dismissDialog(DOWNLOAD_PROGRESS_DIALOG);
		}
		_canDownloadDictionary = false;
		// Download availability is recomputed only when the engine still holds the dictionary this
		// activity cached; otherwise it stays false.
		if (_dictionaryId != null && _dictionaryId.equals(MSDictApp.getEngine().getDictionaryId())) {
			_canDownloadDictionary = MSDictApp.getEngine().canDownloadDictionary();
		}
	}

	protected String getBuyOnlineLink() {
		// Starts from the cached bundle and site ids, but bundle info from the engine overrides
		// both when present.
		int productId = _bundleId;
		int siteId = _siteId;
		MSDictEngine.BundleInfo bi = MSDictApp.getEngine().getBundleInfo();
		if (bi != null) {
			productId = bi.getProductId();
			siteId = bi.getSiteId();
		}
		String link = String.format(BUY_ONLINE_URL, productId, 7,
				siteId, BuildConfiguration.ANDROID_PLATFORM_NAME, LicenseManager.getDeviceId(this), this.getDeviceName(),
				this.getDeviceManufacturer());

		return link;
	}

	String getDictionaryId() {
		return _dictionaryId;
	}

	String getDictionaryName() {
		return _name;
	}

	int getDictionaryProductId() {
		return _productId;
	}

	int getDictionarySiteId() {
		return _siteId;
	}

	@Override
	public void handleError(Throwable e) {
		// Errors are split three ways: a changed dictionary sends the user back to the list
		// screen, a TDictException gets engine-specific text, and anything else shows its message.
		// Every dialog is posted through runOnUiThread, so this can be called from any thread.
		if (DictionaryChangedException.class.isInstance(e)) {
			DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					Intent intent;
					// On dismiss the user returns to the TOC list or the plain list, depending on
					// what the dictionary supports; CLEAR_TOP discards the screens opened on top
					// of it.
					if (!supportsTOC())
						intent = new Intent(DictionaryActivity.this, ListActivity.class);
					else
						intent = new Intent(DictionaryActivity.this, TOCListActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			};
			ErrorExecutor executor = new ErrorExecutor(R.string.msg_dictionary_changed, listener);
			executor.setTitle(getString(R.string.title_dictionary_changed));
			runOnUiThread(executor);
		} else if (TDictException.class.isInstance(e))
			showError(MSDictApp.getTDictExceptionText((TDictException) e), null);
		else {
			// An IOException with cache location 0 is checked against external storage state. A
			// storage card shared over USB or not mounted gets a specific message instead of the
			// raw exception text.
			if (IOException.class.isInstance(e) && MSDictApp.getEngine().cacheLocation() == 0) {
				// Probably sdcard is not accessable.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)) {
					ErrorExecutor executor = new ErrorExecutor(R.string.msg_sdcard_shared, null);
					executor.setTitle(getString(R.string.title_sdcard_not_available));
					runOnUiThread(executor);
					return;
				}
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					// sdcard not mounted (missing, etc.)
					ErrorExecutor executor = new ErrorExecutor(R.string.msg_sdcard_not_mounted, null);
					executor.setTitle(getString(R.string.title_sdcard_not_available));
					runOnUiThread(executor);
					return;
				}
			}
			String msg = e.getMessage();
			// Exceptions without a message fall back to toString, so the dialog always has text.
			showError((msg == null) ? e.toString() : msg, null);
		}
	}

	boolean isDictionarySpecialized() {
		return _specialized;
	}

	abstract boolean isReusableArticleActivity();

	public boolean isWaitingResult() {
		return _waitingResult;
	}

	MSVDocumentNode loadDictAbout() {
		MSVDocumentNode result = MSVDocumentNode.Create(0);
		MSDictEngine engine = MSDictApp.getEngine();

		MSVDocumentNode node = result.AppendChild(12);
		MSVStyle logoStyle = MSVStyle.BasicStyle();
		logoStyle.alignment = 2;
		logoStyle.mask = 4;
		node.SetStyle(logoStyle);

		node = node.AppendChild(13);
		node.SetAttribute(4, engine.getPublisher());

		MSVStyle centered = MSVStyle.BasicStyle();
		centered.fontStyle = 2;
		centered.alignment = 2;
		centered.leftMargin = 2;
		centered.rightMargin = 2;
		centered.topMargin = 2;
		centered.bottomMargin = 2;
		centered.mask = 70;

		try {
			result.AppendChild(engine.getDictTitle()).SetStyle(centered);
		} catch (DictionaryCorruptedException e) {
			handleError(e);
		}

		result.AppendChild(10);

		MSVStyle centerStyle = MSVStyle.BasicStyle();
		centerStyle.alignment = 2;
		centerStyle.mask = 4;
		MSVDocumentNode titleNode = result.AppendChild(2);
		titleNode.SetStyle(centerStyle);
		node = titleNode.AppendChild(1);
		// The status line reads "registered" when registered, "no trial" when _trialDays is 0 or
		// below, and otherwise the trial format string filled with the day count, e.g. 5 days.
		node.SetText((_isRegistered) ? getString(R.string.about_registered_product)
				: ((_trialDays <= 0) ? getString(R.string.about_no_trial) : String.format(
						getString(R.string.about_trial_period), _trialDays)));
		// The node is kept so a later key entry can change the status text without rebuilding the
		// document.
		_regInfoNode = node;

		result.AppendChild(10);

		centered = MSVStyle.BasicStyle();
		centered.leftMargin = 2;
		centered.rightMargin = 2;
		centered.bottomMargin = 2;
		centered.topMargin = 2;

		centered.mask = 2;

		try {
			result.AppendChild(engine.getDictCopyright()).SetStyle(centered);
		} catch (DictionaryCorruptedException e) {
			handleError(e);
		}

		result.AppendChild(10);

		MSVStyle styleForAll = MSVStyle.BasicStyle();
		// The root style covers the whole document. Its color is replaced with the theme color by
		// onCreateDialog once the dialog exists.
		styleForAll.textColor = 0x00ffffffL;// transparent
		styleForAll.mask = 512;
		result.SetStyle(styleForAll);
		return result;
	}

	/**
	 * Same layout as loadDictAbout, but with a fixed developer line and the app version in place
	 * of the registration status. It does not set _regInfoNode.
	 */
	MSVDocumentNode loadHandmarkAbout() {
		MSVDocumentNode result = MSVDocumentNode.Create(0);
		MSDictEngine engine = MSDictApp.getEngine();

		MSVDocumentNode node = result.AppendChild(12);
		MSVStyle logoStyle = MSVStyle.BasicStyle();
		logoStyle.alignment = 2;
		logoStyle.mask = 4;
		node.SetStyle(logoStyle);

		node = node.AppendChild(13);
		node.SetAttribute(4, "handmark");

		MSVStyle centered = MSVStyle.BasicStyle();
		centered.fontStyle = 2;
		centered.alignment = 2;
		centered.leftMargin = 2;
		centered.rightMargin = 2;
		centered.topMargin = 2;
		centered.bottomMargin = 2;
		centered.mask = 70;

		try {
			result.AppendChild(engine.getDictTitle()).SetStyle(centered);
		} catch (DictionaryCorruptedException e) {
			handleError(e);
		}

		result.AppendChild(10);

		MSVStyle centerStyle = MSVStyle.BasicStyle();
		centerStyle.alignment = 2;
		centerStyle.mask = 4;
		MSVDocumentNode titleNode = result.AppendChild(2);
		titleNode.SetStyle(centerStyle);
		node = titleNode.AppendChild(1);
		node.SetText("Developed by Example Soft, Inc.");
		titleNode.AppendChild(10);
		// The version stays empty if the package lookup fails for any reason.
		String appVersion = "";
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			appVersion = pi.versionName;
		} catch (Exception e) {
		}
		node = titleNode.AppendChild(1);
		node.SetText("version " + appVersion);

		centered = MSVStyle.BasicStyle();
		centered.leftMargin = 2;
		centered.rightMargin = 2;
		centered.bottomMargin = 2;
		centered.topMargin = 2;

		centered.mask = 2;

		try {
			MSVDocumentNode parNode = result.AppendChild(2);
			parNode.SetStyle(centered);
			parNode = parNode.AppendChild(1);
			parNode.SetText("Example Soft and the distinctive hand design are registered trademarks of Example Soft, Inc. in the U.S. and other territories.");

			result.AppendChild(engine.getDictCopyright());
		} catch (DictionaryCorruptedException e) {
			handleError(e);
		}

		final int[] attrs = new int[3];
		attrs[0] = android.R.attr.textColor;

		// Only the first attribute is read; the color comes from the current theme's textColor.
		final TypedArray ta = getTheme().obtainStyledAttributes(attrs);

		int textColor = ta.getColor(ta.getIndex(0), 0xFFFFFF);// transparent

		ta.recycle(); // Applying text color

		MSVStyle styleForAll = MSVStyle.BasicStyle();
		styleForAll.textColor = textColor;
		styleForAll.mask = 512;
		result.SetStyle(styleForAll);
		return result;
	}

	@Override
	public void networkOperationFinnished() {
	}

	@Override
	public void networkOperationStarted() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		updateDictionaryInfo();
		updateTitle();
		// requestWindowFeature has to be called before any content view is set, so it belongs in
		// onCreate ahead of a subclass's setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case REGISTRATION_DIALOG:
			// With no open dictionary there is no about document, and no registration dialog is
			// created.
			if (_about == null) {
				dialog = null;
				break;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(createAboutDictView(_about));
			// A remaining trial offers "continue", which lifts the download delay; with no trial
			// left, cancelling the dialog finishes the activity instead.
			if (_trialDays > 0)
				builder.setNegativeButton(R.string.continue_trial, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						_delayDownload = false;
					}
				});
			else
				builder.setOnCancelListener(new FinishDialogListener());
			// BUY_ONLINE_URL is a non-null constant, so the buy button is always added; _buying
			// makes onResume reopen this dialog when the user comes back from the browser.
			if (BUY_ONLINE_URL != null) {
				builder.setNeutralButton(R.string.btn_buy, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Uri uri = Uri.parse(getBuyOnlineLink());
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
						_buying = true;
					}
				});
			}
			builder.setPositiveButton(R.string.register, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showDialog(KEY_INPUT_DIALOG);
				}
			});

			dialog = builder.create();
			// The document's root style is recolored from the dialog's own theme, so its text
			// matches the dialog background.
			if (_about != null)
				_about.GetStyle().textColor = getTextColor(dialog.getContext());
			break;
		case ABOUT_VIEWER_DIALOG:
			String appVersion = "";
			try {
				PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
				appVersion = pi.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			LayoutInflater inflater = LayoutInflater.from(this);
			View aboutView = inflater.inflate(R.layout.about, null);
			TextView version = aboutView.findViewById(R.id.version);
			version.setText(getString(R.string.about_version) + " " + appVersion);
			// With no product URLs configured, both "more products" rows are hidden from the about
			// view.
			if (BuildConfiguration.MORE_PRODUCTS_URLS == null) {
				TextView fmp = aboutView.findViewById(R.id.for_more_products);
				fmp.setVisibility(View.GONE);
				fmp = aboutView.findViewById(R.id.fenlerel_site);
				fmp.setVisibility(View.GONE);
			}
			AlertDialog.Builder aboutAlertDialog;
			aboutAlertDialog = new AlertDialog.Builder(this);
			aboutAlertDialog.setPositiveButton(R.string.close, null);

			aboutAlertDialog.setView(aboutView);
			dialog = aboutAlertDialog.create();
			break;
		case ABOUT_DICT_DIALOG:
			AlertDialog.Builder aboutDictAlertDialog;
			aboutDictAlertDialog = new AlertDialog.Builder(this);
			aboutDictAlertDialog.setView(createAboutDictView(_about));
			aboutDictAlertDialog.setPositiveButton(R.string.close, null);

			dialog = aboutDictAlertDialog.create();
			if (_about != null)
				_about.GetStyle().textColor = getTextColor(dialog.getContext());
			break;
		case KEY_INPUT_DIALOG:
			// KeyListener(true) means cancelling key entry brings the registration dialog back.
			dialog = new KeyDialog(this, LicenseManager.getDeviceId(this), new KeyListener(true));
			break;
		case DOWNLOAD_WHOLE_DICT_DIALOG:
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setCancelable(true);
			alertDialog.setMessage(R.string.download_whole_dict);
			alertDialog.setPositiveButton(R.string.download_dict, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MSDictEngine engine = MSDictApp.getEngine();
					engine.downloadDictionary(_dictionaryId);
					showDialog(DOWNLOAD_PROGRESS_DIALOG);
				}
			});
			alertDialog.setNegativeButton(R.string.download_dict_later, null);
			dialog = alertDialog.create();
			break;
		case DOWNLOAD_PROGRESS_DIALOG:
			// Max 100 is the scale setProgress uses to turn loaded and total into a percentage.
			_progress = new ProgressDialog(this);
			_progress.setMax(100);
			_progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			_progress.setIndeterminate(false);

			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					_progress = null;
					MSDictEngine engine = MSDictApp.getEngine();
					engine.stopDownloading();
				}
			};
			// Pause stops the engine download and drops the dialog reference. Hide only drops the
			// reference, so the download keeps running while progress updates are no longer shown.
			_progress.setButton(DialogInterface.BUTTON2, getString(R.string.btn_download_pause), listener);
			listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					_progress = null;
				}
			};
			_progress.setButton(DialogInterface.BUTTON3, getString(R.string.btn_download_hide), listener);
			_progress.setMessage(getString(R.string.msg_downloading));
			dialog = _progress;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.toc: {
			// Opens the TOC at its top level from the last opened query, reusing an existing TOC
			// screen through CLEAR_TOP.
			Intent intent = new Intent(Intent.ACTION_VIEW, TOCListActivity.GetLastOpenedQuery(),
					getApplicationContext(), TOCListActivity.class);
			intent.putExtra("ForceTopLevel", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		}
		case R.id.special_topics:
			// Special topics are requested with index 0 and article type 1, either in place via
			// processURL or in a new ArticleActivity.
			QueryBuilder query = new QueryBuilder();
			query.setIndex(0);
			query.setArticleType((byte) 1);
			query.setOperation((byte) 0);
			if (isReusableArticleActivity())
				processURL(_dictionaryId + "?" + query.toString());
			else {
				Intent specialTopics = new Intent(Intent.ACTION_VIEW, Uri.parse(_dictionaryId + "?"
						+ query.toString()), getApplicationContext(), ArticleActivity.class);
				startActivity(specialTopics);
			}
			break;
		case R.id.register_menu:
			showDialog(KEY_INPUT_DIALOG);
			break;
		case R.id.settings: {
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.more_dictionaries:
			startMarketSearch();
			break;
		case R.id.userguide: {
			Intent intent = new Intent(this, UserGuideActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.about_this_dictionary:
			showDialog(ABOUT_DICT_DIALOG);
			break;
		case R.id.about_viewer:
			showDialog(ABOUT_VIEWER_DIALOG);
			break;
		case R.id.download_whole_dict:

			MSDictEngine engine = MSDictApp.getEngine();
			// A download needs the app media dir or mounted external storage; if neither is there,
			// the user gets an alert and no download starts.
			if (MSDictApp.getMediaDir() == null && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				// There is no a place to download the whole dictionary
				AlertDialog.Builder alert = new AlertDialog.Builder(this);

				alert.setIcon(android.R.drawable.ic_dialog_alert);
				alert.setTitle(R.string.title_sdcard_not_available);
				alert.setMessage(R.string.msg_sd_card_required_to_download);
				alert.setPositiveButton(android.R.string.ok, null);
				alert.show();
			} else {
				engine.downloadDictionary(getDictionaryId());
				showDialog(DOWNLOAD_PROGRESS_DIALOG);
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		setProgressBarIndeterminateVisibility(false);

		// Clears the engine callback only if it belongs to this activity. If another activity owns
		// it, it is put back; otherwise the callback displaced in processURL is told it can
		// resubmit.
		MSDictApp.Callback prev = MSDictApp.setCurrentCallback(null);
		if (!this.equals(prev))
			MSDictApp.setCurrentCallback(prev);
		else {
			if (_oldCallback != null)
				_oldCallback.canResubmitOperation();
		}
		MSDictEngine engine = MSDictApp.getEngine();
		engine.removeDownloadUI(this);

		// The flag must be read before downloadStopped, because that call nulls _progress and
		// dismisses the dialog.
		_restartDownload = (_progress != null);
		downloadStopped();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Activity dialogs are cached after their first creation, so the key fields are cleared
		// and _progress is re-pointed on each show, since the pause, hide and stop paths null it.
		if (id == KEY_INPUT_DIALOG)
			((KeyDialog) dialog).clearFields();
		else if (id == DOWNLOAD_PROGRESS_DIALOG)
			this._progress = (ProgressDialog) dialog;
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Null checks allow menus that lack these items. about_this_dictionary and userguide are
		// used without a check, so the menu must contain them.
		if (menu.findItem(R.id.toc) != null)
			menu.findItem(R.id.toc).setVisible(supportsTOC());
		if (menu.findItem(R.id.special_topics) != null)
			menu.findItem(R.id.special_topics).setVisible(!supportsTOC() && _hasSpecialTopics);
		menu.findItem(R.id.about_this_dictionary).setVisible(_dictionaryId != null);
		if (menu.findItem(R.id.register_menu) != null)
			menu.findItem(R.id.register_menu).setVisible(_dictionaryId != null && !_isRegistered);
		if (menu.findItem(R.id.more_dictionaries) != null)
			menu.findItem(R.id.more_dictionaries).setVisible(BuildConfiguration.MORE_PRODUCTS_URLS != null);
		if (menu.findItem(R.id.about_viewer) != null)
			menu.findItem(R.id.about_viewer).setVisible(false);
		AssetManager am = getAssets();
		String files[] = null;
		try {
			// The user guide item stays visible only when assets/userguide contains
			// userguide.html; a listing failure is reported and hides the item.
			files = am.list("userguide");
		} catch (IOException e) {
			handleError(e);
		}
		boolean userguide = false;
		if (files != null)
			for (int ii = 0; ii < files.length; ii++)
				if (files[ii].compareTo("userguide.html") == 0)
					userguide = true;
		if (!userguide)
			menu.findItem(R.id.userguide).setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Set current activity. It will be needed in askForDownload() callback.
		MSDictApp.setCurrentActivity(this);

		MSDictEngine engine = MSDictApp.getEngine();
		engine.setDownloadUI(this);

		if (_buying) {
			_buying = false;
			showDialog(REGISTRATION_DIALOG);
		}
		// Resumes a download that onPause interrupted while its progress dialog was showing.
		if (_restartDownload) {
			engine.downloadDictionary(getDictionaryId());
			showDialog(DOWNLOAD_PROGRESS_DIALOG);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Both dialogs embed the about document, so they are dropped and rebuilt fresh on the next
		// show.
		removeDialog(ABOUT_DICT_DIALOG);
		removeDialog(REGISTRATION_DIALOG);
	}

	@Override
	public void operationCompleted() {
		_waitingResult = false;
		// Dictionary info is refreshed only when the engine's dictionary differs from the cached
		// id, or when no id is cached.
		if (_dictionaryId == null || !_dictionaryId.equals(MSDictApp.getEngine().getDictionaryId()))
			updateDictionaryInfo();
		MSDictApp.setCurrentCallback(null);
		// The static is read and cleared before the call, so a processURL issued by that callback
		// can store a new previous callback without it being lost.
		MSDictApp.Callback oldCallback = _oldCallback;
		_oldCallback = null;
		if (oldCallback != null)
			oldCallback.canResubmitOperation();
	}

	/**
	 * Returns true when the license dialog is shown now, or was already shown in this process. It
	 * returns false when the preference says it was accepted or when no license file is bundled.
	 */
	boolean processLicenseAgreement() {
		boolean result = false;
		if (_licenseAgreementDialogShown) {
			result = true;
		} else {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			if (sharedPref.getBoolean("show_license_agreement", true)) {
				AssetManager am = getAssets();
				String files[] = null;
				try {
					files = am.list("license");
				} catch (IOException e) {
					handleError(e);
				}
				boolean licenseFileExists = false;
				if (files != null)
					for (int ii = 0; ii < files.length; ii++)
						if (files[ii].compareTo("licenseAgreement.txt") == 0)
							licenseFileExists = true;
				if (licenseFileExists) {
					result = true;
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.license_agreement_title);

					InputStream in = null;
					try {
						in = getAssets().open("license/licenseAgreement.txt");
						if (in != null) {
							StringBuffer stream = new StringBuffer();
							byte[] bytes = new byte[100];

							int length = -1;
							while ((length = in.read(bytes)) >= 0) {
								stream.append(new String(bytes, 0, length));
							}
							// The text is read in 100-byte chunks, and CRLF line ends are turned
							// into LF before it is shown.
							builder.setMessage(stream.toString().replace("\r\n", "\n"));
						}
					} catch (IOException e) {
						handleError(e);
					} finally {
						try {
							in.close();
						} catch (IOException e1) {
							handleError(e1);
						}
					}
					builder.setPositiveButton(R.string.btn_accept, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(DictionaryActivity.this);
							SharedPreferences.Editor editor = sharedPref.edit();
							editor.putBoolean("show_license_agreement", false);
							editor.commit();
							dialog.dismiss();
							_licenseAgreementDialogShown = false;
						}
					});
					builder.setNegativeButton(R.string.btn_decline, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Declining or cancelling the agreement ends the whole process.
							System.exit(0);
						}
					});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							System.exit(0);
						}
					});
					builder.show();
					// The flag makes later calls return true without showing the dialog again.
					_licenseAgreementDialogShown = true;
				}
			}
		}
		return result;
	}

	protected void processURL(String url) {
		if (url != null) {
			MSDictEngine engine = MSDictApp.getEngine();
			// A cache folder has to exist before the engine executes a request.
			if (engine.getCacheFolder() == null)
				MSDictApp.setCacheFolder();

			// This activity becomes the engine callback; any other activity it displaces is saved
			// in _oldCallback, to be told later that it can resubmit.
			MSDictApp.Callback prev = MSDictApp.setCurrentCallback(this);
			if (!this.equals(prev))
				_oldCallback = prev;
			_waitingResult = true;
			engine.exec(url);
		}
	}

	@Override
	public void setProgress(int loaded, int total) {
		if (_progress != null)
			_progress.setProgress(loaded * _progress.getMax() / total);
	}

	protected void showError(int msgId, DialogInterface.OnDismissListener listener) {
		runOnUiThread(new ErrorExecutor(msgId, listener));
	}

	protected void showError(String msg, DialogInterface.OnDismissListener listener) {
		runOnUiThread(new ErrorExecutor(msg, listener));
	}

	protected void startMarketSearch() {
		Intent intent;
		// Tries each configured URL in order and stops at the first that launches. Those starting
		// with "intent:", in any case, are parsed as intent URIs, and the rest are viewed as plain
		// URIs.
		for (int ii = 0; ii < BuildConfiguration.MORE_PRODUCTS_URLS.length; ii++) {
			try {
				if (BuildConfiguration.MORE_PRODUCTS_URLS[ii].toLowerCase().startsWith("intent:"))
					intent = Intent.getIntent(BuildConfiguration.MORE_PRODUCTS_URLS[ii]);
				else {
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(BuildConfiguration.MORE_PRODUCTS_URLS[ii]));
				}
				startActivity(intent);
				break;
			} catch (Exception e) {
			}
		}
	}

	boolean supportsTOC() {
		return _supportsTOC;
	}

	void updateDictionaryInfo() {
		MSDictEngine engine = MSDictApp.getEngine();
		if (engine.hasOpenDictionary()) {
			// The static fields are filled from the engine so every activity shares them; download
			// availability is included because the menu and askForDownload read it.
			_dictionaryId = engine.getDictionaryId();
			_hasSpecialTopics = engine.hasSpecialTopics();
			_bundleId = engine.getDictBundleId();
			_productId = engine.getDictProductId();
			_siteId = engine.getDictSiteId();
			_supportsTOC = engine.supportsTOC();

			_isRegistered = true;

			_about = loadHandmarkAbout();
			_name = engine.getName();
			_specialized = engine.isDictionarySpecialized();
			_canDownloadDictionary = engine.canDownloadDictionary();
		} else {
			_dictionaryId = null;
			_hasSpecialTopics = false;
			// With no dictionary open, the display name falls back to the app's short name and
			// every dictionary feature is reported as off.
			_isRegistered = true;// do not want to show registration
									// dialog
			_about = null;
			_name = getString(R.string.app_short_name);
			_specialized = true;
			_canDownloadDictionary = false;
			_supportsTOC = false;
		}
	}

	protected void updateTitle() {
		if (_name != null)
			setTitle(_name);
		else
			setTitle(R.string.app_short_name);
	}

	/**
	 * Builds and shows an error alert when run, so it can be posted to the UI thread from any
	 * caller.
	 */
	protected class ErrorExecutor implements Runnable {
		int _errorMessageId;
		String _errorMessage;
		String _title = null;
		DialogInterface.OnDismissListener _listener;

		public ErrorExecutor(int msgId, DialogInterface.OnDismissListener listener) {
			_errorMessageId = msgId;
			_listener = listener;
		}

		public ErrorExecutor(String msg, DialogInterface.OnDismissListener listener) {
			_errorMessage = msg;
			_listener = listener;
		}

		@Override
		public void run() {
			AlertDialog.Builder builder = new AlertDialog.Builder(DictionaryActivity.this);
			// A string message takes precedence; the resource id is used only when no string was
			// given.
			if (_errorMessage == null)
				builder.setMessage(_errorMessageId);
			else
				builder.setMessage(_errorMessage);
			if (_title != null)
				builder.setTitle(_title);
			else
				builder.setTitle(R.string.error_title);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setPositiveButton(android.R.string.ok, null);

			try {
				AlertDialog dialog = builder.show();
				dialog.setOnDismissListener(_listener);
			} catch (Exception e) {
				// If the dialog cannot be shown, the listener still runs with a null dialog, so
				// its follow-up action is not lost.
				if (_listener != null)
					_listener.onDismiss(null);
			}
		}

		public void setTitle(String title) {
			this._title = title;
		}

	}

	/**
	 * Cancelling the dialog also finishes the activity; it is used when no trial time remains.
	 */
	class FinishDialogListener implements DialogInterface.OnCancelListener {
		@Override
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
			finish();
		}
	}

	class KeyListener implements KeyDialog.OnKeyDialogFinished {
		boolean _showRegistrationPrompt;

		KeyListener(boolean showRegistrationPrompt) {
			_showRegistrationPrompt = showRegistrationPrompt;
		}

		@Override
		public void dialogCanceled(KeyDialog dialog) {
			dialog.dismiss();
			if (_showRegistrationPrompt)
				showDialog(REGISTRATION_DIALOG);
		}

		@Override
		public void keyEntered(KeyDialog dialog, String key) {
			LicenseManager lm = new LicenseManager(DictionaryActivity.this);
			lm.load();
			// Registers the key for the cached bundle, product and site, then checks whether that
			// made this product registered.
			lm.register(_bundleId, _productId, _siteId, key);
			_isRegistered = lm.isRegistered(_productId, _siteId);
			// Check if Bundle key was used 
			if (!_isRegistered) {
				MSDictEngine.BundleInfo bi = MSDictApp.getEngine().getBundleInfo();
				// A key valid for the engine's bundle registers every dictionary the engine lists.
				if (bi != null && lm.checkKey(bi.getProductId(), bi.getSiteId(), key)) {
					DictDescriptor[] descriptors = MSDictApp.getEngine().getDictionaries();
					for(int ii = 0; ii < descriptors.length; ii++)
						lm.register(descriptors[ii].getProductId(), descriptors[ii].getSiteId());
					_isRegistered = true;
				}
			}
			// On success the license is stored, the about status line updated, and both about
			// dialogs discarded so they rebuild; an invalid key shows a toast and leaves the key
			// dialog open.
			if (_isRegistered) {
				lm.store();
				dialog.dismiss();
				_regInfoNode.SetText(getString(R.string.about_registered_product));
				removeDialog(ABOUT_DICT_DIALOG);
				removeDialog(REGISTRATION_DIALOG);
			} else {
				Toast.makeText(DictionaryActivity.this, R.string.invalid_key, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
