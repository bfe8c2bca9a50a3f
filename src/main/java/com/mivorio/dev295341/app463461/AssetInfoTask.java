package com.mivorio.dev295341.app463461;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of a track shipped in the assets; the file descriptor is closed once read.
 */
public class AssetInfoTask extends TagInfoTask<AssetFileDescriptor> {
    public AssetInfoTask(AudioResourceCallback callback) {
        super(callback, null);
    }

    public AssetInfoTask(MetadataCallback callback) {
        super(null, callback);
    }

    /**
     * The descriptor is closed whether or not setDataSource throws, and an IOException from the
     * close is dropped.
     */
    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) {
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        } finally {
            try {
                asset.close();
            } catch (IOException e) {
                // already read
            }
        }
    }
}
