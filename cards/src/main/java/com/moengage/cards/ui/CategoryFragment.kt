/*
 * Shows the cards of one category in a list, with an empty-state view, pull-to-refresh and a "new
 * updates" button. The category name comes from the arguments set by newInstance, and onCreate
 * builds a CategoryViewModel for it. Between onStart and onStop the fragment is registered both as
 * the view model's callback and as a sync listener on CardController. Card loads and refresh
 * results arrive on the view model's worker thread and are posted to the main thread before any
 * view is touched. isActivityInForeground, set in onStart and cleared in onStop, decides whether
 * those results still change the UI.
 */
package com.moengage.cards.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.moengage.cards.MoECardHelper
import com.moengage.cards.R
import com.moengage.cards.internal.CardController
import com.moengage.cards.internal.Injection
import com.moengage.cards.internal.listener.CategoryCallback
import com.moengage.cards.internal.listener.SyncCompleteListener
import com.moengage.cards.internal.model.SyncType
import com.moengage.cards.model.Card
import com.moengage.cards.ui.adapter.CardListAdapter
import com.moengage.core.SdkConfig
import com.moengage.core.internal.logger.Logger

class CategoryFragment : Fragment(), CategoryCallback, SyncCompleteListener {

    /**
     * Computed on every read, so it always carries the current category name, which is empty until
     * onCreate assigns it.
     */
    private val logTag: String
        get() {
            return "Cards_2.1.00_CategoryFragment_$categoryName"
        }

    private var categoryName: String = ""

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var noCardsLayout: LinearLayout
    private lateinit var noCardAvailableImage: ImageView
    private lateinit var newUpdates: Button

    private lateinit var adapter: CardListAdapter
    private lateinit var viewModel: CategoryViewModel

    /**
     * Set in onStart and cleared in onStop; the callbacks below return early or skip UI work while
     * it is false.
     */
    private var isActivityInForeground: Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        categoryName = arguments?.getString(ARG_CATEGORY_NAME) ?: ""
        Logger.v("$logTag onCreate() : ")
        // A missing or empty argument fails here, before the view model is built.
        if (categoryName.isEmpty()) {
            throw IllegalStateException("Cannot inflate fragment without category name.")
        }
        viewModel = CategoryViewModel(Injection.getRepository(requireContext()))
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Logger.v("$logTag onCreateView() : ")
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.moe_fragment_category, container, false)
        initViews(view)
        return view

    }

    /**
     * Init and setup all views in the layout.
     */
    private fun initViews(view: View) {
        // init swipe refresh layout
        swipeRefreshLayout = view.findViewById(R.id.swipeRefresh)
        swipeRefreshLayout.setOnRefreshListener {
            // sync new updates.
            Logger.v("$logTag initViews() : Refresh Requested.")
            viewModel.refreshCardsIfRequired()
        }
        // When the card config disables swipe refresh, the listener above is still set but the
        // gesture cannot trigger it.
        swipeRefreshLayout.isEnabled = SdkConfig.getConfig().cardConfig.isSwipeRefreshEnabled

        recyclerView = view.findViewById(R.id.recyclerView)
        noCardsLayout = view.findViewById(R.id.noCards)
        noCardAvailableImage = view.findViewById(R.id.noCardAvailableImage)
        newUpdates = view.findViewById(R.id.newUpdates)
        // The adapter wraps the card adapter that MoECardHelper supplies for the host activity.
        adapter = CardListAdapter(
            requireContext(),
            MoECardHelper.getInstance().getCardAdapter(requireActivity())
        )
        recyclerView.adapter = adapter
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Logger.v("$logTag onAttach() : ")
    }

    override fun onStart() {
        super.onStart()
        Logger.v("$logTag onStart() : ")
        isActivityInForeground = true
        // The callback is registered before cards are requested, so the load started below has a
        // callback to deliver to instead of being dropped.
        viewModel.registerCallback(this)
        CardController.getInstance().registerSyncCompleteListener(this)
        viewModel.cardsForCategory(categoryName)
    }

    override fun onResume() {
        super.onResume()
        Logger.v("$logTag onResume() : ")
    }

    override fun onPause() {
        super.onPause()
        Logger.v("$logTag onPause() : ")
    }

    override fun onStop() {
        super.onStop()
        Logger.v("$logTag onStop() : ")
        isActivityInForeground = false
        // Once unregistered, results of tasks still queued on the view model's executor find a
        // null callback and are discarded.
        viewModel.unregisterCallback()
        CardController.getInstance().unregisterSyncCompleteListener(this)
    }

    override fun onDetach() {
        super.onDetach()
        Logger.v("$logTag onDetach() : ")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Logger.v("$logTag onDestroyView() : ")
    }

    override fun onDestroy() {
        super.onDestroy()
        Logger.v("$logTag onDestroy() : ")
    }

    /**
     * Called by [CategoryViewModel] when the cards of [categoryName] in this fragment
     * are loaded from storage.
     */
    override fun onCardsAvailable(cards: List<Card>) {
        try {
            // This runs on the view model's worker thread, so the UI update is posted to the main
            // thread; failures in getting or posting are logged instead of being thrown into the
            // executor.
            CardController.getInstance().getMainThread().post {
                updateUi(cards)
            }
        } catch (error: Exception) {
            Logger.e("$logTag onCardsAvailable() : ", error)
        }
    }

    private fun updateUi(cards: List<Card>) {
        try {
            Logger.v("$logTag updateUi() : Cards available.")
            // Checked again on the main thread because the fragment may have stopped between the
            // post and this run.
            if (!isActivityInForeground) {
                return
            }
            if (cards.isEmpty()) {
                Logger.v("$logTag updateUi() : No cards available. Will show empty indicator.")
                showEmptyInbox()
                return
            }
            noCardsLayout.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
            // The adapter receives a mutable copy, so the caller's list is not handed over
            // directly.
            adapter.setCardList(cards.toMutableList())
        } catch (error: Exception) {
            Logger.v("$logTag updateUi() : ", error)
        }
    }

    /**
     * Called by [CategoryViewModel] when the pull to refresh sync requested by the user
     * is completed.
     */
    override fun onRefreshComplete(newCardsAvailable: Boolean) {
        Logger.v("$logTag onSyncComplete() : Sync complete")
        // If the fragment is stopped, only the spinner is reset and no toast is shown.
        if (!isActivityInForeground) {
            // Even when stopped, the spinner is cleared so the refresh indicator does not stay on
            // screen.
            CardController.getInstance().getMainThread().post { swipeRefreshLayout.isRefreshing = false }
            return
        }
        CardController.getInstance().getMainThread().post {
            swipeRefreshLayout.isRefreshing = false
            // True reloads this category from storage and records delivery; false only shows the
            // no-updates toast.
            if (newCardsAvailable) {
                viewModel.cardsForCategory(categoryName)
                MoECardHelper.getInstance().trackCardDelivered(requireContext())
            } else {
                // display toast
                Toast.makeText(
                    requireContext(),
                    R.string.moe_card_no_new_updates,
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Show empty inbox views/ indicators to the user.
     */
    private fun showEmptyInbox() {
        recyclerView.visibility = View.GONE
        // A resource id of zero or less leaves the image defined in the layout in place.
        if (SdkConfig.getConfig().cardConfig.inboxEmptyImage > 0) {
            noCardAvailableImage.setImageResource(SdkConfig.getConfig().cardConfig.inboxEmptyImage)
        }
        noCardsLayout.visibility = View.VISIBLE
    }

    override fun onSyncComplete(
        syncType: SyncType,
        hasUpdatedCards: Boolean,
        affectedCategories: Set<String>
    ) {
        try {
            Logger.v(
                "$logTag onSyncComplete() : Sync Type: $syncType " +
                        "Has new Cards: $hasUpdatedCards, Categories: $affectedCategories"
            )
            // Syncs of any other type are ignored here; the pull-to-refresh result reaches this
            // fragment through onRefreshComplete.
            if (syncType != SyncType.INBOX_OPEN) {
                return
            }
            if (!isActivityInForeground) {
                return
            }
            // Delivery is tracked for every inbox-open sync that completes while in the
            // foreground, even when no cards changed.
            MoECardHelper.getInstance().trackCardDelivered(requireContext())
            // affectedCategories is only logged, so the button appears even when the updated cards
            // belong to another category.
            if (hasUpdatedCards) {
                CardController.getInstance().getMainThread().post {
                    newUpdates.visibility = View.VISIBLE
                    // The list is not reloaded on its own; clicking reloads this category and
                    // hides the button, and each new sync replaces the previous listener.
                    newUpdates.setOnClickListener {
                        viewModel.cardsForCategory(categoryName)
                        newUpdates.visibility = View.GONE
                    }
                }
            }
        } catch (error: Exception) {
            Logger.e("$logTag onSyncComplete() : ", error)
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment for the given category.
         *
         * @param categoryName Name of the category to show.
         * @return A new instance of [CategoryFragment].
         */
        @JvmStatic
        fun newInstance(categoryName: String): CategoryFragment {
            // The arguments bundle is kept across fragment recreation, which lets onCreate read
            // the category name back.
            return CategoryFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_CATEGORY_NAME, categoryName)
                }
            }
        }

        private const val ARG_CATEGORY_NAME = "category_name"
    }
}
