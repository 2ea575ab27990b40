/*
 * Shows cards grouped by category. It resolves the SDK instance from its arguments, then builds
 * its view with loadCards. loadCards picks an empty state, a
 * single CategoryFragment, or a tab strip with one CategoryFragment per category. While started,
 * it keeps a NewUpdateHandler listener that reloads the categories on updates, but only while the
 * empty state shows, and reports the card section as loaded on each onStart. onStop removes that
 * listener and reports the section as unloaded, so onStart and onStop must stay paired.
 */
package com.moengage.cards.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.moengage.cards.core.MoECardHelper
import com.moengage.cards.ui.MoECardsUiConstants.MODULE_TAG
import com.moengage.cards.ui.internal.NewUpdateHandler
import com.moengage.cards.ui.internal.getCategoriesForInstance
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.model.SdkInstance

/**
 * Fragment displaying cards grouped by category.
 */
class CardFragment : Fragment() {
    private val logTag = MODULE_TAG + "CardFragment"
    private lateinit var sdkInstance: SdkInstance

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument bundle or key gives null, and null or empty selects the default
        // instance, as newInstance() without an id does.
        val appId = arguments?.getString("moe_app_id")
        sdkInstance = when {
            appId.isNullOrEmpty() -> {
                SdkInstanceManager.getDefaultInstance()
                    ?: throw IllegalStateException("Either pass instance Id or initialise default Instance")
            }

            else -> {
                SdkInstanceManager.getInstanceForAppId(appId)
                    ?: throw IllegalStateException("SDK not initialised with given App-id")
            }
        }
        sdkInstance.logger.log { "$logTag onCreate(): " }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        sdkInstance.logger.log { "$logTag onCreateView(): " }
        val view = inflater.inflate(R.layout.moe_fragment_card, container, false)
        // The view's content is built synchronously from the current categories before the view is
        // returned.
        loadCards(view = view)
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        sdkInstance.logger.log { "$logTag onStart() : " }
        // Reported on every onStart, paired with onCardSectionUnloaded on every onStop.
        MoECardHelper.onCardSectionLoaded(
            requireContext(),
            sdkInstance.instanceMeta.instanceId,
            NewUpdateHandler.syncCompleteListener
        )
        // The view is looked up null-safely because the fragment has no view before onCreateView
        // or after onDestroyView.
        NewUpdateHandler.addListenerForInstance(sdkInstance.instanceMeta.instanceId) {
            // reload only while the empty state is shown
            val noCardLayout: LinearLayout? = view?.findViewById(R.id.noCards)
            if (noCardLayout != null && noCardLayout.visibility == VISIBLE) {
                loadCards(requireView())
            }
        }
    }

    override fun onResume() {
        super.onResume()
        sdkInstance.logger.log { "$logTag onResume() : " }
    }

    override fun onPause() {
        super.onPause()
        sdkInstance.logger.log { "$logTag onPause() : " }
    }

    override fun onStop() {
        super.onStop()
        sdkInstance.logger.log { "$logTag onStop() : " }
        // Undoes both onStart's listener registration and the loaded report, so no update callback
        // reaches this fragment while it is stopped.
        MoECardHelper.onCardSectionUnloaded(requireContext(), sdkInstance.instanceMeta.instanceId)
        NewUpdateHandler.removeListenerForInstance(sdkInstance.instanceMeta.instanceId)
    }

    override fun onDetach() {
        super.onDetach()
        sdkInstance.logger.log { "$logTag onDetach() : " }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        sdkInstance.logger.log { "$logTag onDestroyView() : " }
    }

    override fun onDestroy() {
        super.onDestroy()
        sdkInstance.logger.log { "$logTag onDestroy() : " }
    }

    /**
     * Category fragments belong to the child fragment manager, so their lifecycle follows this
     * fragment, and replace leaves only one in the container.
     */
    private fun replaceFragment(fragment: Fragment) {
        childFragmentManager.beginTransaction().apply {
            replace(R.id.categoryContainer, fragment)
            commit()
        }
    }

    private fun loadCards(view: View) {
        // The layout is chosen by category count: zero shows the no-cards layout, one shows that
        // category without tabs, and two or more add tabs. For example, ["A","B","C"] adds A
        // selected, then B and C, and loads A.
        val categoryList = getCategoriesForInstance(requireContext(), sdkInstance)
        sdkInstance.logger.log { "$logTag loadCards(): Category Names: $categoryList" }
        val tabs: TabLayout = view.findViewById(R.id.tabs)
        if (categoryList.isEmpty()) {
            view.findViewById<LinearLayout>(R.id.noCards).visibility = VISIBLE
            view.findViewById<FrameLayout>(R.id.categoryContainer).visibility = GONE
        } else if (categoryList.size == 1) {
            view.findViewById<LinearLayout>(R.id.noCards).visibility = GONE
            view.findViewById<FrameLayout>(R.id.categoryContainer).visibility = VISIBLE
            replaceFragment(CategoryFragment.newInstance(sdkInstance.instanceMeta.instanceId, categoryList[0]))
        } else {
            tabs.visibility = VISIBLE
            view.findViewById<LinearLayout>(R.id.noCards).visibility = GONE
            view.findViewById<FrameLayout>(R.id.categoryContainer).visibility = VISIBLE
            // The first tab is selected before the listener is attached, so no callback fires for
            // it; the first category is loaded explicitly below.
            tabs.addTab(tabs.newTab().setText(categoryList[0]), true)
            for (category: String in categoryList.subList(1, categoryList.size)) {
                tabs.addTab(tabs.newTab().setText(category))
            }
            tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabReselected(tab: TabLayout.Tab) {}
                override fun onTabUnselected(tab: TabLayout.Tab) {}
                override fun onTabSelected(tab: TabLayout.Tab) {
                    sdkInstance.logger.log { "$logTag onTabSelected() : ${tab.position}" }
                    // The tab position indexes categoryList directly because tabs were added in
                    // list order.
                    replaceFragment(CategoryFragment.newInstance(sdkInstance.instanceMeta.instanceId, categoryList[tab.position]))
                }
            })
            replaceFragment(CategoryFragment.newInstance(sdkInstance.instanceMeta.instanceId, categoryList[0]))
        }
    }

    companion object {

        /**
         * Creates a CardFragment for the given app id.
         */
        @JvmStatic
        fun newInstance(appId: String): CardFragment {
            // The id is stored under the key onCreate reads, where it is looked up as an app id.
            val fragment = CardFragment()
            val bundle = Bundle()
            bundle.putString("moe_app_id", appId)
            fragment.arguments =bundle
            return fragment
        }

        /**
         * Creates a CardFragment for the default instance.
         */
        @JvmStatic
        fun newInstance(): CardFragment {

            // Leaves arguments unset, so onCreate falls back to the default instance.
            val fragment = CardFragment()
            return fragment
        }
    }
}
