/*
 * Hands the result of a metadata fetch for one track to the radio screen. Track info goes to
 * showTrackInfo together with that track, and the listed error codes record the failing URL in
 * lastBadHtml.
 */
package com.mivorio.dev295341.app463461;

final class Radio94300StreamInfoCallback
implements MetadataFetchTask.Callback {
    final Radio94300 radio;

    final AudioItem item;

    Radio94300StreamInfoCallback(Radio94300 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(AudioResource resource) {
        this.radio.showTrackInfo(this.item, resource);
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 keep the URL. Any other code is ignored.
        if (code == MetadataFetchTask.ERROR_NOT_STATUS || code == MetadataFetchTask.ERROR_NO_BODY) {
            this.radio.lastBadHtml = url;
        }
    }
}
