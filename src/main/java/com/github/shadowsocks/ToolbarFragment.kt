package com.github.shadowsocks

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

/** A MainActivity page with its own toolbar (R.id.toolbar in its layout). */
open class ToolbarFragment : Fragment() {
    lateinit var toolbar: Toolbar

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(R.id.toolbar)
    }

    /** True when the page handled back itself. */
    open fun onBackPressed(): Boolean = false
}
