/*
 * A genre with name and image, parcelled as JSON through BaseModel.JsonCreator.
 */
package com.ypylibs.data.model

class GenreModel(id: Long = 0, var name: String? = null, var img: String? = null) : BaseModel(id) {
    companion object {
        @JvmField
        val CREATOR = JsonCreator(GenreModel::class.java)
    }
}
