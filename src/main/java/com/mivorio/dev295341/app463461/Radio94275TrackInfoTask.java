/*
 * Shows the radio screen's track-info dialog with only the track's title and description and every
 * tag field empty, and logs the event under an error label.
 */
package com.mivorio.dev295341.app463461;

final class Radio94275TrackInfoTask implements Runnable {
    final Radio94275 radio;
    final AudioItem item;

    Radio94275TrackInfoTask(Radio94275 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio94275.resetTrackInfoState(this.radio);
        // Here the dialog is prepared before the fields are filled, unlike the metadata callback;
        // the views are refreshed from the fields afterwards.
        Radio94275.prepareTrackInfoDialog(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio94275.updateTrackInfoViews(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
