/*
 * Loads remote images into ImageViews asynchronously through Coil's shared image loader, showing a
 * placeholder while loading and the same image on failure. Each method does nothing when the
 * passed context is null.
 */
package com.galnotro.maa.sendbird.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import coil.Coil
import coil.request.ImageRequest

object SendbirdImageUtils {

    fun displayImageFromUrl(
        context: Context?,
        url: String?,
        imageView: ImageView,
        placeholderDrawable: Drawable?,
    ) {
        if (context != null) {
            // The context parameter only gates the call; both the loader and the request are built
            // from the view's own context.
            Coil.imageLoader(imageView.context).enqueue(
                ImageRequest.Builder(imageView.context)
                    .data(url)
                    .target(imageView)
                    .apply {
                        placeholder(placeholderDrawable)
                        // Using the placeholder as the error image makes a failed load look the
                        // same as one still in progress.
                        error(placeholderDrawable)
                    }
                    .build(),
            )
        }
    }

    fun displayImageFromUrlWithPlaceHolder(
        context: Context?,
        url: String,
        imageView: ImageView,
        placeholderResId: Int,
    ) {
        if (context != null) {
            Coil.imageLoader(imageView.context).enqueue(
                ImageRequest.Builder(imageView.context)
                    .data(url)
                    .target(imageView)
                    .apply {
                        // Same flow as displayImageFromUrl, but the placeholder and error image
                        // are given as a resource id.
                        placeholder(placeholderResId)
                        error(placeholderResId)
                    }
                    .build(),
            )
        }
    }

    fun displayGifImageFromUrl(
        context: Context?,
        url: String,
        imageView: ImageView,
        thumbnailUrl: String?,
        placeholderDrawable: Drawable,
    ) {
        if (context != null) {
            // Unlike the other two methods, this one builds the loader and request from the passed
            // context and adds a crossfade.
            val imageLoader = Coil.imageLoader(context)
            val requestBuilder =
                ImageRequest.Builder(context).data(url)
                    .placeholder(placeholderDrawable)
                    .error(placeholderDrawable)
                    .crossfade(true)
                    .target(imageView).build()

            // Enqueue returns at once, and the image is set on the view once it loads.
            imageLoader.enqueue(requestBuilder)
        }
    }
}
