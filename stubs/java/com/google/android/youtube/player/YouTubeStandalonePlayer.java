package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the YouTube Android Player API, which no registry here serves. Its intent views
 * the video's link instead of opening the standalone player.
 */
public final class YouTubeStandalonePlayer {

    private YouTubeStandalonePlayer() {
    }

    /**
     * An ACTION_VIEW intent for the video: a given http(s) link is viewed as it is, a bare video
     * id as https://www.youtube.com/watch?v=ID. The developer key is not needed to view a link.
     */
    public static Intent createVideoIntent(Activity activity, String developerKey, String video) {
        String link = video.startsWith("http://") || video.startsWith("https://")
                ? video : "https://www.youtube.com/watch?v=" + Uri.encode(video);
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }
}
