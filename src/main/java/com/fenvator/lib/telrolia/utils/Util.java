/*
 * Static helpers for null-aware equality and emptiness checks, reading a float resource, writing
 * and reading an optional Date to a Parcel, and pulling optional strings from JSON or any object.
 * parcelDate and unparcelDate must be called as a pair, in the same order.
 */
package com.fenvator.lib.telrolia.utils;

import android.content.res.Resources;
import android.os.Parcel;
import android.util.TypedValue;

import java.util.Collection;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API to handle some common operations.
 */
public class Util {

    private Util() {
        // Intentionally empty.
    }

    public static boolean isEqualNullSafe(final Object object1, final Object object2) {
        return (object1 == null) ? (object2 == null) : object1.equals(object2);
    }

    public static boolean isNullOrEmpty(final CharSequence sequence) {
        return (sequence == null) || (sequence.length() == 0);
    }

    public static boolean isNullOrEmpty(final Collection<?> collection) {
        return (collection == null) || collection.isEmpty();
    }

    public static float getFloatResource(final Resources resources, final int resourceId) throws
            Resources.NotFoundException {
        final TypedValue typedValue = new TypedValue();
        // Passing false leaves resource references unresolved, so the resource must hold the float
        // value directly.
        resources.getValue(resourceId, typedValue, false);
        return typedValue.getFloat();
    }

    public static void parcelDate(final Parcel dest, final Date date) {
        // The flag lets unparcelDate tell null from a date: null writes only 0, while a date
        // writes 1 followed by its epoch milliseconds.
        dest.writeByte((byte) ((date != null) ? 1 : 0));
        if (date != null) {
            dest.writeLong(date.getTime());
        }
    }

    public static Date unparcelDate(final Parcel source) {
        // Any nonzero flag means a long follows.
        if (source.readByte() != 0) {
            return new Date(source.readLong());
        }
        return null;
    }

    public static String getStringFromJsonWithNull(final JSONObject jsonObject, final String key)
            throws JSONException {
        // isNull is true for both a missing key and a JSON null, so both yield null.
        return jsonObject.isNull(key) ? null : jsonObject.getString(key);
    }

    public static String getStringWithDefault(final Object object, final String defaultValue) {
        // For example, 42 becomes "42"; only null falls back to the default.
        return (object != null) ? String.valueOf(object) : defaultValue;
    }
}
