/*
 * Base for RecyclerView adapters that keeps the passed Context for subclasses to use.
 */
package com.galnotro.maa.sendbird.groupchannel

import android.content.Context

import androidx.recyclerview.widget.RecyclerView

abstract class BaseAdapter(mContext: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    protected var mContext: Context

    init {
        this.mContext = mContext
    }
}
