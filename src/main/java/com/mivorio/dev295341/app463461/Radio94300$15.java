package com.mivorio.dev295341.app463461;

final class Radio94300$15
implements MetadataFetchTask.Callback {
    final Radio94300 this$0;

    final AudioItem item;

    Radio94300$15(Radio94300 radio94300, AudioItem audioItem) {
        this.this$0 = radio94300;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(AudioResource expandedResponse) {
        // Shows the expanded metadata for the item this listener was created with.
        this.this$0.showTrackInfo(this.item, expandedResponse);
    }

    @Override
    public final void onError(String response, int info) {
        // Only error codes -3 and -1 keep the response text. Any other code is ignored.
        if (info == -3 || info == -1) {
            this.this$0.lastBadHtml = response;
            return;
        }
        return;
    }
}
