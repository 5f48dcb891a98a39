package com.galnotro.maa.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.widget.ImageView

import androidx.annotation.DrawableRes

import coil.Coil
import coil.bitmap.BitmapPool
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import coil.transform.RoundedCornersTransformation

import com.galnotro.maa.ui.BlurBuilder
import com.galnotro.maa.ui.BlurBuilder.BlurEffect

import kotlin.jvm.JvmStatic

internal object ImageUtils {
  /**
   * Loads [url] into this [ImageView] with the provided [transformation] using *Coil* image loader.
   */
  fun ImageView.loadImage(url: String?, @DrawableRes placeholderResId: Int? = null, @DrawableRes errorResId: Int? = null,
                          transformation: Transformation? = null, radius: Float = 0f, listener: ImageRequest.Listener? = null) {
    val context = this.context
    val imageLoader = Coil.imageLoader(context)
    val request = ImageRequest.Builder(context)
    .data(url)
    .target(this)
    .apply {
      crossfade(true)
      if (placeholderResId != null)
        placeholder(placeholderResId)
      if (errorResId != null)
        error(errorResId)
      if (errorResId != null)
        fallback(errorResId)
      listener(listener)
      when (transformation) {
        Transformation.CIRCLE, null ->
          transformations(CircleCropTransformation())
        Transformation.SQUARE -> transformations(SquareTransformationCoil())
        Transformation.ROUNDED_CORNERS -> transformations(RoundedCornersTransformation(radius))
        Transformation.GRADIENT_BLUR -> transformations(
            BlurTransformationCoil(context, BlurBuilder.GradientColorFilter.NORMAL, BlurEffect.NORMAL))
        Transformation.GRADIENT_NO_BLUR -> transformations(
            BlurTransformationCoil(context, BlurBuilder.GradientColorFilter.NORMAL, BlurEffect.NO_BLUR))
        Transformation.LIGHT_GRADIENT_NO_BLUR -> transformations(
            BlurTransformationCoil(context, BlurBuilder.GradientColorFilter.LIGHT, BlurEffect.NO_BLUR))
        Transformation.DARK_GRADIENT_NO_BLUR -> transformations(
            BlurTransformationCoil(context, BlurBuilder.GradientColorFilter.DARK, BlurEffect.NO_BLUR))
        Transformation.GRADIENT_BLUR_PARTICIPANT_DETAILS_HEADER -> transformations(
            BlurTransformationCoil(context, BlurBuilder.GradientColorFilter.INTERMEDIATE_DARK,
                BlurEffect.PARTICIPANT_DETAILS_HEADER))
      }
    }
    .build()
    imageLoader.enqueue(request)
  }

  /**
   * If the network marker image is a rectangular then it will be converted to circular.
   */
  @JvmStatic
  fun getResizedBitmapForNetworkMaps(bitmap: Bitmap, theNewWidth: Int): Bitmap {
    val circularDiameter = if (bitmap.width > bitmap.height) bitmap.height else bitmap.width
    val output: Bitmap = if (bitmap.width > bitmap.height) {
      Bitmap.createBitmap(bitmap.height, bitmap.height, Bitmap.Config.ARGB_8888)
    } else {
      Bitmap.createBitmap(bitmap.width, bitmap.width, Bitmap.Config.ARGB_8888)
    }
    val canvas = Canvas(output)
    val color = -0x00bdbdbe
    val paint = Paint()
    val rect = Rect(0, 0, bitmap.width, bitmap.height)
    val cx = circularDiameter / 2.0f
    val cy = circularDiameter / 2.0f
    val radius = circularDiameter / 2.0f
    paint.isAntiAlias = true
    canvas.drawARGB(0, 0, 0, 0)
    paint.color = color
    canvas.drawCircle(cx, cy, radius, paint)
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    canvas.drawBitmap(bitmap, rect, rect, paint)
    return Bitmap.createScaledBitmap(output, theNewWidth, theNewWidth, false)
  }

  private class SquareTransformationCoil : coil.transform.Transformation {
    override fun key(): String = SquareTransformationCoil::class.java.name

    override suspend fun transform(pool: BitmapPool, input: Bitmap, size: coil.size.Size): Bitmap {
      val width = input.width
      val height = input.height
      val min = width.coerceAtMost(height)
      val x = (width - min) / 2
      val y = (height - min) / 2
      val bitmap = Bitmap.createBitmap(input, x, y, min, min)
      if (bitmap != input) {
        input.recycle()
      }
      return bitmap
    }

    override fun equals(other: Any?): Boolean = other is SquareTransformationCoil

    override fun hashCode(): Int = javaClass.hashCode()

    override fun toString(): String = "SquareTransformationCoil()"
  }

  private class BlurTransformationCoil constructor(
      private val mContext: Context,
      var mGradientColorFilter: BlurBuilder.GradientColorFilter,
      var mBlurEffect: BlurEffect)
    : coil.transform.Transformation {
    override fun key(): String = BlurTransformationCoil::class.java.name

    override suspend fun transform(pool: BitmapPool, input: Bitmap, size: coil.size.Size): Bitmap {
      val bitmap = BlurBuilder.blur(mContext, input, mGradientColorFilter, mBlurEffect)
      if (bitmap != input) {
        input.recycle()
      }
      return bitmap
    }

    override fun equals(other: Any?): Boolean = other is BlurTransformationCoil

    override fun hashCode(): Int = javaClass.hashCode()

    override fun toString(): String = "BlurTransformationCoil()"
  }

  enum class Transformation {
    CIRCLE,
    SQUARE,
    ROUNDED_CORNERS,
    GRADIENT_BLUR,
    LIGHT_GRADIENT_NO_BLUR,
    GRADIENT_NO_BLUR,
    GRADIENT_BLUR_PARTICIPANT_DETAILS_HEADER,
    DARK_GRADIENT_NO_BLUR
  }
}
