/*
 * Helpers for the nullable-object layout, which is an int flag followed by the object's own
 * fields, and for checking that a received message was read to its end.
 */
package com.google.android.play.deku;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

/** Reads and writes the parcel layout shared with the controller. */
public final class ParcelHelper {
    /** The client version that connect sends. */
    public static final int CLIENT_VERSION = 18;

    private ParcelHelper() {
    }

    /** Writes int 1 then the object, or int 0 for null. */
    public static void writeParcelable(Parcel parcel, Parcelable parcelable) {
        if (parcelable == null) {
            parcel.writeInt(0);
            return;
        }
        parcel.writeInt(1);
        parcelable.writeToParcel(parcel, 0);
    }

    /** Reads what writeParcelable wrote: null after int 0. */
    public static <T extends Parcelable> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
        return parcel.readInt() == 0 ? null : creator.createFromParcel(parcel);
    }

    /** Ends a message; data left unread means the sender used another layout. */
    public static void finishRead(Parcel parcel) {
        // dataAvail counts the bytes between the read position and the end. For example, 4 bytes
        // left after the last field throws with unread size 4, so call this only after every field
        // has been read.
        int unread = parcel.dataAvail();
        if (unread > 0) {
            throw new BadParcelableException("Parcel data not fully consumed, unread size: " + unread);
        }
    }
}
