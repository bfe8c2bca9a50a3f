/*
 * Fills Radio94300's track-info fields from the item and a metadata result, then removes dialog 3,
 * shows dialog 2 and logs the event as MediaMetadata. Title and description always come from the
 * item.
 */
package com.mivorio.dev295341.app463461;

// Show track info from Android metadata
final class Radio94300MetadataCallback
implements MetadataCallback {
    final Radio94300 radio;

    final AudioItem item;

    Radio94300MetadataCallback(Radio94300 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(MediaMetadata metadata) {
        this.radio.removeDialog(3);
        Radio94300.resetTrackInfoState(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null result gives empty strings for artist, album and year instead of leaving them
        // unset.
        if (metadata != null) {
            this.radio.trackInfoArtist = metadata.artist;
            this.radio.trackInfoAlbum = metadata.album;
            this.radio.trackInfoYear = metadata.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio94300.updateTrackInfoViews(this.radio);
        this.radio.showingTrackInfo = true;
        // This call comes after the views are updated and showingTrackInfo is set.
        // Radio94300TrackInfoTask calls it before filling the fields.
        Radio94300.prepareTrackInfoDialog(this.radio);
        this.radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
