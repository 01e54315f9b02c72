/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a larger playlist from the current one plus four string-array resources and
 * may save it, and SAVE writes the current playlist to a file. Each step records an
 * EPlaylistStatus in a field and in private shared preferences, which the static readers poll, and
 * ends in a local broadcast. The current playlist is one static field, replaced when a load or
 * expand is broadcast. Cancelling arrives through onStartCommand on the main thread and flags the
 * file or expander that the worker checks afterwards.
 */
package com.RaldaRa.AhmedAlMaslawi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1602899570_2435696ea3_PlaylistManager extends IntentService {
    private final static String PACKAGE_NAME = "com.example.player.Audioplayer_1602899570_2435696ea3";
    protected final static String PACKAGE_TAG = "com.example.player.";
    /**
     * One day. A LOAD intent without EXTRA_MAX_AGE_MS treats a file older than this as stale.
     */
    protected final static long DEFAULT_MAX_PLAYLIST_AGE_MS = 1 * DateUtils.DAY_IN_MILLIS;
    /**
     * Used as the shared-preferences file name by both readStatus and writeStatus, so the two must
     * keep using this same constant.
     */
    protected final static String PLAYLIST_PACKAGE_TAG = PACKAGE_NAME + ".PlaylistManager";

    /**
     * Intent actions handled in onHandleIntent. CANCEL is acted on earlier, in onStartCommand.
     */
    public final static String ACTION_LOAD = PACKAGE_NAME + ".PlaylistManager.action.LOAD";
    public final static String ACTION_EXPAND = PACKAGE_NAME + ".PlaylistManager.action.EXPAND";
    public final static String ACTION_SAVE = PACKAGE_NAME + ".PlaylistManager.action.SAVE";
    public final static String ACTION_CANCEL = PACKAGE_NAME + ".PlaylistManager.action.CANCEL";

    /**
     * Extra keys. The four resource-id extras must name string-array resources, since EXPAND reads
     * them with getStringArray.
     */
    public final static String EXTRA_FILENAME = PACKAGE_TAG + "PlaylistManager.extra.FILENAME";
    public final static String EXTRA_MAX_AGE_MS = PACKAGE_TAG + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_PLAYLIST_ID = PACKAGE_TAG + "PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_FILES_RES_ID = PACKAGE_TAG + "PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = PACKAGE_TAG + "PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_TAG + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_TAG + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_STATUS = PACKAGE_TAG + "PlaylistManager.extra.STATUS";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_TAG + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Actions of the local broadcasts sent through mBroadcastManager. ERROR and
     * PLAYLIST_NOT_LOADED also carry the status name in EXTRA_STATUS.
     */
    public final static String BROADCAST_ERROR = PACKAGE_NAME + ".PlaylistManager.broadcast.ERROR";
    public final static String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Preference key under which writeStatus stores the status as its enum name.
     */
    public final static String PREF_STATUS = "STATUS";
    /**
     * The name of the preferences that readStatus and writeStatus use.
     */
    public static String getPreferencesName() { return PLAYLIST_PACKAGE_TAG; }

    /**
     * Reads the status last persisted by any component, returning UNKNOWN when none has been
     * written yet. A stored string that matches no EPlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static EPlaylistStatus readStatus(ContextWrapper contextWrapper) {
        EPlaylistStatus status = EPlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                PLAYLIST_PACKAGE_TAG, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_STATUS)) {
                String value = preferences.getString(PREF_STATUS, EPlaylistStatus.UNKNOWN.name());
                status = EPlaylistStatus.valueOf(value);
            }
        }
        return status;
    }

    /**
     * Runs on the IntentService worker thread one intent at a time, so a LOAD, EXPAND and SAVE
     * never overlap inside one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(EPlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MS,
                        DEFAULT_MAX_PLAYLIST_AGE_MS);
                // An absent or empty filename fails at once. When it was null, the error broadcast
                // carries no filename extra.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(EPlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMs);
                    // Cancellation is checked after loading because loadPlaylist returns null
                    // without touching the status when cancelled. This branch turns that into
                    // CANCELLED_LOADING so it is not reported as PLAYLIST_NOT_LOADED.
                    if (mCancelled || ((mPlaylistFile != null) && (mPlaylistFile.isCancelled()))
                            || ((mPlaylistExpander != null) && (mPlaylistExpander.isCancelled()))) {
                        setStatus (EPlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null){
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // Null here means stale, not found or failed. loadPlaylist already stored
                        // which one, and the broadcast copies it into EXTRA_STATUS.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EPlaylistStatus.EXPANDING);
                // Expansion works from the playlist made current by an earlier load or expand.
                // With none, the outer else reports ERROR_EXPANDING.
                final Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only by the boolean extra. An empty filename turns it
                    // off here, while a null filename still reaches savePlaylist, which reports
                    // ERROR_SAVING.
                    final boolean save = (!"".equals(filename)) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (mCancelled) {
                        setStatus(EPlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // Kept in a field rather than a local so onStartCommand and onDestroy
                            // can cancel it while addTracks runs.
                            mPlaylistExpander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.title);
                            // If we were able to create a new mPlaylistExpander
                            if (mPlaylistExpander != null) {
                                final String[] arrayOfFiles
                                        = resources.getStringArray(filesResId);
                                final String[] arrayOfTitles
                                        = resources.getStringArray(titlesResId);
                                final String[] arrayOfDescriptions
                                        = resources.getStringArray(descriptionsResId);
                                final String[] arrayOfTrackTypes
                                        = resources.getStringArray(trackTypesResId);
                                // Album-level metadata is copied from the current playlist so the
                                // expanded one keeps it.
                                mPlaylistExpander.artist = playlist.artist;
                                mPlaylistExpander.album = playlist.album;
                                mPlaylistExpander.artwork = playlist.artwork;
                                mPlaylistExpander.genre = playlist.genre;
                                expandedPlaylist = mPlaylistExpander.addTracks(
                                        arrayOfFiles, arrayOfTitles,
                                        arrayOfDescriptions, arrayOfTrackTypes).build();
                            }
                        }
                    }
                    // A cancel during addTracks is detected through the expander and reported as
                    // CANCELLED_EXPANDING with the playlist id.
                    if ((mPlaylistExpander != null) && (mPlaylistExpander.isCancelled())) {
                        setStatus(EPlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(EPlaylistStatus.EXPANDED);
                        // The expanded playlist becomes current inside broadcastPlaylistExpanded.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // The broadcast comes before saving, so receivers learn of the expanded
                        // playlist even if the save then fails.
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!mCancelled) {
                        setStatus(EPlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(EPlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)){
                // SAVING is set here so isSavingOrExpanding turns true before savePlaylist runs. A
                // null current playlist becomes ERROR_SAVING there.
                setStatus(EPlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)){
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Static, so one current playlist is shared by every instance of this service and by any
     * caller in the process.
     */
    static Playlist getCurrentPlaylist() {
        return sCurrentPlaylist;
    }
    private static Playlist sCurrentPlaylist = null;
    static void setCurrentPlaylist(Playlist playlist) {
        sCurrentPlaylist = playlist;
    }

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
     * the worker thread fills them.
     */
    private volatile Playlist.PlaylistFile mPlaylistFile;
    private volatile Playlist.PlaylistExpander mPlaylistExpander;

    /**
     * Kept in memory so the broadcast helpers can put the latest status name into their intents.
     */
    private volatile EPlaylistStatus mStatus = EPlaylistStatus.UNKNOWN;
    /**
     * Every status change goes through here, so the field and the persisted value agree once a
     * call returns.
     */
    private void setStatus(EPlaylistStatus status) {
        mStatus = status;
        writeStatus(PREF_STATUS, status);
    }

    /**
     * Returns null when cancelled, failed, stale or missing. Only the stale, not-found, failed and
     * I/O-error cases change the status here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist playlist =  null;
        mPlaylistFile = new Playlist.PlaylistFile();
        if (mPlaylistFile != null) {
            try {
                // Taken before load, so the time spent reading the file does not count toward its
                // age.
                final long now = System.currentTimeMillis();
                mPlaylistFile.load(this, filename);
                if ((!(mPlaylistFile.isCancelled()))
                        && (mPlaylistFile.status != Playlist.PlaylistFile.FileStatus.FAILED)) {
                    final long diff = now - mPlaylistFile.timestamp;
                    // A maxAgeMS of 0 or less turns the age check off. Example with the default of
                    // 86,400,000 ms: a file stamped two days ago gives a diff of 172,800,000,
                    // which exceeds it, so the status becomes STALE and null is returned. A
                    // timestamp in the future gives a negative diff and is stale too.
                    if ((maxAgeMS > 0) && ((diff < 0) || (diff > maxAgeMS))) {
                        setStatus(EPlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(mPlaylistFile, this, (byte) 0);
                        setStatus(EPlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent broadcasts the load and makes
                        // the playlist current.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (mPlaylistFile.status == Playlist.PlaylistFile.FileStatus.FAILED) {
                    setStatus(EPlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex){
                setStatus(EPlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(EPlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename and an empty filename all fail without touching any
        // file.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(EPlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(EPlaylistStatus.SAVING);
            // Stored in the field so onStartCommand can mark it cancelled. onDestroy leaves it
            // alone while the status is SAVING.
            mPlaylistFile = new Playlist.PlaylistFile(playlist);
            if (mPlaylistFile != null) {
                try {
                    mPlaylistFile.save(this, filename);
                    // SAVED is set before broadcasting, so receivers reading the status see the
                    // final value.
                    setStatus(EPlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(EPlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void writeStatus(String prefName, EPlaylistStatus prefValue) {
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_PACKAGE_TAG,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(prefName, prefValue.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast helper can use
     * it.
     */
    private LocalBroadcastManager mBroadcastManager;

    /**
     * Builds a LOAD intent with a max age of 0, which disables the staleness check, so the file is
     * loaded however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1602899570_2435696ea3_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
        return intent;
    }

    /**
     * Sends whatever mStatus holds, so callers set the error status first. The filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError (String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved (String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        mBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded (Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes current before sending, so a receiver calling
            // getCurrentPlaylist sees the new one. The intent itself carries only the id.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            mBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As in broadcastPlaylistExpanded, the playlist is made current before the intent goes
            // out.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            mBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, mStatus.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * These checks read the persisted status rather than mStatus, so they work from any component
     * holding a ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == EPlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final EPlaylistStatus status = readStatus(contextWrapper);
        return (status == EPlaylistStatus.LOADING) || (status == EPlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final EPlaylistStatus status = readStatus(contextWrapper);
        return (status == EPlaylistStatus.SAVING) || (status == EPlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless the status is SAVING, a file still running or pending is marked CANCELLED when
        // the service goes away.
        if ((mStatus != EPlaylistStatus.SAVING) && (mPlaylistFile != null)
                && ((mPlaylistFile.status == Playlist.PlaylistFile.FileStatus.RUNNING)
                || (mPlaylistFile.status == Playlist.PlaylistFile.FileStatus.PENDING))) {
            // File is downloading or waiting to download, so cancel it.
            mPlaylistFile.status = Playlist.PlaylistFile.FileStatus.CANCELLED;
        }
        if ((mPlaylistExpander != null) &&
                ((mPlaylistExpander.status == Playlist.PlaylistExpander.ExpandStatus.RUNNING)
                || (mPlaylistExpander.status == Playlist.PlaylistExpander.ExpandStatus.PENDING))) {
            // Expander is expanding or waiting to expand, so cancel it
            mPlaylistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, ahead of the queue, so CANCEL can
        // reach the work currently running in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                mCancelled = true;
                if (mPlaylistFile != null) {
                    mPlaylistFile.status = Playlist.PlaylistFile.FileStatus.CANCELLED;
                }
                if (mPlaylistExpander != null) {
                    mPlaylistExpander.cancel();
                }
                // stopSelf stops the service, which then runs onDestroy and its cancel checks.
                stopSelf();
            }
        }
        // The intent is still passed on and queued, including CANCEL, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Set on the main thread by a cancel and read by the worker thread, hence volatile.
     */
    private volatile boolean mCancelled;
    public Audioplayer_1602899570_2435696ea3_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audioplayer_1602899570_2435696ea3_PlaylistManager");
    }
}
