/*
 * Formats SparseArray and SparseBooleanArray contents as readable strings for logging. Entries are
 * walked in index order, which is ascending key order. Output looks like {3 => abc, 7 => null}; a
 * null array prints as null and an empty one as {}.
 */
package net.brilazo.yottaincident.utils;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

public class PrintSparseArrays {
    public static String sparseArrayToString(SparseArray<?> sparseArray) {
        StringBuilder sb = new StringBuilder();

        if (sparseArray == null) {
            return "null";
        } else {
            sb.append('{');

            for(int i = 0; i < sparseArray.size(); ++i) {
                sb.append(sparseArray.keyAt(i));
                sb.append(" => ");
                if (sparseArray.valueAt(i) == null) {
                    sb.append("null");
                } else {
                    Object value = sparseArray.valueAt(i);

                    // A SparseBooleanArray held as a value is expanded with the boolean formatter.
                    // For example, key 2 holding true at key 5 prints as 2 => {5 => true}; other
                    // values use their own toString.
                    if (value instanceof SparseBooleanArray) {
                        sb.append(sparseBooleanArrayToString((SparseBooleanArray)value));
                    } else {
                        sb.append(sparseArray.valueAt(i).toString());
                    }
                }

                // The separator is written only between entries, never after the last one.
                if (i < sparseArray.size() - 1) {
                    sb.append(", ");
                }
            }

            sb.append('}');
            return sb.toString();
        }
    }

    public static String sparseBooleanArrayToString(SparseBooleanArray sparseArray) {
        StringBuilder sb = new StringBuilder();
        if (sparseArray == null) {
            return "null";
        } else {
            sb.append('{');

            for(int i = 0; i < sparseArray.size(); ++i) {
                sb.append(sparseArray.keyAt(i));
                sb.append(" => ");
                sb.append(sparseArray.valueAt(i));


                if (i < sparseArray.size() - 1) {
                    sb.append(", ");
                }
            }

            sb.append('}');
            return sb.toString();
        }
    }
}
