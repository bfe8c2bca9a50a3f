package com.mivorio.dev295341.app463461;

final class Radio94296MetadataCallback implements MetadataCallback {
	
	private final Radio94296 radio;
	private final AudioItem item;
	
	Radio94296MetadataCallback(Radio94296 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/**
	 * The metadata-driven path of showing track info; a null metadata gives the same empty fields
	 * as Radio94296TrackInfoTask.
	 */
	@Override
	public final void onMetadata(MediaMetadata metadata) {
		// Update the track info dialog
		radio.removeDialog(3);
		// The track-info state is reset before the track fields change and the views updated
		// afterwards, then the dialog is prepared before it is shown.
		Radio94296.resetTrackInfoState(radio);
		radio.trackInfoTitle = item.title;
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio94296.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio94296.prepareTrackInfoDialog(radio);

		// Create and show the dialog.
		radio.showDialog(2);
        Analytics.logEvent(
                "Radio",
                "Show Track Info",
                "MediaMetadata"
        );
	}
}
