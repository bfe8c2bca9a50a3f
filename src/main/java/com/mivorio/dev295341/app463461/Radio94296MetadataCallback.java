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
		// The theme is cached before the track fields change and loaded again afterwards, then
		// applied before the dialog is shown.
		outer.cachePlayerAppTheme();
		outer.trackInfoTitle = item.title;
		if (metadata != null) {
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoGenre = metadata.genre;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoGenre = "";
		}
		outer.trackInfoComment = "";
		outer.trackInfoDescription = item.description;
		outer.loadPlayerAppTheme();
		outer.trackInfoUpdated = true;
		outer.applyAppTheme();

		// Create and show the dialog.
		outer.showDialog(2);
        Analytics.logEvent(
                "Radio",
                "Show Track Info",
                "MediaMetadata"
        );
	}
}
