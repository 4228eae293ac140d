/*
 * Fills the sliding menu from the menu held in MenuStore, with the main items and the footer items
 * each in their own vertical list. A chosen item goes to the host activity's openHostedItem.
 */
package com.obvono.nuaandroid.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.location.MenuItem
import app.menu.adapter.MenuAdapter
import app.menu.adapter.MenuLinkClickListener
import app.session.MenuStore
import com.obvono.jinga.prod.R

/**
 * The sliding menu's content: the menu's items, its footer items and the link to the site's start.
 */
class BaseMenuFragment : Fragment() {

    /** The activity that opens a chosen item. */
    interface MenuListener {
        fun openHostedItem(item: MenuItem)
    }

    interface OnMenuActionListener {
        fun onMenuItemSelected(item: MenuItem)
    }

    /**
     * This listener is shared by both MenuAdapters. When the host activity does not implement
     * MenuListener, a selection does nothing.
     */
    private val menuActionListener = object : OnMenuActionListener {
        override fun onMenuItemSelected(item: MenuItem) {
            (activity as? MenuListener)?.openHostedItem(item)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_menu, container, false)
        val menu = MenuStore.instance.menu
        // With no stored menu both lists show empty instead of failing. The lists are filled only
        // when the view is created, so a later change to the menu shows up only after the view is
        // created again.
        showItems(view.findViewById(R.id.menu_list), menu?.menuItems ?: emptyList())
        showItems(view.findViewById(R.id.footer_list), menu?.footerItems ?: emptyList())
        view.findViewById<View>(R.id.menu_link).setOnClickListener(MenuLinkClickListener(this))
        return view
    }

    private fun showItems(list: RecyclerView, items: List<MenuItem>) {
        list.layoutManager = LinearLayoutManager(list.context)
        list.adapter = MenuAdapter(items, menuActionListener)
    }
}
