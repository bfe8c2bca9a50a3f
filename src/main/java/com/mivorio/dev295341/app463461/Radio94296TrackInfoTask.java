package com.mivorio.dev295341.app463461;

/**
 * Shows track info built only from the item's title and description, logged as the
 * AssetFileDescriptor error path.
 */
final class Radio94296TrackInfoTask implements Runnable {
	
	private final Radio94296 radio;
	private final AudioItem item;
	
	Radio94296TrackInfoTask(Radio94296 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
    public final void run() {
		// No metadata available: show the track info with the item's own fields only.
		radio.removeDialog(3);
		Radio94296.resetTrackInfoState(radio);
		// Here the dialog is prepared before the fields are set, unlike in
		// Radio94296MetadataCallback.
		Radio94296.prepareTrackInfoDialog(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio94296.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		
		// Create and show the dialog.
		radio.showDialog(2);
        Analytics.logEvent(
                "Radio",
                "Show Track Info",
                "Error (AssetFileDescriptor)"
        );
	}
}
