package com.obvono.nuaandroid.activities

import app.belmetra.BaseTurbolinksActivity
import com.obvono.jinga.prod.R

/**
 * The main web screen: the site in the Turbolinks session.
 */
class MainActivity : BaseTurbolinksActivity() {
    override val layoutResId: Int
        get() = R.layout.activity_main
}
