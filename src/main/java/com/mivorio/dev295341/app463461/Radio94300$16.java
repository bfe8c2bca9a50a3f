package com.mivorio.dev295341.app463461;

// Show track info from Android metadata
final class Radio94300$16
implements MetadataCallback {
    final Radio94300 this$0;

    final AudioItem item;

    Radio94300$16(Radio94300 radio94300, AudioItem audioItem) {
        this.this$0 = radio94300;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(MediaMetadata metadata) {
        // Dismisses dialog 3 before showing the track info in dialog 2.
        this.this$0.removeDialog(3);
        Radio94300.resetTrackInfoState(this.this$0);
        this.this$0.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Shoutcast info does not apply to metadata read from the file, so it is cleared.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Radio94300.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio94300.prepareTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
