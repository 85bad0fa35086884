/*
 * Stand-in for the dictionary engine, whose file format and download server are not part of this
 * source. It reads the plain dictionary format (see README.md): "headword TAB article" lines and
 * key=value lines. A dictionary's id is its file Uri; a query follows it after '?'.
 */
package com.fenlerel.msdict.viewer.engine;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.msdict.dictionary.DictionaryCorruptedException;
import com.fenlerel.msdict.dictionary.v2.DictionaryChangedException;
import com.fenlerel.msdict.viewer.DictDescriptor;
import com.fenlerel.msdict.viewer.DictionaryActivity;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.tdict.base.TDictException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MSDictEngine {
	public interface DownloadUI {
		boolean askForDownload();

		void downloadStopped();

		void setProgress(int loaded, int total);
	}

	public static class BundleInfo extends DictDescriptor {
		BundleInfo(int productId, int siteId) {
			super(productId, siteId);
		}
	}

	private String _id = null;
	private Map<String, String> _keys = new HashMap<String, String>();
	private List<String[]> _entries = new ArrayList<String[]>();
	private int _bundleId, _productId, _siteId;
	private int _index = 0;
	private MSVDocumentNode _article = null;
	private File _cacheFolder = null;
	private int _cacheLocation = 0;
	private DownloadUI _downloadUI = null;
	private Thread _download = null;
	private volatile boolean _stopDownload = false;
	private final Handler _handler = new Handler(Looper.getMainLooper());

	/** Opens the dictionary that url names, if it is not open yet, then runs the query that follows '?'. */
	public void exec(String url) {
		MSDictApp.Callback callback = MSDictApp.getCurrentCallback();
		try {
			String id = url.split("\\?")[0];
			if (!id.equals(_id)) {
				File copy = copyOf(id);
				read(copy.exists() ? copy : new File(Uri.parse(id).getPath()));
				_id = id;
				callback.dictionaryChanged();
				// Asked once the screen that opened it is in front.
				_handler.post(new Runnable() {
					@Override
					public void run() {
						if (_downloadUI != null && canDownloadDictionary())
							_downloadUI.askForDownload();
					}
				});
			}
			Uri uri = Uri.parse(url);
			String text = uri.getQueryParameter("text");
			String index = uri.getQueryParameter("index");
			if ("1".equals(uri.getQueryParameter("type")))
				_article = document("topics");
			else {
				_index = (index == null) ? 0 : Integer.parseInt(index);
				if (text != null)
					for (_index = 0; _index < _entries.size() - 1 && _entries.get(_index)[0].compareToIgnoreCase(text) < 0; _index++)
						;
				_article = (_index < _entries.size()) ? article(_entries.get(_index)) : null;
			}
		} catch (Exception e) {
			callback.handleError(e);
		}
		callback.operationCompleted();
	}

	private void read(File file) throws IOException, TDictException {
		Map<String, String> keys = new HashMap<String, String>();
		List<String[]> entries = new ArrayList<String[]>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				int tab = line.indexOf('\t');
				int equals = line.indexOf('=');
				if (tab >= 0)
					entries.add(new String[] { line.substring(0, tab), line.substring(tab + 1) });
				else if (line.trim().length() > 0 && !line.startsWith("#")) {
					if (equals < 0)
						throw new TDictException("bad line \"" + line + "\"");
					keys.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
				}
			}
		} finally {
			reader.close();
		}
		Collections.sort(entries, new Comparator<String[]>() {
			@Override
			public int compare(String[] a, String[] b) {
				return a[0].compareToIgnoreCase(b[0]);
			}
		});
		_bundleId = number(keys, "bundle");
		_productId = number(keys, "product");
		_siteId = number(keys, "site");
		_keys = keys;
		_entries = entries;
	}

	private static int number(Map<String, String> keys, String key) throws TDictException {
		try {
			return keys.containsKey(key) ? Integer.parseInt(keys.get(key)) : 0;
		} catch (NumberFormatException e) {
			throw new TDictException("bad number " + key + "=" + keys.get(key));
		}
	}

	private static MSVDocumentNode article(String... paragraphs) {
		MSVDocumentNode result = MSVDocumentNode.Create(0);
		for (String text : paragraphs)
			result.AppendChild(2).AppendChild(1).SetText(text);
		return result;
	}

	private MSVDocumentNode document(String key) throws DictionaryCorruptedException {
		if (_keys.get(key) == null)
			throw new DictionaryCorruptedException("The dictionary has no " + key);
		return article(_keys.get(key));
	}

	private File copyOf(String id) {
		return new File(_cacheFolder, Uri.parse(id).getLastPathSegment());
	}

	public boolean hasOpenDictionary() {
		return _id != null;
	}

	public String getDictionaryId() {
		return _id;
	}

	public Uri getUri() {
		return Uri.parse(_id);
	}

	public String getName() {
		return _keys.get("name");
	}

	public String getPublisher() {
		return _keys.get("publisher");
	}

	public MSVDocumentNode getDictTitle() throws DictionaryCorruptedException {
		return document("title");
	}

	public MSVDocumentNode getDictCopyright() throws DictionaryCorruptedException {
		return document("copyright");
	}

	public boolean hasSpecialTopics() {
		return _keys.containsKey("topics");
	}

	public boolean supportsTOC() {
		return "true".equals(_keys.get("toc"));
	}

	public boolean isDictionarySpecialized() {
		return !"false".equals(_keys.get("specialized"));
	}

	public int getDictBundleId() {
		return _bundleId;
	}

	public int getDictProductId() {
		return _productId;
	}

	public int getDictSiteId() {
		return _siteId;
	}

	public BundleInfo getBundleInfo() {
		return (_bundleId == 0) ? null : new BundleInfo(_bundleId, _siteId);
	}

	public DictDescriptor[] getDictionaries() {
		return (_id == null) ? new DictDescriptor[0] : new DictDescriptor[] { new DictDescriptor(_productId, _siteId) };
	}

	/** The open dictionary's headwords, sorted ignoring case. */
	public List<String> getHeadwords() {
		List<String> result = new ArrayList<String>();
		for (String[] entry : _entries)
			result.add(entry[0]);
		return result;
	}

	/** The headword index that the last query found. */
	public int getIndex() {
		return _index;
	}

	/** The article document that the last query found, or null. */
	public MSVDocumentNode getArticle() {
		return _article;
	}

	public File getCacheFolder() {
		return _cacheFolder;
	}

	public int cacheLocation() {
		return _cacheLocation;
	}

	public void setCacheFolder(File folder, int location) {
		_cacheFolder = folder;
		_cacheLocation = location;
	}

	public void setDownloadUI(DownloadUI ui) {
		_downloadUI = ui;
	}

	public void removeDownloadUI(DownloadUI ui) {
		if (_downloadUI == ui)
			_downloadUI = null;
	}

	public boolean canDownloadDictionary() {
		return _keys.get("download") != null && !copyOf(_id).exists();
	}

	/**
	 * Copies the open dictionary's download URL into the cache folder on a worker thread; when the
	 * copy is whole it replaces the open dictionary. A call while a download runs leaves it running.
	 */
	public void downloadDictionary(String id) {
		if (_download != null && _download.isAlive())
			return;
		final String url = _keys.get("download");
		final File copy = (url == null) ? null : copyOf(id);
		_stopDownload = false;
		_download = new Thread() {
			@Override
			public void run() {
				Exception error = null;
				File part = (copy == null) ? null : new File(copy.getPath() + ".part");
				try {
					if (copy != null) {
						URLConnection connection = new URL(url).openConnection();
						final int total = connection.getContentLength();
						InputStream in = connection.getInputStream();
						OutputStream out = new FileOutputStream(part);
						try {
							byte[] buffer = new byte[4096];
							int loaded = 0;
							for (int n = in.read(buffer); n > 0 && !_stopDownload; n = in.read(buffer)) {
								out.write(buffer, 0, n);
								loaded += n;
								final int done = loaded;
								_handler.post(new Runnable() {
									@Override
									public void run() {
										if (_downloadUI != null && total > 0)
											_downloadUI.setProgress(done, total);
									}
								});
							}
						} finally {
							in.close();
							out.close();
						}
						if (!_stopDownload && !part.renameTo(copy))
							throw new IOException("Cannot store " + copy);
					}
				} catch (Exception e) {
					error = e;
				}
				if (part != null)
					part.delete();
				final Exception failure = error;
				_handler.post(new Runnable() {
					@Override
					public void run() {
						downloadFinished(copy, failure);
					}
				});
			}
		};
		_download.start();
	}

	private void downloadFinished(File copy, Exception error) {
		if (_downloadUI != null)
			_downloadUI.downloadStopped();
		try {
			if (error == null && copy != null && copy.exists()) {
				read(copy);
				error = new DictionaryChangedException();
			}
		} catch (Exception e) {
			error = e;
		}
		DictionaryActivity activity = MSDictApp.getCurrentActivity();
		if (error != null && activity != null)
			activity.handleError(error);
	}

	public void stopDownloading() {
		_stopDownload = true;
	}
}
