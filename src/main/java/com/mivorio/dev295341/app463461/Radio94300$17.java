package com.mivorio.dev295341.app463461;

final class Radio94300$17
implements Runnable {
    final Radio94300 this$0;

    final AudioItem item;

    Radio94300$17(Radio94300 radio94300, AudioItem audioItem) {
        this.this$0 = radio94300;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio94300.resetTrackInfoState(this.this$0);
        // Unlike the metadata path, the dialog is prepared here before the fields are filled in.
        Radio94300.prepareTrackInfoDialog(this.this$0);
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Radio94300.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
