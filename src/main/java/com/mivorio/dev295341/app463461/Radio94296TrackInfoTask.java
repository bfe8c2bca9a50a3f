package com.mivorio.dev295341.app463461;

/**
 * Shows track info built only from the item's title and description, logged as the
 * AssetFileDescriptor error path.
 */
final class Radio94296TrackInfoTask implements Runnable {
	
	private final Radio94296 outer;
	private final AudioItem item;
	
	Radio94296TrackInfoTask(Radio94296 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
    public final void run() {
		// No metadata available: show the track info with the item's own fields only.
		outer.removeDialog(3);
		Radio94296.resetTrackInfoState(outer);
		// Here the dialog is prepared before the fields are set, unlike in
		// Radio94296MetadataCallback.
		Radio94296.prepareTrackInfoDialog(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio94296.updateTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		
		// Create and show the dialog.
		outer.showDialog(2);
        Analytics.logEvent(
                "Radio",
                "Show Track Info",
                "Error (AssetFileDescriptor)"
        );
	}
}
