/*
 * Ticket is a row that ORMLite maps to table_tickets and a JSON object that Gson maps, and it can
 * be passed between Android components as a Parcelable. Each constructor property carries its
 * column name and its JSON key. writeToParcel and the nested Creator move the same twenty
 * constructor values in one fixed order, so the two must be changed together. scanTime is declared
 * outside the constructor, so it is stored in the database and read from JSON but is not in the
 * Parcel or in the data class equals, copy or toString.
 */
package com.sollelia.entity

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/**
 * id is assigned by ORMLite on insert and, with serialize = false, is left out of JSON output when
 * Gson is built to honour Expose. ticket_id is the key shared with JSON, and its column is unique,
 * so the database rejects a second row with the same value.
 */
@DatabaseTable(tableName = "table_tickets")
data class Ticket(

        @DatabaseField(
                generatedId = true
        )
        @Expose(serialize = false)
        var id: Int = 0, // local

        @DatabaseField(
                columnName = "ticket_id",
                unique = true
        )
        @Expose(serialize = true)
        @SerializedName("ticket_id")
        var ticket_id: Int = 0,

        @DatabaseField(columnName = "type")
        @Expose(serialize = true)
        @SerializedName("type")
        var type: String? = null,

        @DatabaseField(columnName = "type_id")
        @Expose(serialize = true)
        @SerializedName("type_id")
        var typeId: Int = 0,

        @DatabaseField(columnName = "name")
        @Expose(serialize = true)
        @SerializedName("name")
        var name: String? = null,

        @DatabaseField(columnName = "surname")
        @Expose(serialize = true)
        @SerializedName("surname")
        var surname: String? = null,

        @DatabaseField(columnName = "user_status")
        @Expose(serialize = true)
        @SerializedName("user_status")
        var userStatus: String? = null,

        @DatabaseField(columnName = "user_help")
        @Expose(serialize = true)
        @SerializedName("user_help")
        var userHelp: String? = null,

        @DatabaseField(columnName = "avatar")
        @Expose(serialize = true)
        @SerializedName("avatar")
        var avatar: String? = null,

        @DatabaseField(columnName = "email")
        @Expose(serialize = true)
        @SerializedName("email")
        var email: String? = null,

        @DatabaseField(columnName = "phone")
        @Expose(serialize = true)
        @SerializedName("phone")
        var phone: String? = null,

        @DatabaseField(columnName = "company")
        @Expose(serialize = true)
        @SerializedName("company")
        var company: String? = null,

        @DatabaseField(columnName = "status")
        @Expose(serialize = true)
        @SerializedName("status")
        var status: Int = 0,

        @DatabaseField(columnName = "qr")
        @Expose(serialize = true)
        @SerializedName("qr")
        var qr: String? = null,

        @DatabaseField(columnName = "payment_id")
        @Expose(serialize = true)
        @SerializedName("payment_id")
        var paymentid: Int = 0,

        @DatabaseField(columnName = "event_id")
        @Expose(serialize = true)
        @SerializedName("event_id")
        var eventid: Int = 0,

        @DatabaseField(columnName = "price")
        @Expose(serialize = true)
        @SerializedName("price")
        var price: Int = 0,

        @DatabaseField(columnName = "needSynch"
            , defaultValue = "0"
        )
        @Expose(serialize = true)
        @SerializedName("needSynch")
        var needSynch: Int = 0,

        @DatabaseField(columnName = "scannerId")
        @Expose(serialize = true)
        @SerializedName("scannerId")
        var scannerId: String? = null,

        @DatabaseField(columnName = "currency")
        @Expose(serialize = true)
        @SerializedName("currency")
        var currency: String? = null


) : Parcelable {

    @Expose(serialize = true)
    @SerializedName("scan_time")
    @DatabaseField(columnName = "scan_time")
    private var scanTime: Long = 0

    // Scan time is stored in seconds; returned in milliseconds
    private fun getScanTime(): Long {
        return if (scanTime != 0L) {
            // For example, a stored value of 90 is returned as 90000.
            scanTime * 1000
        } else 0
    }

    // Returns 0 because none of the values written to the Parcel is a file descriptor.
    override fun describeContents() = 0

    // Writes twenty values, ints and nullable strings, in constructor order. createFromParcel
    // reads them back by position, so one mismatch shifts every value after it.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeInt(ticket_id)
        dest.writeString(type)
        dest.writeInt(typeId)
        dest.writeString(name)
        dest.writeString(surname)
        dest.writeString(userStatus)
        dest.writeString(userHelp)
        dest.writeString(avatar)
        dest.writeString(email)
        dest.writeString(phone)
        dest.writeString(company)
        dest.writeInt(status)
        dest.writeString(qr)
        dest.writeInt(paymentid)
        dest.writeInt(eventid)
        dest.writeInt(price)
        // The needSynch column is created with a default of 0, so rows inserted without it read
        // back as 0.
        dest.writeInt(needSynch)
        dest.writeString(scannerId)
        dest.writeString(currency)



    }

    companion object {

        /**
         * JvmField exposes CREATOR as a static field, which is the name Android looks up when it
         * rebuilds a Ticket from a Parcel.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Ticket> = Creator()
    }

    class Creator : Parcelable.Creator<Ticket> {
        override fun createFromParcel(`in`: Parcel): Ticket {
            // The arguments are positional and follow the constructor order from id through
            // currency, so each read must match the write at the same position. scanTime is not
            // read, so it keeps its default of 0.
            return Ticket(`in`.readInt(),
                    `in`.readInt(),
                    `in`.readString(),
                    `in`.readInt(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readInt(),
                    `in`.readString(),
                    `in`.readInt(),
                    `in`.readInt(),
                    `in`.readInt(),
                    `in`.readInt(),
                    `in`.readString(),
                    `in`.readString()
            )
        }


        override fun newArray(size: Int): Array<Ticket?> {
            // Returns an array of nulls of the requested size for the Parcel framework to fill.
            return arrayOfNulls(size)
        }

    }


}
