/*
 * Binds one illustration card into a recycled list row. onBind resets the row to its default look,
 * then reads the first container's widgets and routes each by id and type to the image, header,
 * message or CTA view. It then wires the row click, long-click-to-delete and the timestamp.
 * setupImage fixes the ImageView's size from the screen width and shows a placeholder. It then
 * either lets Glide play a GIF or hands the URL to the ImageLoader with scaleBitmapAndLoadImage as
 * the callback, which scales the bitmap to the fixed box and posts it to the main thread.
 */
package com.moengage.cards.ui.adapter.sdkdefault

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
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
class IllustrationViewHolder(val view: View) : ViewHolder(view) {
    private val tag = "Cards_2.1.00_IllustrationViewHolder"
    val image: ImageView = view.findViewById(R.id.imageView)
    /**
     * Captured once at construction, before any bind runs. Tall images switch the view to
     * FIT_CENTER, so a recycled holder needs this to restore the layout's own scale type for wide
     * images.
     */
    private val defaultScaleType = image.scaleType
    val header: TextView = view.findViewById(R.id.header)
    val unClickedIndicator: MoEUnClickedIndicator = view.findViewById(R.id.unClickedIndicator)
    val message: TextView = view.findViewById(R.id.message)
    val time: TextView = view.findViewById(R.id.time)
    val ctaButton: Button = view.findViewById(R.id.ctaButton)
    val pinIndicator: ImageView = view.findViewById(R.id.pin)

    fun onBind(activity: Activity, card: Card, imageLoader: ImageLoader, position: Int, cardListAdapter: CardListAdapter) {
        val context = activity.applicationContext
        // Must run before the widget loop because holders are reused. Without it, a message,
        // button, pin or dot shown for an earlier card would stay visible on this one.
        this.resetDefaultState(context)
        // Only the first container is read, so the template must hold at least one.
        val container = card.template.container[0]
        for (widget in container.widgetList) {
            Logger.v("$tag onBind() : Widget: $widget")
            // Each id is accepted only with one matching type: 0 image, 1 header text, 2 message
            // text, 3 button. A widget with any other id or type pairing is skipped.
            if (widget.id == 0 && widget.widgetType == WidgetType.IMAGE) {
                this.setupImage(activity, widget, imageLoader, card)
            } else if (widget.id == 1 && widget.widgetType == WidgetType.TEXT) {
                header.text = HtmlCompat.fromHtml(widget.content, HtmlCompat.FROM_HTML_MODE_COMPACT)
            } else if (widget.id == 2 && widget.widgetType == WidgetType.TEXT) {
                // An empty message leaves the view GONE, as set by resetDefaultState.
                if (widget.content.isEmpty()) {
                    Logger.v("$tag onBind() : Widget text missing will not show widget.")
                    continue
                }
                message.text = HtmlCompat.fromHtml(widget.content, HtmlCompat.FROM_HTML_MODE_COMPACT)
                message.visibility = View.VISIBLE
            } else if (widget.id == 3 && widget.widgetType == WidgetType.BUTTON) {
                this.setupCta(widget, activity, card)
            }
        }

        // The pin shows only when the card is pinned and also sits at adapter position 0.
        if (card.metaData.isPinned && position == 0) {
            pinIndicator.visibility = View.VISIBLE
        }

        if (!card.metaData.campaignState.isClicked) {
            unClickedIndicator.visibility = View.VISIBLE
        }

        // A row tap hides the unclicked dot at once and runs the container's action. CTA taps run
        // the button widget's actions instead.
        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                unClickedIndicator.visibility = View.GONE
                ActionManager().onActionPerformed(activity, container.action, card)
            }
        })

        // A non-empty value must be a string Color.parseColor accepts, such as "#RRGGBB", because
        // parseColor throws on anything else. A null or empty value keeps the reset background.
        if (container.style != null && container.style.backgroundColor != null && container.style.backgroundColor.isNotEmpty()) {
            view.setBackgroundColor(Color.parseColor(container.style.backgroundColor))
        }

        view.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(it: View?): Boolean {
                Logger.v("$tag onBind() : Long click callback")
                val dialog = AlertDialog.Builder(activity)
                // The dialog has a single item, and tapping it deletes the card at the position
                // captured when this row was bound.
                dialog.setItems(arrayOf(context.getString(R.string.moe_card_delete_title)), object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        cardListAdapter.deleteItem(position, card)
                    }
                })
                dialog.create().show()
                return true
            }
        })

        time.text = getTime(card.metaData.updatedTime * 1000)
    }

    private fun setupImage(activity: Activity, widget: Widget, imageLoader: ImageLoader, card: Card) {
        // The size is set before loading, so the placeholder and the later bitmap both fill the
        // same fixed box.
        val imageViewDimension = getImageViewDimensions(activity)
        image.layoutParams.height = imageViewDimension.height
        image.layoutParams.width = imageViewDimension.width

        val placeHolder: Int
        // A configured placeholder id of -1 or lower falls back to the SDK's own drawable.
        placeHolder = if (SdkConfig.getConfig().cardConfig.cardPlaceHolderImage > -1) {
            SdkConfig.getConfig().cardConfig.cardPlaceHolderImage
        } else {
            R.drawable.moe_card_placeholder
        }

        image.setImageResource(placeHolder)
        // Glide handles the URL only when it is a GIF and ImageUtils reports GIF support. In every
        // other case the ImageLoader gets the target size and the card id, and calls
        // scaleBitmapAndLoadImage with the bitmap.
        if (MoEUtils.isGif(widget.content) && ImageUtils.hasGifSupport()) {
            Glide.with(activity).asGif().load(widget.content).placeholder(placeHolder).into(image)
        } else {
            imageLoader.loadImage(activity.applicationContext, widget.content, image, imageViewDimension, card.cardId, this::scaleBitmapAndLoadImage)
        }
    }

    private fun setupCta(widget: Widget, activity: Activity, card: Card) {
        // An empty label keeps the button GONE and attaches no listener.
        if (widget.content.isEmpty()) {
            Logger.v("$tag onBind() : Widget text missing will not show widget.")
        } else {
            ctaButton.text = HtmlCompat.fromHtml(widget.content, HtmlCompat.FROM_HTML_MODE_COMPACT)
            ctaButton.visibility = View.VISIBLE
            ctaButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(it: View) {
                    unClickedIndicator.visibility = View.GONE
                    ActionManager().onActionPerformed(activity, widget.actionList, card, widget.id)
                }
            })
        }
    }

    /**
     * Fits the bitmap to the box by its longer side and keeps the aspect ratio, using integer
     * division. For a 1000x500 box, a 400x800 bitmap is tall and becomes 500*400/800 = 250 wide,
     * giving 250x500. A 1200x600 bitmap is wide and becomes 1000*600/1200 = 500 high, giving
     * 1000x500. A square bitmap takes the tall branch.
     */
    fun scaleBitmapAndLoadImage(imageView: ImageView, bitmap: Bitmap, viewDimension: ViewDimension) {
        // A bitmap with zero width or height fails in the division or in createScaledBitmap. That
        // exception is caught and logged, and the placeholder stays.
        try {
            val bitmapDimension = ViewDimension(bitmap.width, bitmap.height)
            val scaledBitmap = if (bitmapDimension.height >= bitmapDimension.width) {
                val adjustedImageWidth = (viewDimension.height * bitmapDimension.width) / bitmapDimension.height
                Bitmap.createScaledBitmap(bitmap, adjustedImageWidth, viewDimension.height, true)
            } else {
                val adjustedImageHeight = (viewDimension.width * bitmapDimension.height) / bitmapDimension.width
                Bitmap.createScaledBitmap(bitmap, viewDimension.width, adjustedImageHeight, true)
            }
            scaledBitmap?.let {
                // The views are changed only inside the Runnable posted to the controller's
                // main-thread handler, because this callback can be invoked from a non-UI thread.
                CardController.getInstance().mainThread.post(object : Runnable {
                    override fun run() {
                        imageView.setImageBitmap(scaledBitmap)
                        // Only tall images get FIT_CENTER, so the narrower scaled bitmap is
                        // centered in the wide view. Wide images get the layout's scale type back.
                        if (bitmapDimension.height >= bitmapDimension.width) {
                            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                        } else {
                            imageView.scaleType = defaultScaleType
                        }
                    }
                })
            }
        } catch (exception: Exception) {
            Logger.e("$tag scaleBitmapAndLoadImage() : ", exception)
        }
    }

    private fun getImageViewDimensions(context: Context): ViewDimension {
        val width: Int
        val height: Int
        val deviceDimension = MoEUtils.getDeviceDimensions(context)
        // transformToPx(context, 8.0) is subtracted once for each side. If it returns 24 on a
        // 1080px-wide screen, availableWidth is 1080 - 48 = 1032.
        val availableWidth = deviceDimension.width - MoEUtils.transformToPx(context, 8.0) * 2
        Logger.v("$tag getImageViewDimensions() : Device Dimension: $deviceDimension")
        // Tablets and landscape screens use a narrower 2:1 box. With availableWidth 1032, that
        // gives 1032/2.25 = 458.67, truncated to 458, and a height of 229. Portrait phones get
        // 1032x516.
        val imageViewDimension = if (context.isTablet() || context.isLandscapeMode()) {
            Logger.v("$tag getImageViewDimensions() : Device is either in landscape mode or it is a tablet.")
            width = (availableWidth / 2.25).toInt()
            height = width / 2
            ViewDimension(width, height)
        } else {
            Logger.v("$tag getImageViewDimensions() : Device is in portrait mode.")
            width = availableWidth
            height = availableWidth / 2
            ViewDimension(width, height)
        }

        Logger.v("$tag getImageViewDimensions() : ImageView Dimension: $imageViewDimension")
        return imageViewDimension
    }

    private fun resetDefaultState(context: Context) {
        unClickedIndicator.visibility = View.GONE
        message.visibility = View.GONE
        ctaButton.visibility = View.GONE
        pinIndicator.visibility = View.GONE
        view.setBackgroundColor(context.resources.getColor(R.color.moe_card_background_color))
    }
}
