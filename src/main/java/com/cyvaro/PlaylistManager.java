/*
 * Requests arrive in two places. onStartCommand runs on the main thread for every intent and acts
 * on CANCEL at once, then hands the intent to IntentService. IntentService queues it for
 * onHandleIntent on a single worker thread. LOAD reads a JSON playlist file and, if it is fresh,
 * makes it current; EXPAND builds a new playlist from the current one and four string array
 * resources, and may save it; SAVE writes the current playlist. The static loadedPlaylist links
 * these, so EXPAND and SAVE need a successful LOAD or a setCurrentPlaylist call first. Every
 * outcome is recorded through setStatus before its broadcast is sent.
 */
package com.cyvaro;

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

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * each outcome as a local broadcast. The status is also written to shared preferences so other
 * components can read it through readStatus and the is* helpers.
 */
public class PlaylistManager extends IntentService {

    /**
     * Shared by the action and broadcast names below, and, through getPackagePrefix, by the
     * preferences file name.
     */
    final private static String PACKAGE_PREFIX = "com.cyvaro.Audioplayer_1618472354_08747cb3ee.PlaylistManager.";
    final public static String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    final public static String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    final public static String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    /**
     * CANCEL acts in onStartCommand before it is queued; when it reaches onHandleIntent it does
     * nothing.
     */
    final public static String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    /**
     * Extras use a shorter prefix than the actions, so senders and receivers must use these
     * constants rather than rebuild the keys.
     */
    final private static String EXTRA_PREFIX = "com.cyvaro.PlaylistManager.";
    final public static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Must be put as a long: getLongExtra does not read an int extra and falls back to the one-day
     * default.
     */
    final public static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    final public static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    final public static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    final public static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    final public static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not empty; the saved file then holds the expanded
     * playlist.
     */
    final public static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Put on LOADED and EXPANDED broadcasts and, when known, on ERROR.
     */
    final public static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Holds the name of a PlaylistStatus constant and is put on NOT_LOADED and ERROR broadcasts.
     */
    final public static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    final public static String ACTION_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    final public static String ACTION_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    final public static String ACTION_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    final public static String ACTION_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent for failures and cancellations alike; EXTRA_STATUS tells them apart, for example
     * CANCELLED_LOADING against ERROR_LOADING.
     */
    final public static String ACTION_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

    /**
     * Volatile because cancellation writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save, so a cancel reaches only the newest Storage.
     */
    private volatile Playlist.Storage playlistStorage;
    /**
     * Set by each expand and kept afterwards; a cancelled one also makes later loads on this
     * instance report CANCELLED_LOADING.
     */
    private volatile Playlist.Expander playlistExpander;
    private volatile boolean cancelled;
    /**
     * Static so getCurrentPlaylist works without a service instance; it outlives this service.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set in onCreate, which runs before any intent is delivered.
     */
    private LocalBroadcastManager broadcastManager;

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Passes a maximum age of 0, which turns off the staleness check in loadPlaylist, so a
     * playlist loaded this way is never reported STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Names this class as the component, so the intent goes to this service.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand may end with a
     * save.
     */
    static boolean isLoading(ContextWrapper context) {
        // Reads the stored status, so it works without a service instance.
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Null until a LOAD succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Used by LOAD and EXPAND and open to other classes; SAVE and EXPAND act on whatever was set
     * last.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * The preferences file is the action prefix without its trailing dot. Returns UNKNOWN when no
     * status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // valueOf needs the stored text to be a PlaylistStatus constant name, and saveStatus
        // always writes one.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(getPackagePrefix().substring(0,
                getPackagePrefix().length() - 1), MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString(
                        "STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * key is always STATUS, the same key readStatus looks up.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(getPackagePrefix().
                substring(0, getPackagePrefix().length() - 1), MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved as the enum name, the form readStatus turns back with valueOf.
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call right after setStatus sees the
                // new value.
                editor.commit();
            }
        }
    }

    public PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as each intent arrives, even while the worker is busy, which is how
     * a cancel can reach a load or expand already under way.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Only CANCEL is handled here; every other action is left for onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                // Stays true until this instance is destroyed, so later loads and expands on the
                // same instance also report cancellation.
                cancelled = true;
                if (playlistStorage != null) {
                    // Reaches only the Storage and Expander current at this moment; a request that
                    // creates its own afterwards sees only the cancelled flag.
                    playlistStorage.state = Playlist.Storage.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service as a whole to stop, not only the current request.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued like any other.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first, so isLoading is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 24 hours (86400000 ms) when the extra is absent.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked before the result, so a load cancelled after it finished is still
                    // reported as CANCELLED_LOADING.
                    if (cancelled || (playlistStorage != null && playlistStorage.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Also sends the filename, so the receiver knows which load was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before broadcasting so receivers see the new playlist through
                        // getCurrentPlaylist.
                        setCurrentPlaylist(playlist);
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        // Also sent after malformed JSON, with EXTRA_STATUS still LOADING, because
                        // loadPlaylist sets no status for a FAILED Storage.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left behind, such as STALE or NOT_FOUND,
                        // so receivers can tell why nothing was loaded.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Stored before checking for a current playlist, so even a failed expand passes
                // through EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                // Read once, so a setCurrentPlaylist from another thread during the expand does
                // not change the source.
                Playlist playlist = loadedPlaylist;
                Playlist resultPlaylist = null;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each id must name a string array resource; 0, the default, names none.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string turns saving off here; a null filename passes and then
                    // makes savePlaylist report ERROR_SAVING.
                    final boolean saveAfterExpanding = !("".equals(savePlaylistFilename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this expand started is reported without
                    // building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Takes id and name from the current playlist but none of its tracks:
                            // the result holds only the tracks of the four arrays.
                            playlistExpander = new Playlist.Expander(playlist.id, playlist.name);

                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Settings are copied from the current playlist because a new
                                // Expander starts with defaults.
                                playlistExpander.artwork = playlist.artwork;
                                playlistExpander.shuffle = playlist.shuffle;
                                playlistExpander.repeat = playlist.repeat;
                                playlistExpander.position = playlist.position;
                                // addTracks stops early on a cancel and build still returns the
                                // partial playlist, which the check below discards.
                                resultPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked again after build because a cancel can arrive while tracks are being
                    // added.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (!cancelled) { // a cancelled expand has been reported above
                        if (resultPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService gets the expanded playlist before the current playlist
                            // is replaced.
                            AudioService.onPlaylistExpanded(resultPlaylist);

                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast
                            // goes out; saving happens only after that.
                            setCurrentPlaylist(resultPlaylist);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);

                            if (saveAfterExpanding) {
                                // The status then moves from EXPANDED to SAVING and ends SAVED or
                                // ERROR_SAVING, each with its own broadcast.
                                savePlaylist(resultPlaylist, savePlaylistFilename);
                            }
                        } else {
                            // Reached when build never ran, which happens when getResources gave
                            // null.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Nothing is loaded, so the ERROR broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set before savePlaylist's checks, so an invalid request passes through SAVING
                // before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current, a playlist made by EXPAND included.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public void onDestroy() {
        // playlistStorage serves savePlaylist as well as loads; skipping it while SAVING lets a
        // write in progress run on.
        if (status != PlaylistStatus.SAVING && playlistStorage != null && (
                playlistStorage.state == Playlist.Storage.State.PENDING ||
                playlistStorage.state == Playlist.Storage.State.RUNNING)) {
            playlistStorage.state = Playlist.Storage.State.CANCELLED;
        }

        // Only a pending or running expander is cancelled; a finished one keeps FINISHED.
        if (playlistExpander != null && (
                playlistExpander.state == Playlist.Expander.State.PENDING ||
                playlistExpander.state == Playlist.Expander.State.RUNNING)) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Keeps the field, which broadcasts report, and the stored value, which the static helpers
     * read, in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // A fresh Storage for each load, so a cancel from an earlier request does not carry over.
        // A cancel arriving before this assignment does not stop the load itself; onHandleIntent
        // catches it afterwards through the cancelled flag.
        playlistStorage = new Playlist.Storage();

        // Stays null for stale, missing, unreadable, malformed or cancelled files; onHandleIntent
        // then sends NOT_LOADED or the cancel error.
        Playlist playlist = null;

        if (playlistStorage != null) {
            try {
                // Taken before loading so the age is measured from when the request started.
                final long now = System.currentTimeMillis();

                // Throws for a missing or unreadable file; malformed JSON returns with state
                // FAILED, and a cancel returns with state CANCELLED.
                playlistStorage.load(this, filename);

                // A cancelled or FAILED load returns null and leaves the status as it was, which
                // is LOADING when called from onHandleIntent.
                if (!playlistStorage.isCancelled() && playlistStorage.state != Playlist.Storage.State.FAILED) {
                    final long ageMillisecs = now - playlistStorage.timestamp;

                    // Example: maxAge 86400000 and a timestamp 25 hours old give an age of
                    // 90000000, so the playlist is STALE and null is returned. A timestamp in the
                    // future also counts as stale; a maxAge of 0 or less skips the check.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        // The loaded data is dropped and the file is left as it is.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(playlistStorage, this);
                        setStatus(PlaylistStatus.FRESH);
                        // FRESH is stored and AudioService told before onHandleIntent sets the
                        // current playlist and broadcasts LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught first because FileNotFoundException is also an IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                // onHandleIntent then sends this status as EXTRA_STATUS in NOT_LOADED.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, for example when nothing is loaded yet, or a null or empty filename is
        // reported as ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces any Storage kept from a load; onDestroy leaves this one alone while the
            // status is SAVING.
            playlistStorage = new Playlist.Storage(playlist);

            if (playlistStorage != null) {
                try {
                    playlistStorage.save(this, filename);

                    // SAVED is stored before the broadcast, so a receiver calling readStatus sees
                    // it.
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            // Reached for a null playlist or a null or empty filename; EXTRA_FILENAME is left out
            // when the name is null.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        // Carries only the filename, not the playlist id.
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must check for them.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status field as it is at this moment, which is why every caller sets the
        // status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
