/*
 * A plain ProgressBar subclass with no added behaviour; @JvmOverloads supplies the constructors
 * that XML inflation needs.
 */
package com.alledor.live.tv.ypylibs.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

class CircularProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ProgressBar(context, attrs)
