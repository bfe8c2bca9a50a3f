package com.mivorio.dev295341.app463461;

import android.os.AsyncTask;

/**
 * A background task that looks up a track's info; the radio screens keep the running one in a field
 * so that it can be cancelled.
 */
public abstract class AutoPlayTaskRunner<P, R> extends AsyncTask<P, Void, R> {
}
