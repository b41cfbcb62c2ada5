/*
 * Holds the parameters of a report list query and can be passed through a Parcel. writeToParcel
 * writes the fields in a fixed order and the parcel constructor reads them back in that same
 * order. copyWith builds a new instance that shares the mutable collections with the original.
 */
package com.zalrevio.mobileplatform.report.entity

import android.os.Parcel
import android.os.Parcelable

class FilterBean() : Parcelable {
    /**
     * Defaults: type RECEIVED, 20 per page, BACKWARD direction and LIST source, with the enums
     * stored as ordinals.
     */
    var type = ListType.RECEIVED.value()
    var pageSize = 20
    var users = arrayListOf<String>()
    var startTime = ""
    var endTime = ""
    var queryKey = ""
    /**
     * Because this is an ordinal, reordering the QueryDirect constants changes what stored values
     * mean.
     */
    var queryDirect = QueryDirect.BACKWARD.ordinal
    var totalCount = 0
    var from = FromType.LIST.ordinal
    var list: ArrayList<ReportBean>? = null
    var pullWay: PullWay? = null

    /**
     * Reads must match the write order in writeToParcel exactly. Each readString()!! throws if the
     * parcel holds null there.
     */
    constructor(parcel: Parcel) : this() {
        type = parcel.readInt()
        pageSize = parcel.readInt()
        // Fills the existing users list rather than replacing it.
        parcel.readStringList(users)
        startTime = parcel.readString()!!
        endTime = parcel.readString()!!
        queryKey = parcel.readString()!!
        queryDirect = parcel.readInt()
        totalCount = parcel.readInt()
        list = parcel.readArrayList(ReportBean::class.java.classLoader) as ArrayList<ReportBean>?
        from = parcel.readInt()
    }

    /**
     * Makes a shallow copy: users and list are the same objects in both instances, so changing one
     * affects the other.
     */
    fun copyWith(): FilterBean {
        val query = FilterBean()
        query.type = type
        query.pageSize = pageSize
        query.users = users
        query.startTime = startTime
        query.endTime = endTime
        query.queryKey = queryKey
        query.queryDirect = queryDirect
        query.totalCount = totalCount
        query.list = list
        query.pullWay = pullWay
        query.from = from
        return query
    }


    /**
     * Any new field must go at the same position here and in the parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(type)
        parcel.writeInt(pageSize)
        parcel.writeStringList(users)
        parcel.writeString(startTime)
        parcel.writeString(endTime)
        parcel.writeString(queryKey)
        parcel.writeInt(queryDirect)
        parcel.writeInt(totalCount)
        parcel.writeList(list)
        parcel.writeInt(from)

    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Lets the Parcelable machinery rebuild instances through the parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<FilterBean> {
        override fun createFromParcel(parcel: Parcel): FilterBean {
            return FilterBean(parcel)
        }

        override fun newArray(size: Int): Array<FilterBean?> {
            return arrayOfNulls(size)
        }
    }

}
