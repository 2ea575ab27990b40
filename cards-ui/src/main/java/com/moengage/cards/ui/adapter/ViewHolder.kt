/*
 * Open RecyclerView.ViewHolder that CardAdapter implementations create, bind and may subclass.
 */
package com.moengage.cards.ui.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
