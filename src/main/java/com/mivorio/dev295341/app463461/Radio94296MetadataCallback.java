package com.mivorio.dev295341.app463461;

final class Radio94296MetadataCallback implements MetadataCallback {
	
	private final Radio94296 outer;
	private final AudioItem item;
	
	Radio94296MetadataCallback(Radio94296 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	/**
	 * The metadata-driven path of showing track info; a null metadata gives the same empty fields
	 * as Radio94296TrackInfoTask.
	 */
	@Override
	public final void onMetadata(MediaMetadata metadata) {
		// Update the track info dialog
		outer.removeDialog(3);
		// The track-info state is reset before the track fields change and the views updated
		// afterwards, then the dialog is prepared before it is shown.
		Radio94296.resetTrackInfoState(outer);
		outer.trackInfoTitle = item.title;
		if (metadata != null) {
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio94296.updateTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		Radio94296.prepareTrackInfoDialog(outer);

		// Create and show the dialog.
		outer.showDialog(2);
        Analytics.logEvent(
                "Radio",
                "Show Track Info",
                "MediaMetadata"
        );
	}
}
