/*
 * A movie with name, image and description, parcelled as JSON via BaseModel.JsonCreator; the Int
 * constructor sets only the id, and artWork returns img.
 */
package com.ypylibs.data.model

class MovieModel(id: Long = 0, var name: String? = null, var img: String? = null, var des: String? = null) : BaseModel(id) {
    var isFavorite: Boolean = false

    constructor(index: Int) : this(index.toLong())

    val artWork: String? get() = img

    companion object {
        @JvmField
        val CREATOR = JsonCreator(MovieModel::class.java)
    }
}
