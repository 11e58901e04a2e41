/*
 * Playlist itself is immutable, and its track list is a read-only copy. Storage and Expander are
 * mutable builders whose state another thread can set to CANCELLED. They check that state between
 * steps and, when cancelled, stop with partial data instead of throwing, so callers must test
 * isCancelled or state before using the result. Storage's JSON keys are id, name, artwork,
 * shuffle, repeat, position, timestamp and tracks, and each track has file, title, description and
 * trackType.
 */
package com.cyvaro;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, name, artwork, shuffle and repeat modes, position and tracks. Storage loads and
 * saves it as JSON in the app's private files; Expander builds one with tracks added.
 */
public class Playlist {
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public final String id;
    public final String name;
    public final String artwork;
    public final boolean shuffle;
    public final boolean repeat;
    public final int position;
    public final List<Track> tracks;

    private Playlist(String id, String name, String artwork, boolean shuffle, boolean repeat, int position,
                     List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.artwork = artwork;
        this.shuffle = shuffle;
        this.repeat = repeat;
        this.position = position;
        // Copied so later adds to a Storage or Expander list do not reach this playlist.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    // Makes the playlist that storage has loaded
    public Playlist(Storage storage, Context context) {
        // Takes the fields as they stand, so a cancelled or FAILED Storage yields a partial
        // playlist; PlaylistManager checks the state first.
        this(storage.id, storage.name, storage.artwork, storage.shuffle, storage.repeat, storage.position,
                storage.tracks);
    }

    /**
     * Storage() loads a playlist file, Storage(playlist) saves one. timestamp is when the playlist was
     * saved. A load stops when it meets CANCELLED; a file that can't be read ends FAILED.
     */
    public static class Storage {
        public enum State {PENDING, RUNNING, CANCELLED, FAILED, FINISHED}

        /**
         * Volatile because a cancel written on another thread must be seen by a load in progress.
         */
        public volatile State state = State.PENDING;
        /**
         * Milliseconds since the epoch: save sets it from System.currentTimeMillis and load reads
         * it from the file.
         */
        public long timestamp;
        private String id;
        private String name;
        private String artwork;
        private boolean shuffle;
        private boolean repeat;
        private int position;
        private final List<Track> tracks = new ArrayList<>();

        public Storage() {
        }

        public Storage(Playlist playlist) {
            id = playlist.id;
            name = playlist.name;
            artwork = playlist.artwork;
            shuffle = playlist.shuffle;
            repeat = playlist.repeat;
            position = playlist.position;
            tracks.addAll(playlist.tracks);
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        // Throws FileNotFoundException when there is no such file
        public void load(Context context, String filename) throws IOException {
            // A load started after a cancel does nothing: state stays CANCELLED and every field
            // keeps its default.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                // id, timestamp and tracks are required, and a missing one throws JSONException;
                // the opt reads give an empty string, false or 0 when a key is absent.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                id = json.getString("id");
                name = json.optString("name");
                artwork = json.optString("artwork");
                shuffle = json.optBoolean("shuffle");
                repeat = json.optBoolean("repeat");
                position = json.optInt("position");
                timestamp = json.getLong("timestamp");
                JSONArray jsonTracks = json.getJSONArray("tracks");
                for (int i = 0; i < jsonTracks.length(); i++) {
                    // Checked once per track, so a cancel leaves tracks partly filled and state
                    // CANCELLED.
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject track = jsonTracks.getJSONObject(i);
                    tracks.add(new Track(track.optString("file"), track.optString("title"),
                            track.optString("description"), track.optString("trackType")));
                }
            } catch (JSONException e) {
                // Malformed JSON ends FAILED without throwing, while I/O errors, a missing file
                // included, end FAILED and are rethrown.
                state = State.FAILED;
                return;
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            // Reached only when every track was read without a cancel.
            state = State.FINISHED;
        }

        /**
         * Never checks for cancellation: once started, a save runs to the end, and it sets RUNNING
         * even over CANCELLED.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                JSONArray jsonTracks = new JSONArray();
                for (Track track : tracks) {
                    // JSONObject.put with a null value removes the key, so a null field is left
                    // out; a file saved with a null id later loads as FAILED.
                    jsonTracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                out.write(new JSONObject().put("id", id).put("name", name).put("artwork", artwork)
                        .put("shuffle", shuffle).put("repeat", repeat).put("position", position)
                        .put("timestamp", timestamp).put("tracks", jsonTracks)
                        .toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException | IOException e) {
                state = State.FAILED;
                // JSONException is wrapped so callers handle only IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            state = State.FINISHED;
        }
    }

    /**
     * Builds a playlist of the given id and name with the tracks that addTracks adds; the arrays
     * line up by index. cancel() stops the adding.
     */
    public static class Expander {
        public enum State {PENDING, RUNNING, CANCELLED, FINISHED}

        public volatile State state = State.PENDING;
        public String artwork;
        public boolean shuffle;
        public boolean repeat;
        public int position;
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * titles, descriptions and trackTypes must be at least as long as files, and their extra
         * entries are ignored. Example: three files with two titles throws
         * ArrayIndexOutOfBoundsException at index 2. Each call appends to the tracks already
         * added.
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!isCancelled()) {
                // A cancelled expander is never set back to RUNNING.
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        public Playlist build() {
            if (!isCancelled()) {
                state = State.FINISHED;
            }
            // Builds even when cancelled, from the tracks added so far, and can be called more
            // than once.
            return new Playlist(id, name, artwork, shuffle, repeat, position, tracks);
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
