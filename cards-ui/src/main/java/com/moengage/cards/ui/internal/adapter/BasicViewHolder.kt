/*
 * Binds a card into a fixed row layout. onBind first hides every optional view, then walks the
 * first container's widgets and matches each by id and type to one slot: 0 is the image, 1 the
 * header, 2 the message and 3 the button. After that it sets the pin, the unread dot, the click
 * and long-click handlers, the background and the time. Rows are recycled, so the reset must run
 * first, or views shown for an earlier card would stay visible. Images load through Glide with a
 * placeholder, and both tap paths hide the unread dot before handing the action to ActionHandler.
 */
package com.moengage.cards.ui.internal.adapter

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.Keep
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.moengage.campaigns.core.model.AccessibilityData
import com.moengage.cards.core.model.Card
import com.moengage.cards.core.model.Widget
import com.moengage.cards.core.model.enums.CardStaticImageType
import com.moengage.cards.core.model.enums.WidgetType
import com.moengage.cards.ui.R
import com.moengage.cards.ui.adapter.CardListAdapter
import com.moengage.cards.ui.adapter.ViewHolder
import com.moengage.cards.ui.internal.ActionHandler
import com.moengage.cards.ui.internal.ImageLoader
import com.moengage.cards.ui.internal.getTime
import com.moengage.cards.ui.widgets.MoEUnClickedIndicator
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.ViewDimension
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.internal.utils.getUrlWithMappedDomain

@Keep
internal class BasicViewHolder(val view: View, private val sdkInstance: SdkInstance) :
    ViewHolder(view) {

    private val tag = "CardsUI_3.3.1_BasicViewHolder"

    /**
     * Views are looked up once per holder and reused for every card bound to it.
     */
    private val image: ImageView = view.findViewById(R.id.imageView)
    private val header: TextView = view.findViewById(R.id.header)
    private val unClickedIndicator: MoEUnClickedIndicator = view.findViewById(R.id.unClickedIndicator)
    private val message: TextView = view.findViewById(R.id.message)
    private val time: TextView = view.findViewById(R.id.time)
    private val ctaButton: Button = view.findViewById(R.id.ctaButton)
    private val pinIndicator: ImageView = view.findViewById(R.id.pin)

    /**
     * The template must hold at least one container, since only containers[0] is read. position is
     * used both for the pin rule and for deletion.
     */
    internal fun onBind(
        activity: Activity,
        card: Card,
        imageLoader: ImageLoader,
        position: Int,
        cardListAdapter: CardListAdapter
    ) {
        // Hides the image, unread dot, button and pin, and restores the default background, so a
        // recycled row starts from a known state.
        resetDefaultState(activity.applicationContext)
        val template = card.template
        val container = template.containers[0]
        // Widgets with any other id and type pair are ignored; for example, id 1 with type BUTTON
        // matches no branch.
        for (widget in container.widgetList) {
            sdkInstance.logger.log {
                "$tag onBind() : Widget: $widget"
            }
            when {
                widget.id == 0 && widget.widgetType == WidgetType.IMAGE -> {
                    setUpImage(activity, widget, cardListAdapter.staticImageAccessibilityData)
                }
                widget.id == 1 && widget.widgetType == WidgetType.TEXT -> {
                    HtmlCompat.fromHtml(widget.content, HtmlCompat.FROM_HTML_MODE_COMPACT).also {
                        header.text = it
                        // The parsed header also becomes the whole row's content description, so a
                        // screen reader announces the card by its title.
                        view.contentDescription = it
                    }
                }
                widget.id == 2 && widget.widgetType == WidgetType.TEXT -> {
                    // An empty message leaves the message view hidden by the reset and moves on to
                    // the next widget.
                    if (widget.content.isEmpty()) {
                        sdkInstance.logger.log(LogLevel.ERROR) {
                            "$tag onBind() : Widget text missing will not show widget."
                        }
                        continue
                    }
                    message.text = HtmlCompat.fromHtml(widget.content, HtmlCompat.FROM_HTML_MODE_COMPACT)
                    message.visibility = View.VISIBLE
                }
                widget.id == 3 && widget.widgetType == WidgetType.BUTTON -> {
                    setupCta(widget, activity, card)
                }
            }
        }

        // The pin shows only for a pinned card at adapter position 0; a pinned card at position 1
        // gets no pin icon.
        if (card.metaData.isPinned && position == 0) {
            pinIndicator.visibility = View.VISIBLE
            pinIndicator.contentDescription =
                cardListAdapter.staticImageAccessibilityData[CardStaticImageType.PIN_CARD]?.contentDescription
        }

        // Cards never clicked show the unread dot; both click handlers hide it before the action
        // runs.
        if (!card.metaData.campaignState.isClicked) {
            unClickedIndicator.visibility = View.VISIBLE
        }
        view.setOnClickListener {
            unClickedIndicator.visibility = View.GONE
            // A row tap runs the container's action, while the button runs its widget's own action
            // list.
            ActionHandler(sdkInstance).onActionPerformed(activity, container.action, card)
        }

        val backgroundColor = container.style?.backgroundColor
        // Only non-empty colors are parsed; Color.parseColor accepts forms like #RRGGBB and throws
        // IllegalArgumentException for text it cannot read.
        if (!backgroundColor.isNullOrEmpty()) {
            view.setBackgroundColor(Color.parseColor(backgroundColor))
        }

        // Gives accessibility services a custom spoken label for the long-click action, which
        // opens the delete menu set up below.
        ViewCompat.replaceAccessibilityAction(
            view,
            AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_LONG_CLICK,
            CoreUtils.getApplicationContext(
                view.context
            ).getString(R.string.moe_cards_long_click_announcement), null
        )

        view.setOnLongClickListener {
            sdkInstance.logger.log {
                "$tag onBind() : Long click callback"
            }

            // A long press shows a one-item menu; choosing the item asks the adapter to delete
            // this card at the position given to onBind.
            AlertDialog.Builder(activity).setItems(
                arrayOf(activity.applicationContext.getString(R.string.moe_card_delete_title))
            ) { _, _ ->
                cardListAdapter.deleteItem(position, card)
            }.create().show()
            // Returning true consumes the long press, so the normal click listener does not also
            // fire.
            true
        }
        // updatedTime is multiplied by 1000, treating it as seconds and turning it into the
        // milliseconds Date expects; for example, 1700000000 becomes 1700000000000.
        time.text = getTime(sdkInstance, card.metaData.updatedTime * 1000)
    }

    // Functions for Image view
    private fun setUpImage(activity: Activity, widget: Widget, staticImageAccessibilityData: Map<CardStaticImageType, AccessibilityData?>) {
        val imageDimensions = getImageViewDimensions(activity)
        // An empty image URL returns early and leaves the view hidden from the reset.
        if (widget.content.isEmpty()) {
            return
        }
        // The view is sized to a square before loading, so the placeholder and the final image
        // fill the same box.
        image.layoutParams.height = imageDimensions.height
        image.layoutParams.width = imageDimensions.width
        image.visibility = View.VISIBLE

        // A configured placeholder id of 0 or more is used; any negative value falls back to the
        // bundled placeholder.
        val placeHolder =
            if (sdkInstance.initConfig.cardConfig.cardPlaceHolderImage > -1) {
                sdkInstance.initConfig.cardConfig.cardPlaceHolderImage
            } else {
                R.drawable.moe_card_placeholder
            }
        // While the image loads, the view carries the placeholder's accessibility text;
        // onResourceReady replaces it with the widget's text.
        image.contentDescription = staticImageAccessibilityData[CardStaticImageType.LOADING_PLACE_HOLDER]?.contentDescription
        // The GIF path is taken only when the URL is a GIF and the device supports GIF playback;
        // otherwise the image loads as a static, center-cropped drawable.
        if (CoreUtils.isGif(widget.content) && CoreUtils.hasGifSupport()) {
            // Loading with the application context means the request is not tied to the activity's
            // lifecycle.
            Glide.with(CoreUtils.getApplicationContext(activity))
                .asGif().load(
                    getUrlWithMappedDomain(
                        sdkInstance.initConfig.networkRequestConfig.domainConfig,
                        widget.content
                    )
                ).placeholder(placeHolder)
                .listener(object : RequestListener<GifDrawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<GifDrawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning false lets Glide handle the failure in its default way on the
                        // target.
                        return false
                    }

                    override fun onResourceReady(
                        resource: GifDrawable,
                        model: Any,
                        target: Target<GifDrawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ):
                        Boolean {
                        // The description is swapped only once the real image is ready, so a
                        // failed load keeps the placeholder text.
                        image.contentDescription = widget.accessibilityData?.contentDescription

                        // Returning false lets Glide put the GIF into the view as usual.
                        return false
                    }
                })
                .into(image)
        } else {
            Glide.with(CoreUtils.getApplicationContext(activity))
                .load(getUrlWithMappedDomain(
                    sdkInstance.initConfig.networkRequestConfig.domainConfig,
                    widget.content
                ))
                .centerCrop()
                .placeholder(placeHolder)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning false keeps Glide's default failure handling.
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ):
                        Boolean {
                        image.contentDescription = widget.accessibilityData?.contentDescription

                        // Returning false lets Glide set the drawable on the view itself.
                        return false
                    }
                })
                .into(image)
        }
    }

    // CTA Style for button view
    private fun setupCta(widget: Widget, activity: Activity, card: Card) {
        // An empty button label keeps the button hidden from the reset, and it gets no listener.
        if (widget.content.isEmpty()) {
            sdkInstance.logger.log {
                "$tag setupCta() : Widget text missing will not show widget."
            }
            return
        }
        ctaButton.text = HtmlCompat.fromHtml(widget.content, HtmlCompat.FROM_HTML_MODE_COMPACT)
        ctaButton.visibility = View.VISIBLE
        // The button consumes its own taps, so the row's click listener does not also fire.
        ctaButton.setOnClickListener {
            unClickedIndicator.visibility = View.GONE
            // Passes the widget's action list and its id, unlike the row tap, which passes the
            // container action.
            ActionHandler(sdkInstance).onActionPerformed(
                activity,
                widget.actionList,
                card,
                widget.id
            )
        }
    }

    /**
     * Returns a square: the device width minus 16dp of margin, divided by 10 on tablets or in
     * landscape and by 6 in portrait. For example, a 1080px-wide screen at 3x density gives (1080
     * - 48) / 6 = 172px per side.
     */
    private fun getImageViewDimensions(context: Context): ViewDimension {
        val deviceDimensions = CoreUtils.getDeviceDimensions(context)
        // 8dp spacing on each side
        val innerSpace = CoreUtils.transformToPx(context, 8.0) * 2
        // imageRatio 1:1
        val deviceWidth = deviceDimensions.width - innerSpace

        sdkInstance.logger.log {
            "$tag getImageViewDimensions() : Device Dimension: $deviceDimensions"
        }
        val imageDimension =
            if (CoreUtils.isTablet(context) || CoreUtils.isLandscapeMode(context)) {
                sdkInstance.logger.log {
                    "$tag getImageViewDimensions() : Device is either in landscape mode or it is a tablet."
                }
                (deviceWidth / 10).run {
                    ViewDimension(this, this)
                }.also {
                    sdkInstance.logger.log {
                        "$tag getImageViewDimensions() : ImageView Demension: $it"
                    }
                }
            } else {
                sdkInstance.logger.log {
                    "$tag getImageViewDimensions() : Device is in portrait mode."
                }
                (deviceWidth / 6).run {
                    ViewDimension(this, this)
                }.also {
                    sdkInstance.logger.log {
                        "$tag getImageViewDimensions() : ImageView Dimension: $it"
                    }
                }
            }
        return imageDimension
    }
    // Reset State of each view
    private fun resetDefaultState(context: Context) {
        image.visibility = View.GONE
        unClickedIndicator.visibility = View.GONE
        ctaButton.visibility = View.GONE
        pinIndicator.visibility = View.GONE
        message.visibility = View.GONE
        // Restoring the default color stops a previous card's container background from carrying
        // over into this row.
        view.setBackgroundColor(context.resources.getColor(R.color.moe_card_background_color))
    }
}
