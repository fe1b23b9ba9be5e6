package org.solvotro.idlebrave;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Lets Robolectric's MediaPlayer open the app's sound resources, as a device does. */
class Media {
    static void allow() {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }
}
