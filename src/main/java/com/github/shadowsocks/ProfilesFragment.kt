/*
 * Lists the nodes of the last query, each row labelled with its name (or its host when the name is
 * empty) and a flag picked from AreaConstant.areaIconMap by its countryIcon. A tap stores the
 * node's id, starts connecting through MainActivity and replaces this page with a fresh
 * MainFragment; back does the same swap without connecting.
 */
package com.github.shadowsocks

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.utils.AreaConstant

/** The node list with flags; a tap connects that node and goes back to the main page. */
class ProfilesFragment : ToolbarFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.layout_profiles, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.title = "Nodes"
        // Before any query has answered, the list is simply empty.
        val profiles = ProfileManager.activeProfiles ?: emptyList()
        val list = view.findViewById<ListView>(R.id.list)
        // The list is captured once here, so a later node query does not change the rows until the
        // page is rebuilt.
        list.adapter = object : ArrayAdapter<Profile>(view.context, android.R.layout.simple_list_item_1, profiles) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                (super.getView(position, convertView, parent) as TextView).apply {
                    text = profiles[position].formattedName
                    // A countryIcon missing from the map falls back to the white color resource as
                    // the drawable.
                    val flag = AreaConstant.areaIconMap[profiles[position].countryIcon] ?: R.color.white
                    setCompoundDrawablesWithIntrinsicBounds(flag, 0, 0, 0)
                }
        }
        // switchProfile must come first, because connect reads the chosen profile from
        // DataStore.profileId.
        list.setOnItemClickListener { _, _, position, _ ->
            Core.switchProfile(profiles[position].id)
            (activity as MainActivity).connect()
            (activity as MainActivity).displayFragment(MainFragment())
        }
    }

    override fun onBackPressed(): Boolean {
        (activity as MainActivity).displayFragment(MainFragment())
        // Returning true keeps MainActivity from running the default back.
        return true
    }
}
