/*
 * Abstract ContentProvider base keeping a ThreadLocal Boolean flag, one value per thread.
 */
package com.mivorio.dev295341.app463461;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider
        extends ContentProvider {
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();

}
