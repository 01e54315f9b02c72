package com.RaldaRa.AhmedAlMaslawi;

/**
 * Stand-in for the audio player, which is not part of this project: only the two hooks that the
 * playlist manager calls. Each keeps the playlist that playback is to use.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
