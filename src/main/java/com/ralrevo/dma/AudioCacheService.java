/*
 * Keeps a map of cached audio files for the selected cache filename and runs the worker services
 * that download, load, save and update those maps. Intents reach onStartCommand, each command
 * starts a worker service (FileDownloader, AudioCacheLoader, AudioCacheSaver or
 * AudioCacheUpdater), and each worker answers with local broadcasts. Four inner receivers,
 * registered in onCreate and unregistered in onDestroy, turn those answers into the service's own
 * AudioCache broadcasts. Maps are shared across service instances through the static caches table
 * keyed by filename. loadingFile and savingFile stop a duplicate loader or saver, and
 * activeDownloads decides when the foreground download notification goes away and unsaved changes
 * are written.
 */
package com.ralrevo.dma;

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

public class AudioCacheService extends Service implements BindingTask {

    /**
     * Static, so every instance of the service sees the same maps, keyed by cache filename. It
     * stays null until the first putCache call, so getCache must check for null. As a
     * ConcurrentHashMap it cannot hold null values, which is why putCache removes the entry when
     * given a null map.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Passed as the capacity to every AudioCacheMap this service creates, both in the field
     * initializer and in onCreate and selectCache.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Filename of the selected cache, or "" when none is selected. SAVE_CACHE and LOAD_CACHE fall
     * back to it when no filename comes with the intent. It is stamped on every download request
     * so that FileDownloaderReceiver can tell whether a broadcast belongs to the map now in use.
     */
    String currentFile = "";

    /**
     * When non-null, it is told of every status change after the STATUS_CHANGE broadcast has gone
     * out.
     */
    private BindingTask.StatusListener listener;

    /**
     * Filename of the load now running, or "" when none is running. startLoading refuses a name
     * equal to this one. For that reason the loader receiver resets it on LOADED, CANCELLED and
     * the plain error paths; while it still holds a name, that file cannot be loaded again.
     */
    private String loadingFile;

    /**
     * Filename of the save now running, or "" when none is running. startSaving skips a name equal
     * to it, and every outcome handled by AudioCacheSaverReceiver resets it.
     */
    private String savingFile;

    /**
     * Name of a load waiting for the running save to finish. A non-empty value is started by the
     * saver receiver after SAVED, CANCELLED or ERROR, and it is cleared when startLoading takes
     * it.
     */
    private String queuedLoad = "";

    LocalBroadcastManager localBroadcast;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Source URIs whose download is in flight. The set is created lazily and put back to null
     * whenever it becomes empty, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Number of startDownloadForeground calls not yet matched by a finished, cancelled, failed or
     * short-circuited download. It is clamped at zero each time it is lowered, and reaching zero
     * saves unsaved changes and removes the foreground notification.
     */
    private int activeDownloads;

    /**
     * Time the last SAVED broadcast for the save in progress arrived. It is compared with
     * lastChangedTime in hasUnsavedChanges.
     */
    private long lastSavedTime;

    /**
     * Stamped by statusListener on every status change, and by the loader receiver after a merge
     * or a load, so that a save becomes due.
     */
    private long lastChangedTime;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Attached to every map this service creates or adopts. It turns a file deletion reported by
     * the map into a DELETED broadcast on success, or an ERROR broadcast with a message on
     * failure.
     */
    private AudioCacheMap.DeleteListener evictionListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in textual order, so evictionListener is already set here, but
     * statusListener (declared further down) is still null. For that reason onCreate attaches
     * statusListener to this map.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), evictionListener);

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh binder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        this.notificationManager = ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE));

        // Notification channels exist only from API 26. On older versions the "audio_cache"
        // channel id given to the builder has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one used in getNotificationBuilder, or notifications
            // on API 26+ have no channel to post to.
            NotificationChannel notificationChannel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW // Low importance for the "download status"
            );
            // The secret visibility hides the download status from the lock screen. Badges, lights
            // and vibration are off so progress updates stay quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the EMPTY sentinel with a fresh one, so later calls always act
        // on a real map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCapacity(), evictionListener);
        }
        // This is where the map first gets statusListener, because that field was still null when
        // the initializer above built the map.
        cache.statusListener = this.statusListener;

        // Each receiver is built and registered only when its field is null. onDestroy nulls the
        // fields after unregistering, so they pair up one to one.
        if (downloaderReceiver == null) {
            // These actions come from FileDownloader and carry the AUDIO_CACHE_FILENAME stamp set
            // in downloadFile.
            IntentFilter filter = new IntentFilter("com.ralrevo.dma.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ralrevo.dma.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ralrevo.dma.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ralrevo.dma.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ralrevo.dma.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcast.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralrevo.dma.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ralrevo.dma.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ralrevo.dma.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcast.registerReceiver(this.saverReceiver, filter);
                // Starts with no save in progress, so the first startSaving for any name goes
                // ahead.
                this.savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralrevo.dma.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ralrevo.dma.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ralrevo.dma.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ralrevo.dma.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcast.registerReceiver(this.loaderReceiver, filter);
                // Starts with no load in progress, so the first startLoading for any name goes
                // ahead.
                this.loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralrevo.dma.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ralrevo.dma.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ralrevo.dma.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcast.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before anything else, so no worker broadcast reaches the
        // service while its state is torn down.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Runs while cache is still set, because startSaving ignores a null map. Moving this below
        // the line that clears cache would silently skip the final save.
        this.saveIfChanged();

        // The map lives on in the static caches table, so its listeners are detached here;
        // otherwise it would keep calling back into a destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // The action must be non-null. With START_NOT_STICKY the system does not restart the
        // service with a null intent after killing it.
        final String action = intent.getAction();

        if (action.equals("com.ralrevo.dma.AudioCache.action.START")) {
            // nothing
        }
        else if (action.equals("com.ralrevo.dma.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentFile. When both are empty, filename
            // stays null or "", and startSaving ignores it.
            String filename = intent.getStringExtra("com.ralrevo.dma.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (this.currentFile != null && this.currentFile.length() > 0) {
                    filename = this.currentFile;
                }
            }
            // With ONLY_IF_CHANGED true, the save happens only when lastChangedTime is later than
            // lastSavedTime; without the extra it always happens.
            boolean onlyIfChanged = intent.getBooleanExtra("com.ralrevo.dma.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || this.hasUnsavedChanges()) {
                this.saveCache(filename);
            }
        }
        else if (action.equals("com.ralrevo.dma.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as SAVE_CACHE. startLoading then ignores an empty name, as well as the
            // name already loading.
            String filename = intent.getStringExtra("com.ralrevo.dma.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (this.currentFile != null && this.currentFile.length() > 0) {
                    filename = this.currentFile;
                }
            }
            this.startLoading(filename);
        }
        else if (action.equals("com.ralrevo.dma.AudioCache.action.SET_ITEM")) {
            // nothing
        }
        else if (action.equals("com.ralrevo.dma.AudioCache.action.DOWNLOAD")) {
            // A null FROM_URI is accepted here; downloadFile returns false for it after showing
            // and then removing the notification.
            final String fromUri = intent.getStringExtra("com.ralrevo.dma.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.ralrevo.dma.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.ralrevo.dma.extra.AUTOPLAY", false);
            // Fired once the download finishes, but only when AUTOPLAY is true.
            PendingIntent pendingIntent = intent.getParcelableExtra("com.ralrevo.dma.extra.AUTOPLAY_INTENT");
            this.downloadFile(fromUri, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals("com.ralrevo.dma.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.ralrevo.dma.extra.FROM_URI");
            // The boolean result is dropped. The outcome of the deletion reaches clients as a
            // DELETED or ERROR broadcast.
            this.deleteFile(fromUri);
        }
        // The service is not restarted after being killed; callers resend commands instead.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when a client binds
        // again.
        return true;
    }

    /**
     * Returns true when the file is already cached, already pending, or a download was started.
     * Returns false when offline, when the cache is gone, or when fromUri is empty. The foreground
     * notification is shown before any of these checks, and taken down again when no download
     * starts.
     */
    public final boolean downloadFile(final String fromUri, final boolean allowOverwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        // Returns before startDownloadForeground, so a URI already pending holds exactly one count
        // in activeDownloads, however often it is requested.
        if (isDownloadPending(fromUri)) {
            return true;
        }
        // The notification goes up before any check. Each return below either lowers the count
        // again through stopDownloadForeground, or leaves it for a receiver to lower when the
        // download ends.
        this.startDownloadForeground(this.getNotificationBuilder()
                .setContentText("")
                .build()
        );
        if (this.cache != null && fromUri != null && fromUri.length() > 0) {

            if (!allowOverwrite) {
                // Without overwrite, a known entry whose file is still on disk ends the request.
                // Its status becomes READY, ALREADY_IN_CACHE is broadcast, and the count goes back
                // down. If the entry exists but its file is gone, the code falls through and
                // downloads it again.
                if (this.cache.hasFile(fromUri)) {
                    String filePath = this.cache.getFilePath(fromUri);
                    File file = new File(filePath);
                    if (file.exists()) {
                        this.cache.setStatus(fromUri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(fromUri, filePath);
                        this.stopDownloadForeground();
                        return true;
                    }
                }
            }

            // When offline, nothing is queued, and the request ends at the stopDownloadForeground
            // call below with false.
            if (ConnectivityChecker.isOnline()) {
                this.cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                String cacheDirectory = this.cache.getDirectory();
                File baseDirectory = new File(cacheDirectory);
                // The result of mkdirs is ignored. It also returns false when the directory
                // already exists.
                baseDirectory.mkdirs();
                // The target path is recorded in the map before the downloader starts, so
                // getFilePath below and later lookups see where the file will land.
                String filePath = this.cache.createPath(fromUri);
                this.cache.setPath(fromUri, filePath);

                Intent downloader = new Intent(AudioCacheService.this, FileDownloader.class);
                downloader.putExtra("com.ralrevo.dma.extra.FROM_URI", fromUri);
                downloader.putExtra("com.ralrevo.dma.extra.TO_PATH", this.cache.getFilePath(fromUri));
                downloader.putExtra("com.ralrevo.dma.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("com.ralrevo.dma.extra.AUTOPLAY", autoplay);
                // Stamps the cache that was current when the request was made. If the user
                // switches caches before the download ends, FileDownloaderReceiver sees a mismatch
                // and routes the result through AudioCacheUpdater instead.
                downloader.putExtra("com.ralrevo.dma.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                downloader.putExtra("com.ralrevo.dma.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloader.putExtra("com.ralrevo.dma.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloader.putExtra("com.ralrevo.dma.extra.OVERWRITE", false);
                // A response typed text/html is listed as unacceptable, so a page returned in
                // place of audio is not stored as a cache file.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloader.putStringArrayListExtra("com.ralrevo.dma.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                AudioCacheService.this.startService(downloader);
                // Marked pending only after the downloader has been started, so a second request
                // for the same URI returns true at the top without counting again.
                this.addPendingDownload(fromUri);
                return true;
            }
        }
        this.stopDownloadForeground();
        return false;
    }

    /**
     * Shorthand for downloadFile with no overwrite, no autoplay and no autoplay intent.
     */
    public boolean startDownload(final String fromUri) {
        return this.downloadFile(fromUri, false, false, null);
    }

    public boolean deleteFile(final String key) {
        if (this.cache == null) {
            return false;
        }
        // The delete finishes later, perhaps after onDestroy has cleared the field.
        final AudioCacheMap cache = this.cache;
        if (key == null || key.length() == 0) {
            return false;
        }
        // Needs connectivity even though it only removes a local file. When offline, nothing
        // changes and the result is false.
        if (!ConnectivityChecker.isOnline()) {
            return false;
        }
        final String path;
        // Only keys whose entry has a file can be deleted; any other key returns false.
        if (this.cache.hasFile(key)) {
            path = this.cache.getFilePath(key);
        }
        else {
            return false;
        }
        // An entry with a null or empty path passes through untouched and still returns true.
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                // Delete the file asynchronously
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public void onResult(boolean wasSuccessful) {
                        if (!wasSuccessful) {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                        else {
                            // After a successful delete the entry is kept, marked not saved and
                            // READY, so that it can be downloaded again.
                            cache.setSaved(key, false);
                            cache.setStatus(key, CacheItem.CacheState.READY);
                            broadcastDeleted(key, path);
                        }
                    }
                });
                deleteTask.execute(path);
            }
            else {
                // The file is gone, and we already know the key exists
                cache.setSaved(key, false);
                cache.setStatus(key, CacheItem.CacheState.READY);
            }
        }
        // True means the request was accepted, not that the file is gone. A failure arrives later
        // as an ERROR broadcast.
        return true;
    }

    /**
     * This setter and the ones below forward to the current map and do nothing once onDestroy has
     * cleared cache. Status changes come back through statusListener and stamp lastChangedTime.
     */
    public void setItemPosition(String key, int position) {
        if (this.cache != null) {
            this.cache.setPosition(key, position);
        }
    }

    public void setItemPositionAndStatus(String key, int position, CacheItem.CacheState status) {
        if (this.cache != null) {
            this.cache.setPositionAndStatus(key, position, status);
        }
    }

    public void setItemStatus(String key, CacheItem.CacheState status) {
        if (this.cache != null) {
            this.cache.setStatus(key, status);
        }
    }

    public void setItemSaved(String key, boolean saved) {
        if (this.cache != null) {
            this.cache.setSaved(key, saved);
        }
    }

    public CacheItem getItem(final String key) {
        // CacheItem.empty() is returned when the service no longer has a map, so callers never
        // receive null from this method itself.
        CacheItem output = CacheItem.empty();
        if (this.cache != null) {
            output = this.cache.getItem(key);
        }
        return output;
    }

    public boolean containsItem(String key) {
        boolean itemExists = false;
        if (this.cache != null) {
            itemExists = this.cache.contains(key);
        }
        return itemExists;
    }

    public boolean hasFile(String key) {
        boolean fileExists = false;
        if (this.cache != null) {
            fileExists = this.cache.hasFile(key);
        }
        return fileExists;
    }

    public String getFilePath(final String key) {
        // "" is returned when there is no map, the same empty value getItemPath and
        // getCacheDirectory use.
        String output = "";
        if (this.cache != null) {
            output = this.cache.getFilePath(key);
        }
        return output;
    }

    public String getItemPath(String key) {
        String output = "";
        if (this.cache != null) {
            output = this.cache.getItemPath(key);
        }
        return output;
    }

    // Directory of the current cache
    public String getCacheDirectory() {
        String output = "";
        if (this.cache != null) {
            output = this.cache.getDirectory();
        }
        return output;
    }

    /**
     * Attached to every map the service uses. Each change stamps lastChangedTime, which makes
     * hasUnsavedChanges true, and broadcasts STATUS_CHANGE with the enum constant's name and the
     * key before telling listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState newStatus) {
            lastChangedTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.ralrevo.dma.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.ralrevo.dma.extra.STATUS", newStatus.name());
            broadcast.putExtra("com.ralrevo.dma.extra.FILE", key);
            localBroadcast.sendBroadcast(broadcast);
            if (listener != null) {
                listener.onStatusChanged(key, newStatus);
            }
        }
    };

    // ================= private/internal methods ======================
    private void selectCacheOnLoad(String filename) {
        // Called when a load finishes, with merging on, so entries added to the map in use during
        // the load are carried into the loaded one.
        selectCache(filename, true);
    }
    
    /**
     * Switches to the map registered under filename. If none exists, an empty map is created, made
     * current, registered and loaded in the background, so changes made during the load land in
     * that map. When the LOADED broadcast for the same name arrives, selectCacheOnLoad looks the
     * name up again; if the map registered there is by then a different object, the current map is
     * merged into it.
     */
    void selectCache(String filename, boolean mergeCurrent) {
        AudioCacheMap newCache = AudioCacheService.getCache(filename);
        if (newCache == null) {
            // None existed
            newCache = new AudioCacheMap(getDefaultCapacity(), evictionListener);
            this.cache = newCache;
            newCache.statusListener = this.statusListener;
            AudioCacheService.putCache(filename, newCache);

            // Start a loader for this map
            this.startLoading(filename);
        }
        else {
            // It existed already
            newCache.deleteListener = evictionListener;
            newCache.statusListener = this.statusListener;
            // Merging happens only when the two maps are different objects, so reselecting the
            // current map never merges it into itself.
            if (mergeCurrent && this.cache != null && newCache != this.cache) {
                newCache.mergeFrom(this.cache);
            }
            // Use the cache
            this.cache = newCache;
        }
        // Set in both branches, after the switch, so currentFile always names the map held in
        // cache.
        this.currentFile = filename;
    }

    void startLoading(String filename) {
        // Empty names and the name already loading are ignored. For example, two LOAD_CACHE
        // commands for "a" start one loader until a LOADED, CANCELLED or error broadcast resets
        // loadingFile.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent loader = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loader.putExtra("com.ralrevo.dma.extra.FILENAME", filename);
            // Recorded before the service starts, so a repeated request arriving right after is
            // refused.
            loadingFile = filename;
            AudioCacheService.this.startService(loader);
            // A queued load is satisfied by this start, so it is cleared and not started a second
            // time after the next save.
            if (filename.equals(this.queuedLoad)) {
                this.queuedLoad = "";
            }
        }
    }

    public static void putCache(String filename, AudioCacheMap cache) {
        // A null or empty filename is ignored. A null map removes the entry for that name.
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                }
                else {
                    caches.remove(filename);
                }
            }
        }
    }

    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap output = null;
        // Returns null before the first putCache, for an empty or null name, and for an unknown
        // name.
        if (filename != null && filename.length() > 0 && caches != null) {
            output = caches.get(filename);
        }
        return output;
    }

    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // The flag lives under the key "notfound_" plus the filename in the private
            // preferences file "AudioCacheService". apply writes it to disk asynchronously.
            String key = "notfound_".concat(filename);
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    static boolean isMarkedNotFound(Context context, String filename) {
        boolean output = false;
        // filename must not be null, because concat runs before the length check. An empty name
        // always reads as not marked.
        String key = "notfound_".concat(filename);
        if (filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                output = preferences.getBoolean(key, false);
            }
        }
        return output;
    }

    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ralrevo.dma.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ralrevo.dma.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ralrevo.dma.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ralrevo.dma.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(broadcast);
    }

    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ralrevo.dma.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries an empty FILE and no ERROR_MESSAGE, unlike broadcastErrorMessage.
        broadcast.putExtra("com.ralrevo.dma.extra.FILE", "");
        localBroadcast.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ralrevo.dma.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ralrevo.dma.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.ralrevo.dma.extra.FILE", fromUri);
        localBroadcast.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ralrevo.dma.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ralrevo.dma.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.ralrevo.dma.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ralrevo.dma.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ralrevo.dma.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.ralrevo.dma.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(broadcast);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // DOWNLOAD requested but file exists in the cache
        Intent broadcast = new Intent();
        broadcast.setAction("com.ralrevo.dma.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ralrevo.dma.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.ralrevo.dma.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(broadcast);
    }

    private void startSaving(final String filename, final AudioCacheMap cache) {
        // Empty names and a null map are ignored, as is a save for the name already being saved,
        // until the saver receiver resets savingFile.
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFile)) {
                Intent saver = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                // Registers the map under the target name first, so getCache finds it under that
                // name while it is being written.
                AudioCacheService.putCache(filename, cache);
                saver.putExtra("com.ralrevo.dma.extra.FILENAME", filename);
                savingFile = filename;
                // Started as a foreground service. From API 26 the started service must call
                // startForeground soon after it starts.
                ContextCompat.startForegroundService(this, saver);
            }
        }
    }

    /**
     * Detaches the listeners of this service from the named map, as onDestroy does for the
     * current one, so a map switched away from calls back no more.
     */
    void closeCache(String filename) {
        AudioCacheMap closed = AudioCacheService.getCache(filename);
        if (closed != null) {
            closed.statusListener = null;
            closed.deleteListener = null;
        }
    }

    final void saveCache(String filename) {
        // Writes the current map under the given name, which may differ from currentFile.
        this.startSaving(filename, this.cache );
    }

    private void saveIfChanged() {
        // Saves only when a change is newer than the last confirmed save, into currentFile; an
        // empty currentFile makes startSaving do nothing.
        if (this.hasUnsavedChanges()) {
            this.saveCache(this.currentFile);
        }
    }

    private boolean hasUnsavedChanges() {
        // lastSavedTime is stamped when SAVED arrives, not when the save starts. For example, a
        // change at 1000 makes this true; a SAVED at 1200 makes it false; and a change at 1100,
        // made while that save was running, also reads as saved.
        return this.lastChangedTime > this.lastSavedTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused for both the foreground notification and progress updates, so each
        // caller sets the content text it needs.
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    private void startDownloadForeground(Notification notification) {
        // Raised before startForeground, so the count matches the number of requests shown. The
        // same notification id is used for progress updates, which replace this notification.
        ++activeDownloads;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /** Lowers what startDownloadForeground raised, for a request that started no download. */
    private void stopDownloadForeground() {
        // Lowered and clamped. For example, 1 becomes 0, which saves pending changes and removes
        // the notification, while 2 becomes 1 and leaves it up.
        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            this.stopForeground(true);
        }
    }

    private void addPendingDownload(final String fromUri) {
        if (pendingDownloads == null) {
            // Being a set, a URI added twice is stored once, whether it comes from downloadFile or
            // from a DOWNLOADING broadcast.
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    final boolean isDownloadPending(final String fromUri) {
        // A null URI or a null set reads as not pending.
        if (pendingDownloads != null && fromUri != null) {
            return pendingDownloads.contains(fromUri);
        }
        return false;
    }

    /**
     * Handles the outcome of AudioCacheLoader runs. LOADED without MERGE_AND_DELETE adopts the
     * loaded map, but only if its name is still current. LOADED with MERGE_AND_DELETE folds
     * another file's map into the current one and then removes that file. CANCELLED and the plain
     * error paths act only on the load in progress.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ralrevo.dma.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ralrevo.dma.extra.FILENAME");
                // MERGE_AND_DELETE marks a load whose contents are to be folded into the current
                // cache, after which the source file is dropped.
                boolean mergeAndDelete = intent.getBooleanExtra("com.ralrevo.dma.extra.MERGE_AND_DELETE", false);
                if (filename != null && filename.length() > 0) {
                    if (mergeAndDelete) {
                        // Applies only to a file other than the current one, and only when its map
                        // is in the static table.
                        if (filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFile)) {
                            final AudioCacheMap loadedCache = AudioCacheService.getCache(filename);
                            if (loadedCache != null) {
                                loadedCache.deleteListener = evictionListener;
                                loadedCache.statusListener = statusListener;
                                // The current map is merged into the loaded one, which then
                                // becomes current and is registered under currentFile. So
                                // currentFile afterwards names the merged map, and the loaded name
                                // no longer has an entry.
                                if (loadedCache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                    loadedCache.mergeFrom(AudioCacheService.this.cache);
                                }
                                AudioCacheService.this.cache = loadedCache;
                                AudioCacheService.putCache(currentFile, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the cache file is looked for.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The result of the delete is not acted on.
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean wasSuccessful) {
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // Flags the source file as not found and drops its map from the
                                // static table, so getCache no longer returns it.
                                markNotFound(AudioCacheService.this, filename);
                                if (AudioCacheService.caches != null) {
                                    AudioCacheService.caches.remove(filename);
                                }
                                // Stamped so the next saveIfChanged writes the merged contents
                                // under currentFile.
                                AudioCacheService.this.lastChangedTime = System.currentTimeMillis();
                                AudioCacheService.this.broadcastLoaded(filename);
                            }
                        }
                    }
                    else {
                        // A plain load is adopted only if its name is still current; a load for a
                        // cache already switched away from is dropped.
                        if (filename.equals(AudioCacheService.this.currentFile)) {
                           AudioCacheService.this.selectCacheOnLoad(filename);
                           if (filename.equals(queuedLoad)) {
                               queuedLoad = "";
                           }
                           // We now switched the current cache to that which was loaded
                            // If we had any existing cache, we also merged it
                           AudioCacheService.this.lastChangedTime = System.currentTimeMillis();
                           AudioCacheService.this.broadcastLoaded(filename);
                        }
                        // Also for a file that is not the current one, so it can be loaded again.
                        if (filename.equals(loadingFile)) {
                            loadingFile = "";
                        }
                    }
                }
            }
            else if ("com.ralrevo.dma.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ralrevo.dma.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(loadingFile)) {
                        broadcastCancelled(filename);
                        loadingFile = "";
                    }
                }
            }
            else if ("com.ralrevo.dma.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ralrevo.dma.extra.FILENAME");
                // A merge load that finds no file is flagged as not found, with no error
                // broadcast.
                if (intent.getBooleanExtra("com.ralrevo.dma.extra.MERGE_AND_DELETE", false)) {
                    // We don't broadcast errors for loads that are merged for deletion
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    // A plain load that finds no file is reported through a generic ERROR, and it
                    // frees the name.
                    if (filename != null) {
                        if (filename.equals(loadingFile)) {
                            broadcastError();
                            loadingFile = "";
                        }
                    }
                }

            }
            else if ("com.ralrevo.dma.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ralrevo.dma.extra.FILENAME");
                if (intent.getBooleanExtra("com.ralrevo.dma.extra.MERGE_AND_DELETE", false)) {
                    // We don't broadcast errors for loads that are merged or delete
                }
                else {
                    // Only an error for the load in progress is broadcast, and it frees the name
                    // for another try.
                    if (filename != null) {
                        if (filename.equals(loadingFile)) {
                            broadcastError();
                            loadingFile = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the outcome of AudioCacheSaver runs, acting only on the save in progress. Each
     * outcome frees savingFile and then starts any queued load, so a load never runs while a save
     * is in progress through this path.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ralrevo.dma.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ralrevo.dma.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFile)) {
                        // Only a confirmed save moves lastSavedTime; a cancelled or failed save
                        // leaves the changes counted as unsaved.
                        lastSavedTime = System.currentTimeMillis();
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.ralrevo.dma.AudioCache.broadcast.SAVED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.ralrevo.dma.extra.FILENAME", filename);
                        localBroadcast.sendBroadcast(broadcast);
                        savingFile = "";
                        // The queued load starts after savingFile is cleared and is then emptied;
                        // startLoading already clears it when the name matches.
                        if (queuedLoad != null && queuedLoad.length() > 0) {
                            AudioCacheService.this.startLoading(queuedLoad);
                            queuedLoad = "";
                        }
                    }
                }
            }
            else if ("com.ralrevo.dma.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ralrevo.dma.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFile)) {
                        broadcastCancelled(filename);
                        savingFile = "";
                        if (queuedLoad != null && queuedLoad.length() > 0) {
                            AudioCacheService.this.startLoading(queuedLoad);
                            queuedLoad = "";
                        }
                    }
                }
            }
            else if ("com.ralrevo.dma.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ralrevo.dma.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFile)) {
                        broadcastError();
                        savingFile = "";
                        if (queuedLoad != null && queuedLoad.length() > 0) {
                            AudioCacheService.this.startLoading(queuedLoad);
                            queuedLoad = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results. That service is started when a download finishes for a
     * cache that is not current, and it reports the key and path under KEY and PATH rather than
     * FROM_URI and TO_PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ralrevo.dma.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ralrevo.dma.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final String filePath = intent.getStringExtra("com.ralrevo.dma.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.ralrevo.dma.extra.AUTOPLAY", false);
                    // Autoplay fires here for downloads that finished for a cache other than the
                    // current one. A cancelled PendingIntent is ignored.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.ralrevo.dma.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException exc) {

                            }
                        }
                    }
                    // A pending download releases its count. For example, with one download left,
                    // the count drops from 1 to 0, pending changes are saved and the notification
                    // is removed. A download that was not pending still gets its DOWNLOADED
                    // broadcast.
                    if (isDownloadPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, filePath);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(fromUri, filePath);
                    }
                }
            }
            else if ("com.ralrevo.dma.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralrevo.dma.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // A cancel releases a pending download's count but sends no broadcast of its
                    // own.
                    if (isDownloadPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.ralrevo.dma.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralrevo.dma.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // An error releases a pending download's count in the same way as a cancel,
                    // with no broadcast of its own.
                    if (isDownloadPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A broadcast is applied to the current map when its
     * AUDIO_CACHE_FILENAME stamp matches currentFile, or when the current map already holds the
     * URI. Finished, cancelled and failed downloads release their count in activeDownloads. A
     * download finished for another cache is passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean isCurrentFile = false;
            // The stamp set in downloadFile. A null or different name means the request was made
            // for a cache other than the current one.
            String audioCacheFilename = intent.getStringExtra("com.ralrevo.dma.extra.AUDIO_CACHE_FILENAME");
            if (audioCacheFilename != null && audioCacheFilename.equals(AudioCacheService.this.currentFile)) {
                isCurrentFile = true;
            }
            if ("com.ralrevo.dma.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralrevo.dma.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.contains(fromUri))) {
                    // We received the broadcast so we set it as downloading
                    String filePath = intent.getStringExtra("com.ralrevo.dma.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Records the URI as pending without touching activeDownloads. This lets a
                    // download started elsewhere be tracked, and later release a count, once it
                    // finishes.
                    addPendingDownload(fromUri);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.ralrevo.dma.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.ralrevo.dma.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.ralrevo.dma.extra.TO_PATH", filePath);
                    localBroadcast.sendBroadcast(broadcast);
                }
            }
            if ("com.ralrevo.dma.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // saved=true, downloaded
                String fromUri = intent.getStringExtra("com.ralrevo.dma.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        final String filePath = intent.getStringExtra("com.ralrevo.dma.extra.TO_PATH");
                        // Marked saved before the status change, so the change stamps
                        // lastChangedTime and the new state is written at the next save.
                        cache.setSaved(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra("com.ralrevo.dma.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.ralrevo.dma.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException exc) {

                                }
                            }
                        }
                        // A download stamped with the current cache counts as pending even if it
                        // is missing from the set, so its count is still released. For example,
                        // one active download drops from 1 to 0 here, which triggers a save and
                        // removes the notification.
                        boolean wasPending = isCurrentFile || isDownloadPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, filePath);
                        if (wasPending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the block above has already updated the current map. Any
                    // download stamped with another cache is forwarded to AudioCacheUpdater so
                    // that cache's own map records the file as well.
                    if (!isCurrentFile) {
                        final String filePath = intent.getStringExtra("com.ralrevo.dma.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()) {
                            if (fromUri != null && !fromUri.isEmpty()) {
                                if (filePath != null && !filePath.isEmpty()) {
                                    Intent updater = new Intent("com.ralrevo.dma.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // Copies every extra of the downloader broadcast,
                                        // including AUTOPLAY and AUTOPLAY_INTENT, before KEY and
                                        // PATH are added for the updater.
                                        updater.putExtras(intent.getExtras());
                                    }
                                    updater.putExtra("com.ralrevo.dma.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                                    updater.putExtra("com.ralrevo.dma.extra.KEY", fromUri);
                                    updater.putExtra("com.ralrevo.dma.extra.PATH", filePath);

                                    ContextCompat.startForegroundService(AudioCacheService.this, updater);
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.ralrevo.dma.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralrevo.dma.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.contains(fromUri))) {
                    long bytes = intent.getLongExtra("com.ralrevo.dma.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.ralrevo.dma.extra.TOTAL_BYTES", 0);
                    // Only the last path segment is shown. "/" is tried first, then "\\". For
                    // example, ".../cache/a.mp3" becomes "a.mp3", and a null path shows as "".
                    String filename = intent.getStringExtra("com.ralrevo.dma.extra.TO_PATH");
                    if (filename != null) {
                        int lastSlash = filename.lastIndexOf('/');
                        if (lastSlash < 0) {
                            lastSlash = filename.lastIndexOf('\\');
                        }
                        if (lastSlash >= 0) {
                            filename = filename.substring(lastSlash + 1);
                        }
                    }
                    else {
                        filename = "";
                    }

                    // The byte counts are cast to int for setProgress. TOTAL_BYTES and
                    // PROGRESS_BYTES default to 0 when absent.
                    NotificationCompat.Builder progressBuilder = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int)total, (int)bytes, false)
                    ;
                    Notification progressNotification = progressBuilder.build();

                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, progressNotification);
                }
            }
            else if ("com.ralrevo.dma.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralrevo.dma.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.contains(fromUri))) {
                    // The status becomes CANCELLED even when the download was not pending. Only a
                    // pending download, or one stamped with the current cache, releases its count.
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    boolean wasPending = isCurrentFile || isDownloadPending(fromUri);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.ralrevo.dma.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralrevo.dma.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.contains(fromUri))) {
                    // The status becomes ERROR, and the worker's message is passed on when
                    // present; otherwise a generic ERROR is broadcast.
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.ralrevo.dma.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                    }
                    else {
                        broadcastError();
                    }
                    // Error means we are done with the download
                    boolean wasPending = isCurrentFile || isDownloadPending(fromUri);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
