/*
 * A series with its season count, parcelled as JSON via BaseModel.JsonCreator; strDate is
 * transient, so Gson skips it and a parcelled copy comes back without it; the Int constructor sets
 * only the id and artWork returns img.
 */
package com.ypylibs.data.model

class SeriesModel(
    id: Long = 0,
    var name: String? = null,
    var img: String? = null,
    var des: String? = null,
    var numSeason: Long = 0,
    var createdAt: String? = null
) : BaseModel(id) {
    @Transient
    var strDate: String? = null

    constructor(index: Int) : this(index.toLong())

    val artWork: String? get() = img

    companion object {
        @JvmField
        val CREATOR = JsonCreator(SeriesModel::class.java)
    }
}
