package com.mivorio.dev295341.app463461;

final class Radio94275$16 implements MetadataCallback {
    final Radio94275 radio;
    final AudioItem item;

    Radio94275$16(Radio94275 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(MediaMetadata metadata) {
        // Dismisses dialog 3 before filling the fields, so it is not left open beside dialog 2.
        this.radio.removeDialog(3);
        Radio94275.resetTrackInfoState(this.radio);
        this.radio.trackTitle = this.item.title;
        // With no metadata, artist, album and year become empty strings, so the views never
        // receive null from this path.
        if (metadata != null) {
            this.radio.trackArtist = metadata.artist;
            this.radio.trackAlbum = metadata.album;
            this.radio.trackYear = metadata.year;
        } else {
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
        }
        // Metadata results carry no Shoutcast text, so any earlier value is cleared.
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        Radio94275.updateTrackInfoViews(this.radio);
        this.radio.showingTrackInfo = true;
        // Runs after showingTrackInfo is set and before dialog 2 is shown.
        Radio94275.prepareTrackInfoDialog(this.radio);
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
