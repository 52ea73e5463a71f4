/*
 * Shows a read-only detail page from four strings in its arguments bundle. newInstance stores
 * name, sub, img and des under private keys, and onViewCreated reads them back into the views. The
 * description is passed through TextFilter.fromHtml and shown as trimmed plain text.
 */
package com.alledor.live.tv.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.alledor.live.tv.R
import com.alledor.live.tv.utils.image.ImageLoader
import com.library.base.utils.TextFilter

/** The plain detail of a movie or a season: image, name, a subtitle (the season's series) and description. */
class DetailFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_detail, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Throws when no arguments bundle was set, the way newInstance sets one.
        val args = requireArguments()
        view.findViewById<TextView>(R.id.mTvDetailName).text = args.getString(KEY_NAME)
        // A null sub, as movies pass, leaves the subtitle empty.
        view.findViewById<TextView>(R.id.mTvDetailSub).text = args.getString(KEY_SUB)
        // A null des becomes an empty string before parsing; the result is turned into a String
        // and trimmed of leading and trailing whitespace.
        view.findViewById<TextView>(R.id.mTvDetailDes).text = TextFilter.fromHtml(args.getString(KEY_DES) ?: "").toString().trim()
        ImageLoader.displayImage(requireContext(), view.findViewById<ImageView>(R.id.mImgDetail), args.getString(KEY_IMG),
                placeholderRes = R.drawable.logo_splash)
    }

    companion object {
        private const val KEY_NAME = "name"
        private const val KEY_SUB = "sub"
        private const val KEY_IMG = "img"
        private const val KEY_DES = "des"

        fun newInstance(name: String?, sub: String?, img: String?, des: String?) = DetailFragment().apply {
            arguments = Bundle().apply {
                putString(KEY_NAME, name)
                putString(KEY_SUB, sub)
                putString(KEY_IMG, img)
                putString(KEY_DES, des)
            }
        }
    }
}
