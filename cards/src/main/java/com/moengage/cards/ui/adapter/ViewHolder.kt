/*
 * Common RecyclerView holder type that CardAdapter implementations create and bind.
 */
package com.moengage.cards.ui.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

public open class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
