// Stand-in for the Android support library's ArraySet: a plain HashSet.
package android.support.v4.util;

import java.util.HashSet;

/**
 * A HashSet here, while the library's ArraySet is array-backed and not a HashSet.
 */
public class ArraySet<E> extends HashSet<E> {
}
