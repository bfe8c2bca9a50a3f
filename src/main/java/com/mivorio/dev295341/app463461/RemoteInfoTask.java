/*
 * Points the tag-reading task at a web address; each constructor fills one of the two callback
 * slots of TagInfoTask and passes null for the other.
 */
package com.mivorio.dev295341.app463461;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/**
 * Reads the tags of a track file on the web.
 */
public class RemoteInfoTask extends TagInfoTask<String> {
    public RemoteInfoTask(AudioResourceCallback callback) {
        super(callback, null);
    }

    public RemoteInfoTask(MetadataCallback callback) {
        super(null, callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
