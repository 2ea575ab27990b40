/*
 * Fills one illustration-style card row: an image on top, a header, an optional message, an
 * optional call-to-action button, an unread dot, a pin icon and a time label. onBind first hides
 * the optional parts and resets the background, then walks the first container's widgets and
 * routes each id and type pair to its own setup step. It then wires tap, long-press and
 * accessibility actions. The image goes through Glide when the content is a GIF and the device
 * supports GIFs. Otherwise it goes through the shared ImageLoader, which calls
 * scaleBitmapAndLoadImage back with the bitmap, and the scaled result is posted to the main
 * thread.
 */
package com.moengage.cards.ui.internal.adapter

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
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

/**
 * Holds references to the row's child views, looked up once in the constructor, so each bind only
 * changes their contents and visibility.
 */
@Keep
internal class IllustrationViewHolder(
    val view: View,
    private val sdkInstance: SdkInstance
) : ViewHolder(view) {

    private val tag = "CardsUI_3.3.1_IllustrationViewHolder"

    private val image: ImageView = view.findViewById(R.id.imageView)

    private val header: TextView = view.findViewById(R.id.header)

    private val unClickedIndicator: MoEUnClickedIndicator = view.findViewById(R.id.unClickedIndicator)

    private val message: TextView = view.findViewById(R.id.message)

    private val time: TextView = view.findViewById(R.id.time)

    private val ctaButton: Button = view.findViewById(R.id.ctaButton)

    private val pinIndicator: ImageView = view.findViewById(R.id.pin)

    /**
     * Requires the card template to have at least one container, because only containers[0] is
     * read; widgets whose id and type match no branch are ignored.
     */
    internal fun onBind(
        activity: Activity,
        card: Card,
        imageLoader: ImageLoader,
        position: Int,
        cardListAdapter: CardListAdapter
    ) {
        activity.applicationContext.apply {
            // Every optional view is shown only under a condition later in onBind, so hiding them
            // first keeps a holder that is bound again from showing a message, button, pin or dot
            // left over from a previous card.
            resetDefaultState(this)
        }
        val container = card.template.containers[0]
        // widget ids: 0 image, 1 header, 2 message, 3 call to action
        for (widget in container.widgetList) {
            sdkInstance.logger.log {
                "$tag onBind() : Widget: $widget"
            }
            when {
                widget.id == 0 && widget.widgetType == WidgetType.IMAGE -> setupImage(
                    activity,
                    widget,
                    imageLoader,
                    card,
                    cardListAdapter.staticImageAccessibilityData
                )
                widget.id == 1 && widget.widgetType == WidgetType.TEXT -> {
                    // The parsed header also becomes the description of the whole row, so
                    // accessibility services read the header for the card.
                    HtmlCompat.fromHtml(widget.content, HtmlCompat.FROM_HTML_MODE_COMPACT).let {
                        header.text = it
                        view.contentDescription = it
                    }
                }
                widget.id == 2 && widget.widgetType == WidgetType.TEXT -> {
                    // An empty message leaves the view hidden by the reset above, and nothing is
                    // written to its text.
                    if (widget.content.isNotEmpty()) {
                        message.text = HtmlCompat.fromHtml(widget.content, HtmlCompat.FROM_HTML_MODE_COMPACT)
                        message.visibility = View.VISIBLE
                    } else {
                        sdkInstance.logger.log {
                            "$tag onBind() : Widget text missing will not show widget"
                        }
                    }
                }
                widget.id == 3 && widget.widgetType == WidgetType.BUTTON ->
                    setupCta(widget, activity, card)
            }
        }
        // The pin icon appears only for a pinned card in the first position; a pinned card further
        // down shows no icon.
        if (card.metaData.isPinned && position == 0) {
            pinIndicator.visibility = View.VISIBLE
            pinIndicator.contentDescription = cardListAdapter.staticImageAccessibilityData
                .get(CardStaticImageType.PIN_CARD)
                ?.contentDescription
        }
        if (card.metaData.campaignState.isClicked.not()) {
            unClickedIndicator.visibility = View.VISIBLE
        }
        // Tapping the row hides the unread dot at once and runs the container's action, which is
        // separate from the button's own widget action list.
        view.setOnClickListener {
            unClickedIndicator.visibility = View.GONE
            ActionHandler(sdkInstance).onActionPerformed(activity, container.action, card)
        }
        // The container's background color replaces the default one only when it is non-empty;
        // Color.parseColor throws on a string it cannot parse, and the adapter's bind catch logs
        // that.
        container.style?.backgroundColor?.let {
            if (it.isNotEmpty()) {
                view.setBackgroundColor(Color.parseColor(it))
            }
        }
        // Gives the long-click accessibility action a spoken label; the null command leaves the
        // long-click listener below to do the work.
        ViewCompat.replaceAccessibilityAction(
            view,
            AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_LONG_CLICK,
            CoreUtils.getApplicationContext(view.context)
                .getString(R.string.moe_cards_long_click_announcement),
            null
        )
        // Long press offers a single delete item, and choosing it passes the position and card
        // captured at bind time to deleteItem; returning true consumes the press so no tap
        // follows.
        view.setOnLongClickListener {
            sdkInstance.logger.log {
                "$tag onBind() : Long click callback"
            }
            val builder = AlertDialog.Builder(activity)
            builder.setItems(
                arrayOf(
                    activity.applicationContext.getString(R.string.moe_card_delete_title)
                )
            ) { _, _ -> cardListAdapter.deleteItem(position, card) }
            builder.create().show()
            return@setOnLongClickListener true
        }
        // The card's updatedTime is multiplied by 1000 before getTime formats it.
        time.text = getTime(sdkInstance, (card.metaData.updatedTime * 1000))
    }

    private fun setupImage(
        activity: Activity,
        widget: Widget,
        imageLoader: ImageLoader,
        card: Card,
        staticImageAccessibilityData: Map<CardStaticImageType, AccessibilityData?>
    ) {
        // The view is sized before loading so the placeholder and the final image both fill the
        // computed box.
        val dimensions = getImageViewDimensions(activity)
        image.layoutParams.height = dimensions.height
        image.layoutParams.width = dimensions.width
        // A configured placeholder resource is used when it is 0 or above; a negative value
        // selects the library's own placeholder drawable.
        val placeHolder = if (sdkInstance.initConfig.cardConfig.cardPlaceHolderImage > -1) {
            sdkInstance.initConfig.cardConfig.cardPlaceHolderImage
        } else {
            R.drawable.moe_card_placeholder
        }
        image.setImageResource(placeHolder)
        image.contentDescription = staticImageAccessibilityData[CardStaticImageType.LOADING_PLACE_HOLDER]
            ?.contentDescription
        when {
            // GIFs go straight to Glide with the domain-mapped URL and skip ImageLoader, so they
            // are never rescaled by scaleBitmapAndLoadImage.
            CoreUtils.isGif(widget.content) && CoreUtils.hasGifSupport() -> Glide.with(
                CoreUtils.getApplicationContext(activity)
            ).asGif().load(
                getUrlWithMappedDomain(
                    sdkInstance.initConfig.networkRequestConfig.domainConfig,
                    widget.content
                )
            )
                .placeholder(placeHolder)
                .listener(object : RequestListener<GifDrawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<GifDrawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning false lets Glide handle the failure itself; the loading
                        // placeholder and its description stay in place.
                        return false
                    }

                    override fun onResourceReady(
                        resource: GifDrawable,
                        model: Any,
                        target: Target<GifDrawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        // The description changes from the loading placeholder's text to the
                        // widget's own only once the GIF is ready, and returning false lets Glide
                        // still set the drawable into the view.
                        image.contentDescription = widget.accessibilityData?.contentDescription
                        return false
                    }
                }).into(image)
            else -> {
                imageLoader.loadImage(
                    activity.applicationContext,
                    widget.content,
                    image,
                    dimensions,
                    card.cardId,
                    widget,
                    ::scaleBitmapAndLoadImage
                )
            }
        }
    }

    private fun setupCta(widget: Widget, activity: Activity, card: Card) {
        // An empty label leaves the button hidden and without a click listener. A non-empty label
        // shows the button, and a click hides the unread dot and runs the widget's actions with
        // its id.
        if (widget.content.isNotEmpty()) {
            ctaButton.text = HtmlCompat.fromHtml(widget.content, HtmlCompat.FROM_HTML_MODE_COMPACT)
            ctaButton.visibility = View.VISIBLE
            ctaButton.setOnClickListener {
                unClickedIndicator.visibility = View.GONE
                ActionHandler(sdkInstance).onActionPerformed(
                    activity,
                    widget.actionList,
                    card,
                    widget.id
                )
            }
        } else {
            sdkInstance.logger.log {
                "$tag setupCta() : Widget text missing will not show widget."
            }
        }
    }

    private fun scaleBitmapAndLoadImage(
        imageView: ImageView,
        bitmap: Bitmap,
        viewDimension: ViewDimension,
        widget: Widget
    ) {
        try {
            val imageDimension =
                ViewDimension(bitmap.width, bitmap.height)
            // keep the aspect ratio: landscape bitmaps fill the width, others fill the height
            val scaledBitmap = if (imageDimension.height < imageDimension.width) {
                Bitmap.createScaledBitmap(
                    bitmap,
                    viewDimension.width,
                    imageDimension.height * viewDimension.width / imageDimension.width,
                    true
                )
            } else {
                Bitmap.createScaledBitmap(
                    bitmap,
                    imageDimension.width * viewDimension.height / imageDimension.height,
                    viewDimension.height,
                    true
                )
            }
            // The view is updated on the main thread whatever thread delivered the bitmap; the
            // height-based branch also switches to FIT_CENTER so the narrower image is centered in
            // the box.
            Handler(Looper.getMainLooper()).post {
                imageView.setImageBitmap(scaledBitmap)
                if (imageDimension.height >= imageDimension.width) {
                    imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                }
                imageView.contentDescription = widget.accessibilityData?.contentDescription
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) {
                "$tag scaleBitmapAndLoadImage() : "
            }
        }
    }

    private fun getImageViewDimensions(context: Context): ViewDimension {
        val deviceDimensions: ViewDimension = CoreUtils.getDeviceDimensions(context)
        // Takes 8 dp off each side of the screen width. If 8 dp converts to 24 px on a 1080 px
        // wide screen, the container width is 1080-48=1032.
        val containerDimension = deviceDimensions.width - CoreUtils.transformToPx(context, 8.0) * 2

        sdkInstance.logger.log {
            "$tag getImageViewDimensions() : Device Dimension: $deviceDimensions"
        }
        // Tablets and landscape screens use 1/2.25 of the container width, truncated, and half of
        // that as the height. A 2352 px container gives 1045x522. Portrait phones use the full
        // width and half of it, so 1032 gives 1032x516, a 2:1 box in both cases.
        return if (CoreUtils.isTablet(context) || CoreUtils.isLandscapeMode(context)) {
            sdkInstance.logger.log {
                "$tag getImageViewDimensions() : Device is either in landscape mode or it is a tablet."
            }
            val imageDimension = ViewDimension(
                (containerDimension / 2.25).toInt(),
                (containerDimension / 2.25).toInt() / 2
            )
            sdkInstance.logger.log {
                "$tag getImageViewDimensions() : ImageView Dimension: $imageDimension"
            }
            imageDimension
        } else {
            sdkInstance.logger.log {
                "$tag getImageViewDimensions() : Device is in portrait mode."
            }
            val imageDimension = ViewDimension(containerDimension, containerDimension / 2)
            sdkInstance.logger.log {
                "$tag getImageViewDimensions() : ImageView Dimension: $imageDimension"
            }
            imageDimension
        }
    }

    private fun resetDefaultState(context: Context) {
        unClickedIndicator.visibility = View.GONE
        message.visibility = View.GONE
        ctaButton.visibility = View.GONE
        pinIndicator.visibility = View.GONE
        // The default background is restored because a container color set by an earlier bind
        // would otherwise remain on a card that has none.
        view.setBackgroundColor(context.resources.getColor(R.color.moe_card_background_color))
    }
}
