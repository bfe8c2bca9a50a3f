/*
 * Runnable that shows Radio94300's dialog 2 using only the item's title and description, with
 * artist, album, year and Shoutcast empty. It first removes dialog 3 and logs the event under an
 * error label.
 */
package com.mivorio.dev295341.app463461;

final class Radio94300TrackInfoTask
implements Runnable {
    final Radio94300 radio;

    final AudioItem item;

    Radio94300TrackInfoTask(Radio94300 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio94300.resetTrackInfoState(this.radio);
        // Here the dialog is prepared before the fields are filled, the reverse of the order in
        // Radio94300MetadataCallback.
        Radio94300.prepareTrackInfoDialog(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio94300.updateTrackInfoViews(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
