package com.alledor.live.tv.core.listener

import java.util.ArrayList

/** A page's list as it arrives: the cached one first (isGetNew false), then the fresh one (isGetNew true). */
interface OnDataLoadedListener<T> {
    fun onDataLoaded(items: ArrayList<T>?, total: Int, isGetNew: Boolean, refresh: Boolean)
}
