/*
 * Holds a playlist's fields and tracks. PlaylistFile stores one as JSON with a save time, and
 * PlaylistExpander builds one from parallel string arrays. Both helpers keep a volatile status
 * that another thread can set to CANCELLED; their loops poll it and stop. A finished PlaylistFile
 * feeds the Playlist(PlaylistFile, ...) constructor, which copies its fields. Lists of tracks are
 * copied, but the Track objects in them are shared.
 */
package com.RaldaRa.AhmedAlMaslawi;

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
import java.util.List;

/**
 * An album-like playlist: its metadata and its tracks.
 */
public class Playlist {
    /**
     * Any field may be null: load falls back to null for a missing key, and the expander uses null
     * past a shorter array.
     */
    public static class Track {
        public String file;
        public String title;
        public String description;
        public String type;
    }

    public String id;
    public String title;
    public String artist;
    public String album;
    public String artwork;
    public String genre;
    public final List<Track> tracks = new ArrayList<>();

    /**
     * Package-private, for PlaylistFile and PlaylistExpander, which fill the fields themselves.
     */
    Playlist() {
    }

    /**
     * The playlist that file holds. The context and flags are not needed to build it.
     */
    public Playlist(PlaylistFile file, Context context, byte flags) {
        copy(file.playlist, this);
    }

    /**
     * Tracks are appended to to.tracks, not replaced, and the same Track objects end up in both
     * lists.
     */
    private static void copy(Playlist from, Playlist to) {
        to.id = from.id;
        to.title = from.title;
        to.artist = from.artist;
        to.album = from.album;
        to.artwork = from.artwork;
        to.genre = from.genre;
        to.tracks.addAll(from.tracks);
    }

    /**
     * A playlist kept as JSON in an app file, with the time it was saved.
     */
    public static class PlaylistFile {
        public enum FileStatus { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that another thread can set CANCELLED; load checks it before starting,
         * between 8 KiB reads and before parsing.
         */
        public volatile FileStatus status = FileStatus.PENDING;
        /**
         * Milliseconds since the epoch, set by save and read back by load.
         */
        public long timestamp;
        final Playlist playlist = new Playlist();

        public PlaylistFile() {
        }

        /**
         * The Track objects stay shared with the given playlist.
         */
        public PlaylistFile(Playlist playlist) {
            copy(playlist, this.playlist);
        }

        public boolean isCancelled() {
            return status == FileStatus.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException; a cancelled load keeps what it read.
         */
        public void load(Context context, String filename) throws IOException {
            // A file cancelled before loading starts is never opened, and its status stays
            // CANCELLED.
            if (isCancelled()) {
                return;
            }
            status = FileStatus.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                int read;
                while (!isCancelled() && (read = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, read);
                }
                if (isCancelled()) {
                    return;
                }
                // The whole file is buffered before parsing, and decoded as UTF-8 to match save.
                final JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                // timestamp and tracks are required: if either is missing, a JSONException makes
                // the load FAILED and throws. The other fields are optional.
                timestamp = json.getLong("timestamp");
                // save's put with a null value removes the key, so a null field comes back null
                // through this fallback.
                playlist.id = json.optString("id", null);
                playlist.title = json.optString("title", null);
                playlist.artist = json.optString("artist", null);
                playlist.album = json.optString("album", null);
                playlist.artwork = json.optString("artwork", null);
                playlist.genre = json.optString("genre", null);
                final JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    final JSONObject t = tracks.getJSONObject(i);
                    final Track track = new Track();
                    track.file = t.optString("file", null);
                    track.title = t.optString("title", null);
                    track.description = t.optString("description", null);
                    track.type = t.optString("type", null);
                    // Appended to any tracks the playlist already holds.
                    playlist.tracks.add(track);
                }
                status = FileStatus.DONE;
            } catch (IOException | JSONException e) {
                status = FileStatus.FAILED;
                // A JSONException becomes the cause of an IOException, and FileNotFoundException
                // passes through unchanged.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * Does not check for CANCELLED before it sets RUNNING and writes.
         */
        public void save(Context context, String filename) throws IOException {
            status = FileStatus.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                final JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // The timestamp is set before the write, so it changes even if the write fails.
                timestamp = System.currentTimeMillis();
                final JSONObject json = new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("artist", playlist.artist).put("album", playlist.album)
                        .put("artwork", playlist.artwork).put("genre", playlist.genre)
                        .put("tracks", tracks);
                // The JSON is written in one piece as UTF-8, which load decodes.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                status = FileStatus.DONE;
            } catch (IOException | JSONException e) {
                status = FileStatus.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from string arrays of track files, titles, descriptions and types; a
     * shorter array leaves the later tracks' fields empty.
     */
    public static class PlaylistExpander {
        public enum ExpandStatus { PENDING, RUNNING, DONE, CANCELLED }

        public volatile ExpandStatus status = ExpandStatus.PENDING;
        public String artist;
        public String album;
        public String artwork;
        public String genre;
        private final String id;
        private final String title;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * All four arrays must be non-null; files sets the track count. Example: files of 3 and
         * titles of 1 give the second and third tracks a null title. Repeated calls append.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            // A cancelled expander stays CANCELLED rather than going back to RUNNING.
            if (!isCancelled()) {
                status = ExpandStatus.RUNNING;
            }
            // A cancel stops the loop between tracks, and the tracks already added stay.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                final Track track = new Track();
                track.file = files[i];
                track.title = i < titles.length ? titles[i] : null;
                track.description = i < descriptions.length ? descriptions[i] : null;
                track.type = i < trackTypes.length ? trackTypes[i] : null;
                tracks.add(track);
            }
            return this;
        }

        /**
         * Null once cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // A new list each time, so later addTracks calls do not change a playlist already
            // built.
            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.artist = artist;
            playlist.album = album;
            playlist.artwork = artwork;
            playlist.genre = genre;
            playlist.tracks.addAll(tracks);
            status = ExpandStatus.DONE;
            return playlist;
        }

        /**
         * Can be called from any thread because status is volatile; addTracks and build see it on
         * their next check.
         */
        public void cancel() {
            status = ExpandStatus.CANCELLED;
        }

        public boolean isCancelled() {
            return status == ExpandStatus.CANCELLED;
        }
    }
}
