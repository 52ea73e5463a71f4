package com.alledor.live.tv.listener

import com.ypylibs.data.model.MovieModel

/** The favourite heart of a movie cell: added is the state the user asks for. */
interface OnMovieSelectedListener {
    fun onMovieSelected(model: MovieModel, added: Boolean)
}
