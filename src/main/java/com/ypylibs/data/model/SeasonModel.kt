/*
 * A season with name, image, description, series and creation time, parcelled as JSON; strDate is
 * transient, so Gson skips it and a parcel drops it.
 */
package com.ypylibs.data.model

class SeasonModel(
    id: Long = 0,
    var name: String? = null,
    var img: String? = null,
    var des: String? = null,
    var series: String? = null,
    var createdAt: String? = null
) : BaseModel(id) {
    @Transient
    var strDate: String? = null

    companion object {
        @JvmField
        val CREATOR = JsonCreator(SeasonModel::class.java)
    }
}
