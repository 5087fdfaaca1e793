/*
 * Keeps the map of downloaded audio items for one named cache file at a time, and starts separate
 * services that download files and load, save or update cache files, hearing their results through
 * local broadcasts. Callers, through the binder or start intents, ask for downloads, deletions and
 * file switches. Each request updates the current map, whose status changes are time-stamped and
 * rebroadcast. A static registry holds maps by file name. A counter keeps the service in the
 * foreground while downloads run and triggers a save of unsaved changes when it drops to zero.
 * In-flight loads and saves are tracked by file name so their result broadcasts can be matched.
 */
package com.mivorio.dev663676.app661982;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also implements AudioCacheManager, so bound callers use the same public methods that the
 * start-intent actions in onStartCommand call.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

	/**
	 * Name of the cache file whose map is in cache; empty means no file has been chosen yet, which
	 * switchFile treats as a special case.
	 */
	private String currentFile = "";
	/**
	 * A file to load once the running save ends; each saver result starts it and clears it, and
	 * loadFile clears it when it starts that same name.
	 */
	private String queuedFile = "";
	/**
	 * Name of the load in flight; loadFile skips a second start of the same name, and loader
	 * results other than merges count only when their name matches.
	 */
	private String loadingFile;
	/**
	 * Name of the save in flight; startSave skips the same name, and saver results count only when
	 * they match, after which it is reset to empty.
	 */
	private String savingFile;
	/**
	 * Number of downloads holding the foreground notification: raised in download, lowered in
	 * finishActive, never below zero.
	 */
	private int activeCount;

	/**
	 * Wall-clock milliseconds of the last status change and of the last confirmed save; a change
	 * at 1000 after a save at 900 means unsaved data.
	 */
	private long lastChangeTime;
	private long lastSaveTime;


	/**
	 * Set in onCreate; every broadcast helper uses it, so none of them may run before onCreate.
	 */
	LocalBroadcastManager broadcaster;

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Keys whose download was started or reported as running and whose final result has not
	 * arrived; null stands for an empty set.
	 */
	private Set<String> pendingDownloads;

	/**
	 * When set, told of every status change after the STATUS_CHANGE broadcast goes out.
	 */
	private AudioCacheManager.StatusListener externalListener;

	/**
	 * Turns a map's delete result into a DELETED broadcast or an ERROR broadcast carrying the file
	 * path; it is attached to each map that becomes current.
	 */
	private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
		@Override
		public final void onFileDeleted(String key, String path, boolean success)
		{
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastFailure(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Declared after deleteListener, so this initializer sees it non-null; statusForwarder is
	 * declared later, so onCreate attaches that one.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteListener);

	// Caches registered by their file name
	private static Map<String, AudioCacheMap> cacheRegistry;

	/**
	 * Set in onCreate and used to repost the download notification with progress.
	 */
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Registers the map under fileName, replacing any earlier one, or removes the entry when cache
	 * is null; a null or empty name does nothing. The ConcurrentHashMap is created on first use.
	 */
	public static void putCache(String fileName, AudioCacheMap cache)
	{
		if (fileName != null && fileName.length() > 0) {
			if (cacheRegistry == null) {
				cacheRegistry = new ConcurrentHashMap<>();
			}
			if (cacheRegistry != null) {
				if (cache != null) {
					cacheRegistry.put(fileName, cache);
				} else {
					cacheRegistry.remove(fileName);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, when nothing was ever registered, or when the name
	 * has no entry.
	 */
	public static AudioCacheMap getCache(String fileName)
	{
		if (fileName != null && fileName.length() > 0) {
			if (cacheRegistry != null) {
				return cacheRegistry.get(fileName);
			}
		}
		return null;
	}

	/**
	 * Makes fileName the current cache. With no registered map, an empty one (with save true, the
	 * old map itself) is registered at once and a load is started; the later LOADED broadcast calls
	 * this again and finds the loaded map. With save true, entries of the old map are merged into
	 * the loaded one before swapping.
	 */
	private void setCurrent(String fileName, boolean save)
	{
		AudioCacheMap loadedCache = getCache(fileName);
		if (loadedCache == null) {
			// With save false, or no old map, a fresh empty map is used, so the old map's entries
			// are not carried into the new file.
			if (!save || cache == null) {
				this.cache = new AudioCacheMap(deleteListener);
			}
			cache.statusListener = statusForwarder;

			// The map is registered under the new name before the load starts; when LOADED
			// arrives, setCurrent runs again and takes the branch below.
			putCache(fileName, cache);
			loadFile(fileName);
		} else {
			// The loaded map was built outside this service, so both listeners are reattached;
			// without them its status changes would go unbroadcast and unstamped.
			loadedCache.deleteListener = deleteListener;
			loadedCache.statusListener = statusForwarder;
			// The identity check keeps a map from being merged into itself when the registry still
			// holds the current map.
			if (save && cache != null && loadedCache != cache) {
				loadedCache.mergeFrom(cache);
			}
			cache = loadedCache;
		}
		// currentFile changes even while the load runs, so the loader receiver's check against
		// currentFile accepts that load's LOADED result.
		this.currentFile = fileName;
	}

	private boolean hasChanged() {
		// A change newer than the last confirmed save; both start at zero, so a fresh service
		// reports no change until a status changes.
		return lastChangeTime > lastSaveTime;
	}

	private void saveIfChanged()
	{
		if (hasChanged()) {
			// Writes the current map under currentFile; startSave ignores an empty name.
			startSave(currentFile, cache);
		}
	}

	// Merges the cache loaded from another file into the current one, then deletes that file
	private boolean mergeCache(String fileName)
	{
		// Returns false for an empty name, for the current file itself, or when the loader
		// registered no map for it.
		if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFile)) {
			AudioCacheMap other = getCache(fileName);
			if (other != null) {
				// The other file's map becomes current, gaining the current map's entries, and is
				// registered under currentFile so the next save writes the combined data there.
				if (other != null) {
					other.deleteListener = deleteListener;
					other.statusListener = statusForwarder;
					if (other != cache && cache != null) {
						other.mergeFrom(cache);
					}
					cache = other;
					putCache(currentFile, cache);
				}

				// The merged file sits in the app's private files directory; it is deleted in the
				// background and the result is not used.
				File file = getFileStreamPath(fileName);
				final String path = file.getAbsolutePath();
				if (file.exists()) {
					new FileDeleteTask(
							new FileDeleteTask.ResultCallback() {
								@Override
								public final void onResult(boolean deleteResult) {
								}
							}
					).execute(path);
				}
				// Recording the file as not found makes prefetch skip it from now on.
				markNotFound(this, fileName);
				// The merged file's map is dropped from the registry so a later lookup by that
				// name finds nothing.
				if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
					cacheRegistry.remove(fileName);
				}

				return true;
			}
		}
		return false;
	}

	/**
	 * Stores true under "notfound_" plus the file name in the private "AudioCacheService"
	 * preferences; prefetch reads the same key. apply writes in the background.
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		// Built once and reused, so the text and progress set for one update stay on the builder
		// until the next call changes them. The channel id matches the channel made in onCreate,
		// and setOnlyAlertOnce keeps progress reposts from alerting again.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	final boolean isPending(String key)
	{
		// False for a null key or while no download is tracked.
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	private void removePending(String key)
	{
		if (pendingDownloads != null) {
			// Emptying the set resets the field to null, keeping null the only form of an empty
			// set.
			pendingDownloads.remove(key);
			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}

	private void trackPending(String key)
	{
		// A Set ignores duplicates, so tracking a key twice still needs only one removePending.
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	// Leaves the foreground state once no download is active any more
	private void finishActive()
	{
		// Clamping at zero keeps an extra call from driving the count negative; when 1 drops to 0,
		// unsaved changes are saved and the notification is removed with the foreground state.
		activeCount--;
		if (activeCount <= 0) {
			activeCount = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	final void loadFile(String fileName)
	{
		// A null or empty name, or the name already loading, starts nothing.
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
			Intent i = new Intent(this, AudioCacheLoader.class);
			i.putExtra("com.mivorio.dev663676.app661982.extra.FILENAME", fileName);
			loadingFile = fileName;
			startService(i);
			// Starting the queued name here keeps the saver receiver from starting it a second
			// time.
			if (fileName.equals(queuedFile))
				queuedFile = "";
		}
	}

	private void startSave(String fileName, AudioCacheMap cache)
	{
		// The map is registered under the name before the saver service starts, the registry being
		// how a map is found by file name. A save of the same name already running blocks a second
		// one.
		if (fileName != null && fileName.length() > 0 && cache != null) {
			if (!fileName.equals(savingFile)) {
				Intent i = new Intent(this, AudioCacheSaver.class);
				putCache(fileName, cache);
				i.putExtra("com.mivorio.dev663676.app661982.extra.FILENAME", fileName);
				savingFile = fileName;
				// Started as a foreground service, which on newer Android requires that service to
				// call startForeground soon after starting.
				ContextCompat.startForegroundService(this, i);
			}
		}
	}

	private void saveCache(String fileName)
	{
		startSave(fileName, cache);
	}

	/**
	 * Needs non-empty cacheFileName, key and path. The original extras are copied first, so the
	 * explicit values below override any of the same name.
	 */
	private void setDownloaded(String cacheFileName, String key, String path, Intent intent)
	{
		if (cacheFileName != null && !cacheFileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
			Intent sendIntent = new Intent("com.mivorio.dev663676.app661982.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
			// The downloader's extras, such as AUTOPLAY and its pending intent, travel along, so
			// the updater's SAVED result can still start playback.
			if (intent != null) {
				sendIntent.putExtras(intent.getExtras());
			}
			sendIntent.putExtra("com.mivorio.dev663676.app661982.extra.AUDIO_CACHE_FILENAME", cacheFileName);
			sendIntent.putExtra("com.mivorio.dev663676.app661982.extra.KEY", key);
			sendIntent.putExtra("com.mivorio.dev663676.app661982.extra.PATH", path);
			ContextCompat.startForegroundService(this, sendIntent);
		}
	}

	public final boolean queueDownload(String key)
	{
		// Plain download: keeps a valid cached file, no autoplay and no play intent.
		return download(key, false, false, null);
	}

	/**
	 * Returns true when the key is already pending, already cached with its file on disk, or a
	 * download was started; false for no map, an empty key or no network. Each path after the
	 * count goes up either calls finishActive or tracks the key, so every increment meets one
	 * later release.
	 */
	public final boolean download(String key, boolean forceRefresh, boolean autoPlay, PendingIntent playIntent)
	{
		// Returning before the count rises means a repeated request neither counts twice nor
		// restarts the download.
		if (isPending(key)) {
			return true;
		}

		Notification note = getNotificationBuilder()
				.setContentText("")
				.build();
		activeCount++;
		// The service goes foreground before any work; the same notification id is reused by the
		// progress updates.
		startForeground(R.id.audio_download_notification, note);

		if (cache != null && key != null && key.length() > 0) {
			// A cached entry counts only if its file still exists; a missing file or forceRefresh
			// falls through to a new download.
			if (!forceRefresh && cache.isCached(key)) {
				String existing = cache.getPath(key);
				File existingFile = new File(existing);
				if (existingFile.exists()) {
					// Setting READY goes through statusForwarder, which stamps a change and
					// broadcasts it before ALREADY_IN_CACHE is sent.
					cache.setStatus(key, CacheItem.Status.READY);

					Intent alreadyCachedIntent = new Intent();
					alreadyCachedIntent.setAction("com.mivorio.dev663676.app661982.AudioCache.broadcast.ALREADY_IN_CACHE");
					alreadyCachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					alreadyCachedIntent.putExtra("com.mivorio.dev663676.app661982.extra.FROM_URI", key);
					alreadyCachedIntent.putExtra("com.mivorio.dev663676.app661982.extra.TO_PATH", existing);
					broadcaster.sendBroadcast(alreadyCachedIntent);

					finishActive();
					return true;
				}
			}
			// Without a network the request ends below with finishActive and false.
			if (NetworkUtils.isAvailable()) {
				cache.setStatus(key, CacheItem.Status.QUEUED);

				File dirFile = new File(cache.getDirectory());
				dirFile.mkdirs();

				// The target path is stored in the map before the download starts, so getItemPath
				// already returns it while downloading.
				String path = cache.createPath(key);
				cache.setPath(key, path);

				Intent i = new Intent(this, FileDownloader.class);
				i.putExtra("com.mivorio.dev663676.app661982.extra.FROM_URI", key);
				i.putExtra("com.mivorio.dev663676.app661982.extra.TO_PATH", cache.getPath(key));
				i.putExtra("com.mivorio.dev663676.app661982.extra.ACCEPT_HEADER", "audio/*");
				i.putExtra("com.mivorio.dev663676.app661982.extra.AUTOPLAY", autoPlay);
				// The cache file name goes with the request, so the receiver can tell whether a
				// result still belongs to the current file after a switch.
				i.putExtra("com.mivorio.dev663676.app661982.extra.AUDIO_CACHE_FILENAME", currentFile);
				i.putExtra("com.mivorio.dev663676.app661982.extra.TIMESTAMP", System.currentTimeMillis());
				if (playIntent != null) {
					i.putExtra("com.mivorio.dev663676.app661982.extra.AUTOPLAY_INTENT", playIntent);
				}
				i.putExtra("com.mivorio.dev663676.app661982.extra.OVERWRITE", false);

				// An HTML response, such as a page served in place of audio, is listed as
				// unacceptable for this download.
				ArrayList<String> rejectTypes = new ArrayList<>();
				rejectTypes.add("text/html");
				i.putStringArrayListExtra("com.mivorio.dev663676.app661982.extra.UNACCEPTABLE_MIME_TYPES", rejectTypes);

				this.startService(i);
				// Tracked only after the downloader service was started, so the result broadcast
				// can release the count.
				trackPending(key);
				return true;
			}
		}
		finishActive();
		return false;
	}

	/**
	 * Returns true once the key is known as cached, before any file deletion finishes; the outcome
	 * arrives as a DELETED or ERROR broadcast. False for no map, an empty key, no network or an
	 * uncached key.
	 */
	public final boolean deleteItem(String key)
	{
		if (cache != null) {
			if (key != null && key.length() > 0) {
				if (NetworkUtils.isAvailable()) {
					if (cache.isCached(key)) {
						final String path = cache.getPath(key);
						if (path != null && path.length() > 0) {
							File file = new File(path);
							if (file.exists()) {
								new FileDeleteTask(
										new FileDeleteTask.ResultCallback() {
											@Override
											public final void onResult(boolean deleteResult) {
												// On success the item is marked uncached and READY,
												// which stamps a change so the next save records the
												// removal.
												if (deleteResult) {
													cache.setCached(key, false);
													cache.setStatus(key, CacheItem.Status.READY);

													broadcastDeleted(key, path);
												} else {
													broadcastFailure(key, getString(R.string.unable_to_delete_file, path));
												}
											}
										}
								).execute(path);
							} else {
								// The file is already gone, so the item is marked uncached at once
								// and no DELETED broadcast is sent.
								cache.setCached(key, false);
								cache.setStatus(key, CacheItem.Status.READY);
							}
						}

						return true;
					}
				}
			}
		}
		return false;
	}

	public final void cancelDownload(String key)
	{
		if (cache != null && key != null && key.length() > 0) {
			CacheItem.Status status = cache.getStatus(key);
			// Only queued or running downloads are cancelled; the downloader's CANCELLED broadcast
			// then sets the status and releases the foreground count.
			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
				Intent intent = new Intent("com.mivorio.dev663676.app661982.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev663676.app661982.extra.FROM_URI", key);
				intent.putExtra("com.mivorio.dev663676.app661982.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev663676.app661982.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(intent);
			}
		}
	}

	/**
	 * These accessors pass through to the current map; cache is null only after onDestroy, when
	 * they return empty values or do nothing.
	 */
	public final CacheItem getItem(String key)
	{
		if (cache != null) {
			return cache.getItem(key);
		}
		return CacheItem.empty();
	}

	public final String getItemPath(String key)
	{
		if (cache != null) {
			return cache.getPath(key);
		}
		return "";
	}

	public final boolean isKnown(String key)
	{
		if (cache != null) {
			return cache.contains(key);
		}
		return false;
	}

	public final boolean isStored(String key)
	{
		if (cache != null) {
			return cache.isCached(key);
		}
		return false;
	}

	public final void setItemFlag(String key, boolean flag)
	{
		if (cache != null) {
			cache.setCached(key, flag);
		}
	}

	public final void setItemState(String key, CacheItem.Status state)
	{
		if (cache != null) {
			cache.setStatus(key, state);
		}
	}

	public final void setProgress(String key, int progress)
	{
		if (cache != null) {
			cache.setProgress(key, progress);
		}
	}

	private final AudioCacheManager.StatusListener statusForwarder = new AudioCacheManager.StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.Status status)
		{
			// Stamping every change makes hasChanged true until the next confirmed save, so
			// saveIfChanged and ONLY_IF_CHANGED saves pick it up.
			lastChangeTime = System.currentTimeMillis();

			Intent statusIntent = new Intent();
			statusIntent.setAction("com.mivorio.dev663676.app661982.AudioCache.broadcast.STATUS_CHANGE");
			statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
			statusIntent.putExtra("com.mivorio.dev663676.app661982.extra.STATUS", status.name());
			statusIntent.putExtra("com.mivorio.dev663676.app661982.extra.FILE", key);
			broadcaster.sendBroadcast(statusIntent);

			if (externalListener != null) {
				externalListener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * fileName must not be null, since its length is read. The same name returns at once. With no
	 * current file, the name is adopted with save true, so items gathered before any file was
	 * chosen move into it. Otherwise the old map is registered and saved under its old name before
	 * switching.
	 */
	public final void switchFile(String fileName)
	{
		if (fileName.length() > 0) {
			if (cache != null) {
				if (fileName.equals(currentFile)) {
					return;
				}
				if (currentFile != null && currentFile.length() > 0) {
					putCache(currentFile, cache);
					saveCache(currentFile);
				} else {
					setCurrent(fileName, true);
					return;
				}
			}
			// Also reached when cache is null after onDestroy, starting over with a fresh map.
			setCurrent(fileName, false);
		}
	}

	/**
	 * Loads another cache file in merge mode, so its LOADED result goes through mergeCache and the
	 * file is deleted afterwards. Files recorded as not found and the current file are skipped.
	 */
	public final void prefetch(String fileName)
	{
		if (fileName.length() > 0) {
			boolean notFound = false;
			if (fileName.length() > 0) {
				SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (preferences != null) {
					notFound = preferences.getBoolean("notfound_" + fileName, false);
				}
			}
			if (!notFound && !fileName.equals(currentFile)) {
				Intent i = new Intent(this, AudioCacheLoader.class);
				i.putExtra("com.mivorio.dev663676.app661982.extra.FILENAME", fileName);
				i.putExtra("com.mivorio.dev663676.app661982.extra.MERGE_AND_DELETE", true);
				this.startService(i);
			}
		}
	}

	final void broadcastLoaded(String fileName)
	{
		Intent i = new Intent();
		i.setAction("com.mivorio.dev663676.app661982.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev663676.app661982.extra.FILENAME", fileName);
		broadcaster.sendBroadcast(i);
	}

	/**
	 * The first argument goes in the FILE extra; the callers shown pass an item key there.
	 */
	final void broadcastFailure(String fileName, String text)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev663676.app661982.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev663676.app661982.extra.ERROR_MESSAGE", text);
		errorIntent.putExtra("com.mivorio.dev663676.app661982.extra.FILE", fileName);
		broadcaster.sendBroadcast(errorIntent);
	}

	/**
	 * An ERROR broadcast with an empty FILE and no message, used when no key or text is at hand.
	 */
	final void broadcastError()
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev663676.app661982.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev663676.app661982.extra.FILE", "");
		broadcaster.sendBroadcast(errorIntent);
	}

	final void broadcastCancelled(String fileName)
	{
		Intent i = new Intent();
		i.setAction("com.mivorio.dev663676.app661982.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev663676.app661982.extra.FILENAME", fileName);
		broadcaster.sendBroadcast(i);
	}

	final void broadcastDeleted(String cacheKey, String filePath)
	{
		Intent i = new Intent();
		i.setAction("com.mivorio.dev663676.app661982.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev663676.app661982.extra.FROM_URI", cacheKey);
		i.putExtra("com.mivorio.dev663676.app661982.extra.TO_PATH", filePath);
		broadcaster.sendBroadcast(i);
	}

	final void broadcastDownloaded(String cacheKey, String filePath)
	{
		Intent i = new Intent();
		i.setAction("com.mivorio.dev663676.app661982.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev663676.app661982.extra.FROM_URI", cacheKey);
		i.putExtra("com.mivorio.dev663676.app661982.extra.TO_PATH", filePath);
		broadcaster.sendBroadcast(i);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// The broadcaster is set first, since every receiver registration below needs it.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
		NetworkUtils.init(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O; the "audio_cache" id must match the one
		// the builder uses. Low importance, no badge, lights or vibration, hidden on the lock
		// screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// A field-initialised map normally exists here; a null one or the shared EMPTY map is
		// replaced by a fresh one.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(deleteListener);
		}
		// statusForwarder is attached here because the field initializer of cache ran before
		// statusForwarder existed.
		cache.statusListener = statusForwarder;

		// Each receiver is registered once; the null checks skip registrations made earlier.
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev663676.app661982.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mivorio.dev663676.app661982.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.mivorio.dev663676.app661982.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.mivorio.dev663676.app661982.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev663676.app661982.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				this.broadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.mivorio.dev663676.app661982.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.mivorio.dev663676.app661982.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.mivorio.dev663676.app661982.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				this.broadcaster.registerReceiver(saverReceiver, saverFilter);
				// A fresh registration clears any stale name, so no old save blocks a new one.
				savingFile = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev663676.app661982.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.mivorio.dev663676.app661982.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.mivorio.dev663676.app661982.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.mivorio.dev663676.app661982.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				this.broadcaster.registerReceiver(loaderReceiver, loaderFilter);
				// The same reset for loads, so loadFile will start a load of any name.
				loadingFile = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev663676.app661982.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.mivorio.dev663676.app661982.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.mivorio.dev663676.app661982.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				this.broadcaster.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		// START and SET_ITEM only start the service; the other actions read their extras and call
		// the matching public method.
		if (action.equals("com.mivorio.dev663676.app661982.AudioCache.action.START")) {
		} else if (action.equals("com.mivorio.dev663676.app661982.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.FILENAME");
			// A missing or empty name falls back to the current file; if there is none, startSave
			// ignores the empty name.
			if (fileName == null || fileName.length() == 0) {
				if (currentFile != null && currentFile.length() > 0) {
					fileName = currentFile;
				}
			}

			boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev663676.app661982.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
			// confirmed save.
			if (!onlyIfChanged || hasChanged()) {
				saveCache(fileName);
			}
		} else if (action.equals("com.mivorio.dev663676.app661982.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				if (currentFile != null && currentFile.length() > 0) {
					fileName = currentFile;
				}
			}

			loadFile(fileName);
		} else if (action.equals("com.mivorio.dev663676.app661982.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.mivorio.dev663676.app661982.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev663676.app661982.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev663676.app661982.extra.AUTOPLAY", false);
			PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev663676.app661982.extra.AUTOPLAY_INTENT");
			download(key, overwrite, autoPlay, playIntent);
		} else if (action.equals("com.mivorio.dev663676.app661982.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.FROM_URI");
			deleteItem(key);
		}
		// START_NOT_STICKY: the system does not recreate the service after killing it unless new
		// start intents are pending.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first, so the save started below runs without this service
		// hearing its result.
		if (downloaderReceiver != null) {
			this.broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			this.broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			this.broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			this.broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		// The map may stay in the static registry, so its listeners are detached to stop it
		// calling back into this destroyed service.
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent i)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent i)
	{
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

	/**
	 * Handles the downloader's broadcasts. A result for another cache file still updates the
	 * current map when its key is there, and a finished download for another file is also passed
	 * to the updater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Whether the broadcast belongs to the cache file currently in use
			String cacheFileName = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = cacheFileName != null && cacheFileName.equals(currentFile);

			if ("com.mivorio.dev663676.app661982.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					// Marking the key pending here lets its final result release the foreground
					// count even if a later switch leaves the key out of the current map.
					if (isCurrent || cache.contains(key)) {
						String path = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.TO_PATH");
						cache.setStatus(key, CacheItem.Status.DOWNLOADING);
						trackPending(key);

						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.mivorio.dev663676.app661982.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.mivorio.dev663676.app661982.extra.FROM_URI", key);
						downloadingIntent.putExtra("com.mivorio.dev663676.app661982.extra.TO_PATH", path);
						broadcaster.sendBroadcast(downloadingIntent);
					}
				}
			}

			if ("com.mivorio.dev663676.app661982.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrent || cache.contains(key)) {
						String path = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.TO_PATH");
						cache.setCached(key, true);
						cache.setStatus(key, CacheItem.Status.DOWNLOADED);

						boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev663676.app661982.extra.AUTOPLAY", false);
						if (autoPlay) {
							PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev663676.app661982.extra.AUTOPLAY_INTENT");
							if (playIntent != null) {
								try {
									playIntent.send();
								} catch (PendingIntent.CanceledException ignored) {
								}
							}
						}

						// Decided before removePending, because removing the key would make
						// isPending false.
						boolean finishCount = isCurrent || isPending(key);
						removePending(key);

						broadcastDownloaded(key, path);

						if (finishCount) {
							finishActive();
						}
					}
					// A download for another cache file is recorded in that file through the
					// updater, whose SAVED result is handled by AudioCacheUpdaterReceiver.
					if (!isCurrent) {
						String path = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.TO_PATH");
						setDownloaded(cacheFileName, key, path, intent);
					}
				}
			}

			if ("com.mivorio.dev663676.app661982.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrent || cache.contains(key)) {
						// Byte counts are passed as ints; missing extras give 0 and 0, which shows
						// no progress bar.
						long progress = intent.getLongExtra("com.mivorio.dev663676.app661982.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivorio.dev663676.app661982.extra.TOTAL_BYTES", 0);

						String path = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.TO_PATH");
						String fileName = "";
						if (path != null) {
							fileName = baseName(path);
						}

						Notification note = getNotificationBuilder().setContentText(fileName)
								.setProgress((int) total, (int) progress, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, note);

					}
				}
			}

			if ("com.mivorio.dev663676.app661982.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrent || cache.contains(key)) {
						cache.setStatus(key, CacheItem.Status.CANCELLED);
					}
					// The foreground count is released only for downloads of the current file or
					// still pending ones, also when a switch left the key out of the current map.
					if (isCurrent || isPending(key)) {
						removePending(key);
						finishActive();
					}
				}
			}

			if ("com.mivorio.dev663676.app661982.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					// With a message, an ERROR broadcast carries it with the key; without one,
					// broadcastError sends an empty FILE.
					if (isCurrent || cache.contains(key)) {
						cache.setStatus(key, CacheItem.Status.ERROR);

						String error = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.ERROR_MESSAGE");
						if (error != null && error.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.mivorio.dev663676.app661982.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.mivorio.dev663676.app661982.extra.FILE", key);
							errorIntent.putExtra("com.mivorio.dev663676.app661982.extra.ERROR_MESSAGE", error);
							broadcaster.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}
					}
					if (isCurrent || isPending(key)) {
						removePending(key);
						finishActive();
					}
				}
			}
		}
	}

	/**
	 * Handles results of setDownloaded. Each releases the foreground count only for keys still
	 * pending, so a download already counted off by the downloader receiver is not released twice.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev663676.app661982.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.PATH");
					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev663676.app661982.extra.AUTOPLAY", false);
					if (autoPlay) {
						PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev663676.app661982.extra.AUTOPLAY_INTENT");
						if (playIntent != null) {
							try {
								playIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}

					// Removing before broadcasting means listeners reacting to DOWNLOADED already
					// see the key as no longer pending.
					if (isPending(key)) {
						removePending(key);
						broadcastDownloaded(key, path);
						finishActive();
					} else {
						broadcastDownloaded(key, path);
					}
				}
			}

			if ("com.mivorio.dev663676.app661982.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						removePending(key);
						finishActive();
					}
				}
			}

			if ("com.mivorio.dev663676.app661982.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						removePending(key);
						finishActive();
					}
				}
			}
		}
	}

	/**
	 * Handles loader results. Merge results go to mergeCache or mark the file not found; plain
	 * results count only for the current file or the load in flight.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev663676.app661982.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					boolean merge = intent.getBooleanExtra("com.mivorio.dev663676.app661982.extra.MERGE_AND_DELETE", false);
					if (merge) {
						if (mergeCache(fileName)) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else {
						// A plain load is applied only if its name is still currentFile, so a load
						// for a file switched away from is dropped.
						if (fileName.equals(currentFile)) {
							// With save true, setCurrent finds the loaded map in the registry and
							// merges in entries gathered while the load ran.
							setCurrent(fileName, true);

							if (fileName.equals(queuedFile)) queuedFile = "";

							// The merged state counts as changed, so the next saveIfChanged writes
							// it back.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFile = "";
						}
					}
				}
			} else if ("com.mivorio.dev663676.app661982.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFile)) {
					broadcastCancelled(fileName);
					loadingFile = "";
				}
			} else if ("com.mivorio.dev663676.app661982.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.mivorio.dev663676.app661982.extra.MERGE_AND_DELETE", false);
				// A prefetched file that does not exist is recorded, so prefetch does not ask for
				// it again.
				if (merge) {
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			} else if ("com.mivorio.dev663676.app661982.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.mivorio.dev663676.app661982.extra.MERGE_AND_DELETE", false);
				if (merge) {
				} else {
					if (fileName != null && fileName.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles saver results for the save in flight. After any of them the queued file, if any, is
	 * loaded.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev663676.app661982.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					// Only a confirmed save moves lastSaveTime, so after a cancelled or failed
					// save the data still counts as changed.
					lastSaveTime = System.currentTimeMillis();

					Intent savedIntent = new Intent();
					savedIntent.setAction("com.mivorio.dev663676.app661982.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.mivorio.dev663676.app661982.extra.FILENAME", fileName);
					broadcaster.sendBroadcast(savedIntent);
					savingFile = "";

					if (queuedFile != null && queuedFile.length() > 0) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.mivorio.dev663676.app661982.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastCancelled(fileName);
					savingFile = "";

					if (queuedFile != null && queuedFile.length() > 0) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.mivorio.dev663676.app661982.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastError();
					savingFile = "";

					if (queuedFile != null && queuedFile.length() > 0) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}

	/**
	 * Returns the text after the last '/', or after the last '\' when there is no '/':
	 * "/data/a/b.mp3" gives "b.mp3". Without either separator the whole string is returned, and
	 * null gives "".
	 */
	private static String baseName(String s)
	{
		String result = "";
		if (s != null) {
			result = s;
			int pos = s.lastIndexOf('/');
			if (pos < 0) {
				pos = s.lastIndexOf('\\');
			}
			if (pos >= 0) {
				result = s.substring(pos + 1);
			}
		}
		return result;
	}


}
