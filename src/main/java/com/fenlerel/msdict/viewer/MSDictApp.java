package com.fenlerel.msdict.viewer;

import android.app.Application;
import android.preference.PreferenceManager;

import com.fenlerel.msdict.viewer.engine.MSDictEngine;
import com.fenlerel.tdict.base.TDictException;

import java.io.File;

/**
 * The application: creates the engine and keeps the callback of the running operation and the
 * activity in front.
 */
public class MSDictApp extends Application {
	/**
	 * Receives the results of the engine's operations.
	 */
	public interface Callback {
		void canResubmitOperation();

		void dictionaryChanged();

		void handleError(Throwable e);

		void networkOperationFinnished();

		void networkOperationStarted();

		void operationCompleted();
	}

	private static MSDictApp _instance = null;
	private static MSDictEngine _engine = null;
	private static Callback _currentCallback = null;
	private static DictionaryActivity _currentActivity = null;

	@Override
	public void onCreate() {
		super.onCreate();
		_instance = this;
		_engine = new MSDictEngine();
		setCacheFolder();
	}

	public static MSDictEngine getEngine() {
		return _engine;
	}

	public static Callback getCurrentCallback() {
		return _currentCallback;
	}

	/**
	 * Returns the callback that was current before.
	 */
	public static Callback setCurrentCallback(Callback callback) {
		Callback previous = _currentCallback;
		_currentCallback = callback;
		return previous;
	}

	public static DictionaryActivity getCurrentActivity() {
		return _currentActivity;
	}

	public static void setCurrentActivity(DictionaryActivity activity) {
		_currentActivity = activity;
	}

	/**
	 * The app's folder on the memory card, or null when there is none.
	 */
	public static File getMediaDir() {
		return _instance.getExternalFilesDir(null);
	}

	/**
	 * Gives the engine the cache folder that the settings choose: 0 the memory card, 1 phone memory.
	 */
	public static void setCacheFolder() {
		int location = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(_instance).getString("cache_location", "0"));
		_engine.setCacheFolder((location == 0) ? getMediaDir() : _instance.getFilesDir(), location);
	}

	public static String getTDictExceptionText(TDictException e) {
		return _instance.getString(R.string.msg_dictionary_damaged, e.getMessage());
	}
}
