/* Stand-in for the support library's ArraySet: a working Set. */
package android.support.v4.util;

import java.util.LinkedHashSet;

/**
 * Insertion-ordered, unlike ArraySet.
 */
public class ArraySet<E> extends LinkedHashSet<E> {
}
