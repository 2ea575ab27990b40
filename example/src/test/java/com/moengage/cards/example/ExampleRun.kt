/*
 * Runs the example app under Robolectric: opens the cards screen against the cards server stand-in
 * (started here, or the one at -Dcards.server.url), prints what the screen shows and writes a PNG
 * of it to -Dcards.screenshot (default example/target/cards-screen.png).
 */
package com.moengage.cards.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.moengage.cards.core.MoECardHelper
import com.moengage.cards.core.listener.NewCardCountAvailableListener
import com.moengage.cards.core.listener.UnClickedCountListener
import com.moengage.cards.core.model.NewCardCountData
import com.moengage.cards.core.model.UnClickedCountData
import com.moengage.cards.server.CardsServer
import com.moengage.cards.ui.CardActivity
import com.moengage.cards.ui.R
import com.moengage.core.internal.SdkInstanceManager
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The qualifier sets the screen in dp and the measure, layout and bitmap below use the same
 * numbers in pixels; at mdpi one dp is one pixel, so the screenshot covers exactly the configured
 * screen.
 */
private const val WIDTH = 420
private const val HEIGHT = 1000

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w${WIDTH}dp-h${HEIGHT}dp-mdpi")
class ExampleRun {

    /**
     * Each round waits for the default instance's task handler to go idle, sleeps 50 ms so work on
     * other threads can finish, then runs what is queued on the main looper; repeating lets tasks
     * posted by one round be drained by the next. Without a default instance a round only sleeps
     * and idles the looper.
     */
    private fun idle(times: Int = 20) = repeat(times) {
        SdkInstanceManager.getDefaultInstance()?.taskHandler?.awaitIdle()
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Gives false when the row has no view with this id.
     */
    private fun View.shown(id: Int) = findViewById<View>(id)?.visibility == View.VISIBLE

    /**
     * Gives an empty string when the row has no such TextView or its text is null.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id)?.text?.toString().orEmpty()

    @Test
    fun showTheCards() {
        val givenUrl = System.getProperty("cards.server.url")?.takeIf { it.isNotBlank() }
        // A server is started only when no URL property is set; a missing or non-numeric port
        // property passes port 0. When a URL is given, server stays null, so the stop at the end
        // never touches an outside server.
        val server = if (givenUrl == null) CardsServer(System.getProperty("cards.server.port")?.toIntOrNull() ?: 0).start() else null
        val serverUrl = givenUrl ?: server!!.baseUrl
        val context = RuntimeEnvironment.getApplication()
        val intent = ExampleApp.openCards(context, "example-app", serverUrl)
        idle()
        // Robolectric's setup() takes the activity through create, start, resume and visible
        // before the screen is read.
        val activity = Robolectric.buildActivity(CardActivity::class.java, intent).setup().get()
        idle()
        val screen = activity.window.decorView
        // Measuring and laying out the decor view at an exact size makes the RecyclerView lay out
        // its children, so rows can be read.
        screen.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY))
        screen.layout(0, 0, WIDTH, HEIGHT)
        idle()

        println("== Cards screen (server $serverUrl)")
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        println("Tabs: " + (0 until tabs.tabCount).joinToString(" | ") { tabs.getTabAt(it)!!.text.toString() })
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Only the RecyclerView's attached children are read, so cards laid out past the
        // 1000-pixel height are not listed.
        val rows = (0 until list.childCount).map { list.getChildAt(it) as ViewGroup }
        rows.forEach { row ->
            println(
                "- ${row.text(R.id.header)}: ${row.text(R.id.message)} [${row.text(R.id.ctaButton)}]" +
                    (if (row.shown(R.id.pin)) " pinned" else "") +
                    (if (row.shown(R.id.unClickedIndicator)) " unread" else "") +
                    (if (row.shown(R.id.imageView)) " image" else "") + " ${row.text(R.id.time)}"
            )
        }
        MoECardHelper.getNewCardCountAsync(context, object : NewCardCountAvailableListener {
            override fun onCountAvailable(newCardCountData: NewCardCountData?) = println("New cards: ${newCardCountData?.count}")
        })
        MoECardHelper.getUnClickedCardCountAsync(context, object : UnClickedCountListener {
            override fun onCountAvailable(data: UnClickedCountData?) = println("Un-clicked cards: ${data?.count}")
        })
        // The counts print only if their callbacks arrive within these two idle rounds.
        idle(2)

        val bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The fallback path is relative to the working directory.
        val file = File(System.getProperty("cards.screenshot") ?: "target/cards-screen.png").absoluteFile
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
        server?.stop()
        // The run passes whenever at least one card row was laid out, whatever the rows contain.
        assertTrue(rows.isNotEmpty())
    }
}
