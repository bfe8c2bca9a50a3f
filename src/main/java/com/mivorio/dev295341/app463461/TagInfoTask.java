/*
 * Reads a track's tags with MediaMetadataRetriever on the background step and hands what it builds
 * to a callback on the result step. Subclasses choose the source type P and point the retriever at
 * it in setDataSource. Whether metadataCallback is set decides both which object doInBackground
 * builds and which cast onPostExecute makes, so the two must stay paired.
 */
package com.mivorio.dev295341.app463461;

import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads a track file's tags through MediaMetadataRetriever and reports them: as MediaMetadata (artist,
 * album, year) to a MetadataCallback, or as an AudioResource (song title, bitrate) to an
 * AudioResourceCallback; null when the file cannot be read.
 */
abstract class TagInfoTask<P> extends AutoPlayTaskRunner<P, Object> {
    private final AudioResourceCallback resourceCallback;
    private final MetadataCallback metadataCallback;

    TagInfoTask(AudioResourceCallback resourceCallback, MetadataCallback metadataCallback) {
        this.resourceCallback = resourceCallback;
        this.metadataCallback = metadataCallback;
    }

    abstract void setDataSource(MediaMetadataRetriever retriever, P source);

    @Override
    protected Object doInBackground(P... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, sources[0]);
            if (metadataCallback != null) {
                MediaMetadata metadata = new MediaMetadata();
                metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
                metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
                metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
                return metadata;
            }
            AudioResource resource = new AudioResource(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE));
            String bitrate = tag(retriever, MediaMetadataRetriever.METADATA_KEY_BITRATE);
            // The tag is in bits per second, so integer division gives kbps: "128000" becomes 128.
            // An empty tag gives 0; a non-numeric one throws NumberFormatException, which the
            // catch below turns into a null result.
            resource.bitrate = bitrate.length() > 0 ? Integer.parseInt(bitrate) / 1000 : 0;
            return resource;
        } catch (RuntimeException e) {
            return null;
        } finally {
            // release declares IOException and must run on success and failure alike, hence its
            // own try inside finally.
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    @Override
    protected void onPostExecute(Object result) {
        // A null from a failed read reaches the callback as null.
        if (metadataCallback != null) {
            metadataCallback.onMetadata((MediaMetadata) result);
        } else {
            resourceCallback.onTrackInfo((AudioResource) result);
        }
    }
}
