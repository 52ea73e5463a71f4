package com.ypylibs.domain.entity

/** A request's progress: state 0 loading, 1 done, 2 failed with msg. */
class YPYResponse(val state: Int, val msg: String? = null)
