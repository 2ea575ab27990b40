/*
 * Binds one basic card into its inflated row. onBind first hides every optional view, then fills
 * the image, header, message and button slots from the widgets of the card's first container,
 * matching each widget by id and type. It then sets the pin and unclicked indicators, the row
 * click action, an optional background color, a long-press delete dialog that calls back into
 * CardListAdapter, and the time. Images are sized from the screen width and loaded through Glide
 * with a configurable placeholder.
 */
package com.moengage.cards.ui.adapter.sdkdefault

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.Keep
import androidx.core.text.HtmlCompat
import com.bumptech.glide.Glide
import com.moengage.cards.R
import com.moengage.cards.getTime
import com.moengage.cards.internal.ActionManager
import com.moengage.cards.internal.CardController
import com.moengage.cards.internal.ImageUtils
import com.moengage.cards.internal.repository.ImageLoader
import com.moengage.cards.model.Card
import com.moengage.cards.model.Widget
import com.moengage.cards.model.enums.WidgetType
import com.moengage.cards.ui.adapter.CardListAdapter
import com.moengage.cards.ui.adapter.ViewHolder
import com.moengage.cards.widgets.MoEUnClickedIndicator
import com.moengage.core.SdkConfig
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.ViewDimension
import com.moengage.core.internal.utils.MoEUtils
import com.moengage.core.internal.utils.isLandscapeMode
import com.moengage.core.internal.utils.isTablet

@Keep
class BasicViewHolder(val view: View) : ViewHolder(view) {
    private val tag: String = "Cards_2.1.00_BasicViewHolder"

    /**
     * Each id must exist in the inflated layout; a missing view yields null in a non-null property
     * and fails construction.
     */
    val image: ImageView = view.findViewById(R.id.imageView)
    val header: TextView = view.findViewById(R.id.header)
    val unClickedIndicator: MoEUnClickedIndicator = view.findViewById(R.id.unClickedIndicator)

    val message: TextView = view.findViewById(R.id.message)
    val time: TextView = view.findViewById(R.id.time)
    val ctaButton: Button = view.findViewById(R.id.ctaButton)
    val pinIndicator: ImageView = view.findViewById(R.id.pin)

    fun onBind(activity: Activity, card: Card, imageLoader: ImageLoader, position: Int, cardListAdapter: CardListAdapter) {
        val context = activity.applicationContext
        // Holders are recycled, so visibility and background left over from a previous card must
        // be cleared before this card is applied.
        resetDefaultState(context)

        // Only the first container is used; an empty container list throws here, and
        // DefaultCardAdapter catches and logs the exception.
        val container = card.template.container[0]

        container.widgetList.forEach { widget: Widget ->
            Logger.v("$tag onBind() : Widget: $widget")
            // A widget counts only when both its id and its type match a slot; for example, id 2
            // with TEXT is the message. Any other pairing is ignored.
            when {
                widget.id == 0 && widget.widgetType == WidgetType.IMAGE -> {
                    setUpImage(activity, widget)
                }
                widget.id == 1 && widget.widgetType == WidgetType.TEXT -> {
                    header.text = HtmlCompat.fromHtml(widget.content, HtmlCompat.FROM_HTML_MODE_COMPACT)
                }
                widget.id == 2 && widget.widgetType == WidgetType.TEXT -> {
                    // An empty message is skipped; the message view stays hidden by the reset.
                    if (widget.content.isEmpty()) {
                        Logger.e("$tag onBind() : Widget text missing will not show widget.")
                        return@forEach
                    }
                    message.text = HtmlCompat.fromHtml(widget.content, HtmlCompat.FROM_HTML_MODE_COMPACT)
                    message.visibility = View.VISIBLE
                }
                widget.id == 3 && widget.widgetType == WidgetType.BUTTON -> {
                    setupCta(widget, activity, card)
                }
            }
        }

        // The pin shows only for a pinned card in the first row.
        if (card.metaData.isPinned && position == 0) {
            pinIndicator.visibility = View.VISIBLE
        }
        if (card.metaData.campaignState.isClicked.not()) {
            unClickedIndicator.visibility = View.VISIBLE
        }
        // Clicking the row hides the unclicked dot immediately, before the container action runs.
        view.setOnClickListener {
            unClickedIndicator.visibility = View.GONE
            ActionManager().onActionPerformed(activity, container.action, card)
        }

        container.style?.backgroundColor?.let {
            // Color.parseColor throws on a malformed string, which aborts the rest of this bind.
            if (it.isNotEmpty()) view.setBackgroundColor(Color.parseColor(it))
        }

        // The delete entry uses the position captured at bind time. Returning true consumes the
        // long press, so the row click does not also fire.
        view.setOnLongClickListener {
            Logger.v("$tag onBind() : Long click callback")
            val alertDialog = AlertDialog.Builder(activity)
                .setItems(
                    arrayOf<CharSequence>(
                        activity.applicationContext.getString(R.string.moe_card_delete_title)
                    )
                ) { _, _ ->
                    cardListAdapter.deleteItem(position, card)
                }
            alertDialog.create().show()
            true
        }

        // The stored updatedTime is multiplied by 1000 before formatting, so it is treated as
        // seconds.
        time.text = getTime(card.metaData.updatedTime * 1000)
    }

    private fun setUpImage(activity: Activity, widget: Widget) {
        val imageViewDimension = getImageViewDimensions(activity)
        // An empty URL leaves the image hidden from resetDefaultState.
        if (widget.content.isEmpty()) {
            return
        }
        image.layoutParams.height = imageViewDimension.height
        image.layoutParams.width = imageViewDimension.width
        image.visibility = View.VISIBLE

        // A configured placeholder is used only when it is 0 or greater; any lower value falls
        // back to the bundled drawable.
        val placeHolder: Int = if (SdkConfig.getConfig().cardConfig.cardPlaceHolderImage > -1)
            SdkConfig.getConfig().cardConfig.cardPlaceHolderImage
        else
            R.drawable.moe_card_placeholder

        // A GIF loads animated only when the URL is a GIF and GIF support is present; otherwise a
        // static, center-cropped load is used.
        if (MoEUtils.isGif(widget.content) && ImageUtils.hasGifSupport()) {
            Glide.with(activity).asGif().load(widget.content).placeholder(placeHolder).into(image)
        } else {
            Glide.with(activity).load(widget.content).centerCrop().placeholder(placeHolder).into(image)
        }
    }

    private fun setupCta(widget: Widget, activity: Activity, card: Card) {
        // With empty content the button stays hidden from the reset.
        if (widget.content.isEmpty()) {
            Logger.v("$tag onBind() : Widget text missing will not show widget.")
            return
        }
        ctaButton.text = HtmlCompat.fromHtml(widget.content, HtmlCompat.FROM_HTML_MODE_COMPACT)
        ctaButton.visibility = View.VISIBLE
        // Unlike the row click, the button runs the widget's own action list and passes the widget
        // id.
        ctaButton.setOnClickListener {
            unClickedIndicator.visibility = View.GONE
            ActionManager().onActionPerformed(activity, widget.actionList, card, widget.id)
        }
    }

    /**
     * Returns a square edge: screen width minus 8 dp of margin on each side, divided by 10 on a
     * tablet or in landscape and by 6 otherwise. For example, a 1080 px portrait screen where 8 dp
     * is 24 px gives (1080 - 48) / 6 = 172 px, rounded down by integer division.
     */
    private fun getImageViewDimensions(context: Context): ViewDimension {
        val deviceDimens = MoEUtils.getDeviceDimensions(context)
        val widthAvailable = deviceDimens.width - (MoEUtils.transformToPx(context, 8.0) * 2)

        Logger.v("$tag getImageViewDimensions() : Device Dimension: $deviceDimens")

        val imageViewDimension = if (context.isTablet() || context.isLandscapeMode()) {
            Logger.v("$tag getImageViewDimensions() : Device is either in landscape mode or it is" + " a tablet.")
            val calculatedWidthForImage = widthAvailable / 10
            ViewDimension(calculatedWidthForImage, calculatedWidthForImage)
        } else {
            Logger.v("$tag getImageViewDimensions() : Device is in portrait mode.")
            val calculatedWidthForImage = widthAvailable / 6
            ViewDimension(calculatedWidthForImage, calculatedWidthForImage)
        }

        Logger.v("$tag getImageViewDimensions() : ImageView Dimension: $imageViewDimension")
        return imageViewDimension
    }

    fun scaleBitmap(imageView: ImageView, bitmap: Bitmap, viewDimension: ViewDimension) {
        // The bitmap is posted through CardController's mainThread handler instead of being set
        // directly, so the ImageView is updated on that handler's thread.
        CardController.getInstance().mainThread.post(object : Runnable {
            override fun run() {
                imageView.setImageBitmap(bitmap)
            }
        })

    }

    private fun resetDefaultState(context: Context) {
        image.visibility = View.GONE
        unClickedIndicator.visibility = View.GONE
        ctaButton.visibility = View.GONE
        pinIndicator.visibility = View.GONE
        message.visibility = View.GONE

        // Restores the default card background, since a previous card may have set its own color.
        view.setBackgroundColor(context.resources.getColor(R.color.moe_card_background_color))
    }
}
