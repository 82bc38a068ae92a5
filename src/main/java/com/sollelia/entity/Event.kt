/*
 * Holds one event as a record that Gson maps from JSON keys such as "when" and "exist_face_rec",
 * ORMLite stores in table_events keyed by event_id, and Parcelable passes between Android
 * components. writeToParcel and the nested Creator must write and read the six fields in the same
 * order.
 */
package com.sollelia.entity

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "table_events")
data class Event(
        @Expose(serialize = true)
        @SerializedName("event_id")
        @DatabaseField(columnName = EVENT_ID, id = true)
        var eventId: Long = 0,
        /**
         * Event name
         */
        @Expose(serialize = true)
        @SerializedName("name")
        @DatabaseField(columnName = "name")
        var name: String? = null,
        /**
         * began to happen
         */
        @Expose(serialize = true)
        @SerializedName("when")
        @DatabaseField(columnName = "when_start")
        var whenStart: Long = 0,
        /**
         * address location event
         */
        @Expose(serialize = true)
        @SerializedName("address")
        @DatabaseField(columnName = "address")
        var address: String? = null,
        /**
         * is Event have Sold ticket (onsale or not)
         */
        @Expose(serialize = true)
        @SerializedName("is_sold_ticket")
        @DatabaseField(columnName = "is_sold_ticket")
        var isSoldTicket: Boolean = true,
        /**
         * check if event supports face scan
         */
        @Expose(serialize = true)
        @SerializedName("exist_face_rec")
        @DatabaseField(columnName = "exist_face_rec")
        var supportsFaceScan: Boolean = false
): Parcelable {


    override fun describeContents(): Int {
        return 0
    }

    /**
     * Booleans are written as the ints 1 or 0. The order here is the order createFromParcel reads
     * back, so adding a field means changing both methods.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(eventId)
        parcel.writeString(name)
        parcel.writeLong(whenStart)
        parcel.writeString(address)
        parcel.writeInt(if (isSoldTicket) 1 else 0)
        parcel.writeInt(if (supportsFaceScan) 1 else 0)
    }

    class Creator : Parcelable.Creator<Event> {
        override fun createFromParcel(parcel: Parcel): Event {
            // Reads follow the constructor's argument order, which matches writeToParcel. Any
            // nonzero int becomes true, so a written 1 restores true and a 0 restores false.
            // Strings may come back null, which the nullable name and address accept.
            return Event(parcel.readLong(),
                    parcel.readString(),
                    parcel.readLong(),
                    parcel.readString(),
                    parcel.readInt() != 0,
                    parcel.readInt() != 0)
        }

        override fun newArray(size: Int): Array<Event?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        const val EVENT_ID = "event_id"
        const val EVENT_OBJ = "event_obj"
        const val EVENT_SUPPORTS_FACE_SCAN = "supports_face_scan"
        const val EVENT_TIME = "event_time"

        @JvmField val CREATOR: Parcelable.Creator<Event> = Creator()
    }
}
