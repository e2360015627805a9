/*
 * Only inflates activity_main; its nav host fragment, nav_host_fragment, carries all navigation,
 * and the tests reach screens through it.
 */
package com.wellano.joinevent.main.view.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.wellano.joinevent.R

/**
 * Hosts the navigation graph, from MainFragment on.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }
}
