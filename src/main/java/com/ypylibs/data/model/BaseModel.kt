package com.ypylibs.data.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/**
 * Base of the server's models: an id, and a flag for the ad cells that lists mix in. Models travel
 * in bundles as their JSON text.
 */
open class BaseModel(var id: Long = 0) : Parcelable {
    @Transient
    var nativeAds: Boolean = false

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(GSON.toJson(this))
    }

    override fun equals(other: Any?): Boolean =
        other is BaseModel && other.javaClass == javaClass && other.id == id && other.nativeAds == nativeAds

    override fun hashCode(): Int = id.hashCode()

    class JsonCreator<T : BaseModel>(private val clazz: Class<T>) : Parcelable.Creator<T> {
        override fun createFromParcel(source: Parcel): T = GSON.fromJson(source.readString(), clazz)

        @Suppress("UNCHECKED_CAST")
        override fun newArray(size: Int): Array<T?> = java.lang.reflect.Array.newInstance(clazz, size) as Array<T?>
    }

    companion object {
        val GSON = Gson()
    }
}
