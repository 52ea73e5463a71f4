package com.alledor.live.tv.viewmodel

/** What a page loads: the id of its parent (a genre or a series), 0 when it has none. */
open class PageModelInput {
    var parent: Long = 0

    fun setParentId(id: Long) {
        parent = id
    }
}

class MoviePageModelInput : PageModelInput()

class SeasonPageModelInput : PageModelInput()
