/*
 * Passes fetched stream info to the radio screen's showTrackInfo together with the stored item. On
 * failure it records the URL in lastBadHtml, but only for ERROR_NOT_STATUS or ERROR_NO_BODY.
 */
package com.mivorio.dev295341.app463461;

final class Radio94296StreamInfoCallback implements MetadataFetchTask.Callback {
	
	private final Radio94296 radio;
	private final AudioItem item;
	
	Radio94296StreamInfoCallback(Radio94296 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(AudioResource resource) {
		radio.showTrackInfo(item, resource);
	}
	
	@Override
	public final void onError(String url, int errorNumber) {
		if (errorNumber == MetadataFetchTask.ERROR_NOT_STATUS || errorNumber == MetadataFetchTask.ERROR_NO_BODY) {
			radio.lastBadHtml = url;
		}
	}
}
