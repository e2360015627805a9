/*
 * Builds the sale function's pager from stored data, with no request of its own. The Functions
 * argument and the stored login's exhibitors list feed an adapter that makes one SalesListFragment
 * page per exhibitor.
 */
package com.wellano.joinevent.main.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.wellano.joinevent.R
import com.wellano.joinevent.data.storage.sharepreference.JoinEventSharePreference
import com.wellano.joinevent.network.entity.Functions

/**
 * The sale function's screen: one SalesListFragment page per exhibitor of the login, titled with
 * the exhibitor's name.
 */
class SalesMainFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_sales_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The argument must be stored under "function" and hold a Functions value, or the cast
        // throws.
        val function = requireArguments().get("function") as Functions
        // Throws if no login result is stored.
        val exhibitors = JoinEventSharePreference.getLoginResult(requireContext())!!.exhibitors
        view.findViewById<ViewPager>(R.id.vp_salesmainfragment).adapter =
            object : FragmentPagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                override fun getCount() = exhibitors.size
                // FragmentPagerAdapter calls this only when the child manager has no fragment for
                // the position yet.
                override fun getItem(position: Int) = SalesListFragment(function, exhibitors[position])
                override fun getPageTitle(position: Int) = exhibitors[position].name
            }
    }
}
