/*
 * Passes the result of a MetadataFetchTask for one item back to Radio94275. A track-info result
 * goes to showTrackInfo with the item. An error only records its url argument.
 */
package com.mivorio.dev295341.app463461;

final class Radio94275StreamInfoCallback implements MetadataFetchTask.Callback {
    final Radio94275 radio;
    final AudioItem item;

    Radio94275StreamInfoCallback(Radio94275 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code) {
        // Only these two error codes keep the returned text.
        if (code != MetadataFetchTask.ERROR_NOT_STATUS && code != MetadataFetchTask.ERROR_NO_BODY) {
            return;
        }
        // The url argument is stored in lastBadHtml. Any other code leaves the earlier value in
        // place.
        this.radio.lastBadHtml = url;
    }

    @Override
    public final void onTrackInfo(AudioResource resource) {
        this.radio.showTrackInfo(this.item, resource);
    }
}
