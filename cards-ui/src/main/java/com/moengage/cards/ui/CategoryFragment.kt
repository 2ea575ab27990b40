/*
 * Shows the cards of one category in a list, backed by a CategoryViewModel that onCreate builds
 * for the SDK instance chosen by the app id in the arguments. The view model's inboxMessages data
 * goes to updateUi, which either fills CardListAdapter or shows the empty-state layout. onStart
 * registers a new-update listener with NewUpdateHandler and requests the category's cards, and
 * onStop removes that listener. isActivityInForeground is set between those two calls, and
 * updateUi drops any data that arrives while the fragment is stopped. Arguments should come from
 * newInstance so the app id and category name are both present.
 */
package com.moengage.cards.ui

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent.TYPE_VIEW_FOCUSED
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.content.Context
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.moengage.cards.core.model.CardData
import com.moengage.cards.core.model.enums.CardStaticImageType
import com.moengage.cards.ui.adapter.CardListAdapter
import com.moengage.cards.ui.internal.CardUiInstanceProvider
import com.moengage.cards.ui.internal.NewUpdateHandler
import com.moengage.cards.ui.internal.adapter.DefaultCardAdapter
import com.moengage.core.LogLevel
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.global.GlobalResources
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance

class CategoryFragment : Fragment() {

    /**
     * Set true in onStart and false in onStop, and updateUi ignores card data while it is false.
     */
    private var isActivityInForeground = false
    internal var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var recyclerView: RecyclerView? = null
    private var noCardsLayout: LinearLayout? = null
    private var noCardAvailableImage: ImageView? = null
    private var newUpdates: Button? = null
    private var adapter: CardListAdapter? = null
    internal lateinit var sdkInstance: SdkInstance
    /**
     * Filled from the arguments in onCreate, which throws on a blank name, so it is never blank
     * once onCreate returns.
     */
    internal var categoryName: String = ""

    /**
     * Computed on every read, so log lines carry the category name once onCreate has set it.
     */
    internal val logTag
        get() = "CardsUI_3.3.1_CategoryFragment_$categoryName"

    internal lateinit var viewModel: CategoryViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appId = arguments?.getString("moe_app_id")
        // A missing or empty app id falls back to the default instance. Either lookup failing
        // throws, so sdkInstance is set before any later callback reads it.
        sdkInstance = if (appId.isNullOrEmpty()) {
            SdkInstanceManager.getDefaultInstance()
                ?: throw IllegalStateException("Either pass instance Id or initialise default Instance")
        } else {
            SdkInstanceManager.getInstanceForAppId(appId)
                ?: throw IllegalStateException("SDK not initialised with given App-id")
        }

        sdkInstance.logger.log(message = OnCreateLogMessage(this))
        categoryName = arguments?.getString(ARG_CATEGORY_NAME) ?: ""
        if (categoryName.isBlank()) {
            throw IllegalStateException("Cannot inflate fragment without category name.")
        }
        // The repository is taken from CardUiInstanceProvider for this SDK instance, and the view
        // model is scoped to this fragment.
        val viewModelFactory = ViewModelFactory(
            CardUiInstanceProvider.getRepositoryForInstance(requireContext(), sdkInstance)
        )
        viewModel = ViewModelProvider(
            this,
            viewModelFactory
        )[CategoryViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        sdkInstance.logger.log {
            "$logTag onCreateView() : "
        }
        return inflater.inflate(R.layout.moe_fragment_category, container, false).apply {
            initViews(this)
        }
    }

    private fun initViews(view: View) {
        swipeRefreshLayout = view.findViewById(R.id.swipeRefresh)
        swipeRefreshLayout?.setOnRefreshListener {
            sdkInstance.logger.log { "$logTag initViews() : Refresh Requested" }
            val data = viewModel.refreshCards()
            // Observed with viewLifecycleOwner so the observer goes away with the view. The
            // spinner stops on every emission, but cards are reloaded only when the emitted flag
            // is true.
            data.observe(viewLifecycleOwner, CategoryFragmentRefreshObserver(this))
        }
        // The refresh listener stays installed, but the gesture is disabled when the card config
        // turns swipe refresh off.
        swipeRefreshLayout?.isEnabled = sdkInstance.initConfig.cardConfig.isSwipeRefreshEnabled

        recyclerView = view.findViewById(R.id.recyclerView)
        noCardsLayout = view.findViewById(R.id.noCards)
        noCardAvailableImage = view.findViewById(R.id.noCardAvailableImage)
        newUpdates = view.findViewById(R.id.newUpdates)

        // A custom adapter cached for the instance takes precedence. Without one,
        // DefaultCardAdapter built on the host activity renders the cards.
        val cardAdapter = CardUiInstanceProvider.getCacheForInstance(sdkInstance).adapter
            ?: DefaultCardAdapter(requireActivity(), sdkInstance)
        adapter = CardListAdapter(requireContext(), cardAdapter)
        recyclerView?.adapter = adapter
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered after initViews has filled the view fields that updateUi touches, and tied to
        // the view lifecycle so no data arrives after onDestroyView nulls them.
        viewModel.getInboxMessages().observe(viewLifecycleOwner, messageObserver)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Logger.print { "$logTag onAttach() : " }
    }

    @SuppressLint("AccessibilityFocus")
    override fun onStart() {
        super.onStart()
        Logger.print { "$logTag onStart() : " }
        isActivityInForeground = true
        // The listener is keyed by instance id and removed in onStop, so updates reach this
        // fragment only while it is started. The view changes are posted to the main thread.
        NewUpdateHandler.addListenerForInstance(sdkInstance.instanceMeta.instanceId) {
            sdkInstance.logger.log(message = UpdateAvailableLogMessage(this))
            /*
            * The update indicator is changed on the main thread.
            */
            GlobalResources.mainThread.post {
                newUpdates?.visibility = View.VISIBLE
                newUpdates?.run {
                    // isScreenReaderFocusable exists only from API 28. Older versions still mark
                    // the button important and move accessibility focus to it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        isScreenReaderFocusable = true
                    }
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
                    performAccessibilityAction(
                        AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS,
                        null
                    )
                    sendAccessibilityEvent(TYPE_VIEW_FOCUSED)
                }
                // Tapping reloads the category and hides the button until the next update
                // notification.
                newUpdates?.setOnClickListener {
                    viewModel.cardsForCategory(categoryName)
                    newUpdates?.visibility = View.GONE
                }
            }
        }
        // Runs on every start, so data missed while stopped is fetched again and delivered through
        // messageObserver.
        viewModel.cardsForCategory(categoryName)
    }

    override fun onResume() {
        super.onResume()
        sdkInstance.logger.log {
            "$logTag onResume() : "
        }
    }

    override fun onPause() {
        super.onPause()
        sdkInstance.logger.log {
            "$logTag onPause() : "
        }
    }

    override fun onStop() {
        super.onStop()
        sdkInstance.logger.log { "$logTag onStop() : " }
        isActivityInForeground = false
        NewUpdateHandler.removeListenerForInstance(sdkInstance.instanceMeta.instanceId)
    }

    override fun onDetach() {
        super.onDetach()
        sdkInstance.logger.log {
            "$logTag onDetach() : "
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaching the listener and adapter and dropping view references lets the old view
        // hierarchy be freed while the fragment instance lives on.
        swipeRefreshLayout?.setOnRefreshListener(null)
        recyclerView?.adapter = null
        swipeRefreshLayout = null
        recyclerView = null
        noCardsLayout = null
        newUpdates = null
        noCardAvailableImage = null
        sdkInstance.logger.log { "$logTag onDestroyView() : " }
    }

    override fun onDestroy() {
        super.onDestroy()
        sdkInstance.logger.log {
            "$logTag onDestroy() : "
        }
    }

    /**
     * Null emissions are skipped, and any other value goes to updateUi.
     */
    private val messageObserver = Observer<CardData> { cardsData ->
        if (cardsData == null) {
            return@Observer
        }
        sdkInstance.logger.log(message = CategoryFragmentMessageLogMessage(this, cardsData))
        updateUi(cardsData)
    }

    private fun updateUi(cardsData: CardData) {
        // Any exception while applying the data is caught and logged as an error instead of
        // propagating.
        kotlin.runCatching {
            sdkInstance.logger.log {
                "$logTag updateUi() : ${cardsData.staticImagesAccessibilityData}"
            }
            // Data that arrives while stopped is discarded. The cardsForCategory call in onStart
            // requests it again.
            if (!isActivityInForeground) {
                return@runCatching
            }

            val cards = cardsData.cards
            if (cards.isEmpty()) {
                sdkInstance.logger.log { "$logTag updateUi() : No cards available. Will show empty indicator." }
                showEmptyInbox(cardsData)
                return@runCatching
            }

            sdkInstance.logger.log { "$logTag updateUi() : Cards available" }
            noCardsLayout?.visibility = View.GONE
            recyclerView?.visibility = View.VISIBLE
            // The adapter gets a mutable copy of the cards together with the static-image
            // accessibility data.
            adapter?.setCardList(cards.toMutableList(), cardsData.staticImagesAccessibilityData)

        }.onFailure {
            sdkInstance.logger.log(LogLevel.ERROR, it) { "$logTag updateUi() : " }
        }
    }

    private fun showEmptyInbox(cardsData: CardData) {
        recyclerView?.visibility = View.GONE
        // A value of zero or less means no custom empty image is set, so the layout's own image
        // stays.
        if (sdkInstance.initConfig.cardConfig.inboxEmptyImage > 0) {
            noCardAvailableImage?.setImageResource(sdkInstance.initConfig.cardConfig.inboxEmptyImage)
        }
        noCardsLayout?.visibility = View.VISIBLE
        // Uses the accessibility entry keyed EMPTY_STATE, and without one the description becomes
        // null.
        noCardAvailableImage?.contentDescription =
            cardsData.staticImagesAccessibilityData[CardStaticImageType.EMPTY_STATE]?.contentDescription
    }

    companion object {
        private const val ARG_CATEGORY_NAME = "category_name"

        /**
         * Puts the app id and category name into the keys onCreate reads. An empty appId selects
         * the default instance, and a blank categoryName makes onCreate throw.
         */
        @JvmStatic
        fun newInstance(appId: String, categoryName: String) =
            CategoryFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_CATEGORY_NAME, categoryName)
                    putString("moe_app_id", appId)
                }
            }
    }
}
