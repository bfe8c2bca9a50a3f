/*
 * Runnable that shows Radio94269's track-info dialog using only the item's title and description,
 * with artist, album, year and Shoutcast left empty. It logs the event under an error label rather
 * than MediaMetadata.
 */
package com.mivorio.dev295341.app463461;

final class Radio94269TrackInfoTask implements Runnable {
    final Radio94269 radio;
    final AudioItem item;

    Radio94269TrackInfoTask(Radio94269 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(Radio94269.DIALOG_GETTING_TRACK_INFO);
        Radio94269.resetTrackInfoState(this.radio);
        // Here the dialog is prepared before the fields are filled, the reverse of the order in
        // Radio94269MetadataCallback.
        Radio94269.prepareTrackInfoDialog(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio94269.updateTrackInfoViews(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(Radio94269.DIALOG_TRACK_INFO);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
