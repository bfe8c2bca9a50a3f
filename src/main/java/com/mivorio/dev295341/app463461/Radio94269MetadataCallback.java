/*
 * Copies the chosen item and a metadata result into Radio94269's track-info fields, then swaps the
 * progress dialog for the track-info dialog and logs the event as MediaMetadata. Title and
 * description always come from the item. Artist, album and year come from the metadata.
 */
package com.mivorio.dev295341.app463461;

final class Radio94269MetadataCallback implements MetadataCallback {
    final Radio94269 radio;
    final AudioItem item;

    Radio94269MetadataCallback(Radio94269 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(MediaMetadata metadata) {
        this.radio.removeDialog(Radio94269.DIALOG_GETTING_TRACK_INFO);
        // The reset runs before any field is assigned, so the values set below are the ones the
        // views receive.
        Radio94269.resetTrackInfoState(this.radio);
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
        Radio94269.updateTrackInfoViews(this.radio);
        this.radio.showingTrackInfo = true;
        // This call comes after the views are updated and showingTrackInfo is set.
        // Radio94269TrackInfoTask calls it before filling the fields.
        Radio94269.prepareTrackInfoDialog(this.radio);
        this.radio.showDialog(Radio94269.DIALOG_TRACK_INFO);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
