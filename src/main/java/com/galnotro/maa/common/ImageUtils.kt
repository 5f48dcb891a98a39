/*
 * Loads remote images into ImageViews through Coil and crops bitmaps into circles for map markers.
 * Every loading helper funnels into the loadImage extension, which builds one request with the
 * chosen crop or blur and enqueues it. The private Coil transformations center-crop to a square or
 * hand the bitmap to BlurBuilder, recycling the input when a new bitmap comes back. Picasso is
 * used only by pause and resume.
 */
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

import com.squareup.picasso.Picasso

import com.galnotro.maa.R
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
      // Null resource ids leave Coil's defaults; the error drawable also serves as the fallback,
      // shown when url is null.
      if (placeholderResId != null)
        placeholder(placeholderResId)
      if (errorResId != null)
        error(errorResId)
      if (errorResId != null)
        fallback(errorResId)
      listener(listener)
      when (transformation) {
        // A null transformation crops to a circle, so callers that omit it get round images.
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
    // Enqueue returns at once; the image and listener callbacks arrive later.
    imageLoader.enqueue(request)
  }

  const val TAG_LIST = "list"

  /** The same load as [loadImage] on the view, with the view passed first. */
  @JvmStatic
  @JvmName("loadImageInto")
  fun <T : ImageView> loadImage(view: T?, imageUrl: String?, @DrawableRes defaultDrawable: Int? = null,
                                @DrawableRes errorDrawable: Int? = null, transformation: Transformation? = null,
                                radius: Float = 0f, listener: ImageRequest.Listener? = null) {
    // A null view makes this a no-op.
    view?.loadImage(imageUrl, defaultDrawable, errorDrawable, transformation, radius, listener)
  }

  /** The url-first form, square; a negative resource id means no placeholder. */
  @JvmStatic
  @JvmOverloads
  fun loadImage(imageFileName: String?, imageView: ImageView?, @DrawableRes defResId: Int = -1,
                @DrawableRes errorResId: Int = defResId, tag: String? = null) {
    // Negative ids become null, so no placeholder or error drawable is set, and errorResId
    // defaults to defResId. A transformation is always passed here, so these images are
    // square-cropped.
    imageView?.loadImage(imageFileName, defResId.takeIf { it >= 0 }, errorResId.takeIf { it >= 0 }, Transformation.SQUARE)
  }

  /**
   * Passes no transformation, so the image is circle-cropped, with the same drawable as
   * placeholder and error.
   */
  @JvmStatic
  fun loadParticipantImage(url: String?, view: ImageView) = loadImage(view, url, R.drawable.john_doe, R.drawable.john_doe)

  /**
   * Identical to loadParticipantImage, whose default already crops to a circle.
   */
  @JvmStatic
  fun loadCircleParticipantImage(url: String?, view: ImageView) = loadParticipantImage(url, view)

  /**
   * Any Number radius is converted to Float for the rounded-corner crop.
   */
  @JvmStatic
  fun loadRoundedCornersImage(url: String?, view: ImageView, @DrawableRes placeholderRes: Int, radius: Number) =
    loadImage(view, url, placeholderRes, placeholderRes, Transformation.ROUNDED_CORNERS, radius.toFloat())

  /**
   * Event cards use the gradient without blur; loadSpotlightBackground below uses the blurred one.
   */
  @JvmStatic
  fun loadEventCardBackground(url: String?, view: ImageView) = loadImage(view, url, R.drawable.event_card_placeholder,
    R.drawable.event_card_placeholder, Transformation.GRADIENT_NO_BLUR)

  @JvmStatic
  fun loadSpotlightBackground(url: String?, view: ImageView) = loadImage(view, url, R.drawable.event_card_placeholder,
    R.drawable.event_card_placeholder, Transformation.GRADIENT_BLUR)

  @JvmStatic
  fun loadParticipantDetailsHeaderBackground(url: String?, view: ImageView) = loadImage(view, url,
    R.drawable.details_cover_placeholder, R.drawable.details_cover_placeholder,
    Transformation.GRADIENT_BLUR_PARTICIPANT_DETAILS_HEADER)

  /** Pauses and resumes the Picasso requests tagged [tag], as a list does while it flings. */
  @JvmStatic
  fun pause(context: Context?, tag: Any) = context?.let { Picasso.with(it).pauseTag(tag) }

  /**
   * A null context skips the call, and the result is null.
   */
  @JvmStatic
  fun resume(context: Context?, tag: Any) = context?.let { Picasso.with(it).resumeTag(tag) }

  /**
   * If the network marker image is a rectangular then it will be converted to circular.
   */
  @JvmStatic
  fun getResizedBitmapForNetworkMaps(bitmap: Bitmap, theNewWidth: Int): Bitmap {
    // The diameter is the shorter side, and the output is a square of that side.
    val circularDiameter = if (bitmap.width > bitmap.height) bitmap.height else bitmap.width
    val output: Bitmap = if (bitmap.width > bitmap.height) {
      Bitmap.createBitmap(bitmap.height, bitmap.height, Bitmap.Config.ARGB_8888)
    } else {
      Bitmap.createBitmap(bitmap.width, bitmap.width, Bitmap.Config.ARGB_8888)
    }
    val canvas = Canvas(output)
    val color = -0x00bdbdbe
    val paint = Paint()
    // Source and destination rects are both the full bitmap size at the origin, so nothing scales
    // and only the top-left square lands on the output: a 200x100 bitmap keeps its left 100x100
    // part.
    val rect = Rect(0, 0, bitmap.width, bitmap.height)
    val cx = circularDiameter / 2.0f
    val cy = circularDiameter / 2.0f
    val radius = circularDiameter / 2.0f
    paint.isAntiAlias = true
    // The output starts transparent, so the area outside the circle stays clear.
    canvas.drawARGB(0, 0, 0, 0)
    paint.color = color
    canvas.drawCircle(cx, cy, radius, paint)
    // SRC_IN keeps bitmap pixels only where the circle was drawn, so the circle acts as a mask.
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    canvas.drawBitmap(bitmap, rect, rect, paint)
    // Scaled to a theNewWidth square with filtering off.
    return Bitmap.createScaledBitmap(output, theNewWidth, theNewWidth, false)
  }

  /**
   * Center-crops to a square of the shorter side: 300x200 gives x=50, y=0 and a 200x200 result.
   */
  private class SquareTransformationCoil : coil.transform.Transformation {
    /**
     * A constant key means all instances share cached results.
     */
    override fun key(): String = SquareTransformationCoil::class.java.name

    override suspend fun transform(pool: BitmapPool, input: Bitmap, size: coil.size.Size): Bitmap {
      val width = input.width
      val height = input.height
      val min = width.coerceAtMost(height)
      val x = (width - min) / 2
      val y = (height - min) / 2
      val bitmap = Bitmap.createBitmap(input, x, y, min, min)
      // createBitmap can return the input itself when nothing is cropped, so recycling is skipped
      // then to keep the returned bitmap usable.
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
    /**
     * The key includes filter and effect, so each combination is cached separately.
     */
    override fun key(): String = "${BlurTransformationCoil::class.java.name}-$mGradientColorFilter-$mBlurEffect"

    override suspend fun transform(pool: BitmapPool, input: Bitmap, size: coil.size.Size): Bitmap {
      val bitmap = BlurBuilder.blur(mContext, input, mGradientColorFilter, mBlurEffect)
      // The input is recycled only when BlurBuilder produced a different bitmap.
      if (bitmap != input) {
        input.recycle()
      }
      return bitmap
    }

    override fun equals(other: Any?): Boolean = other is BlurTransformationCoil

    override fun hashCode(): Int = javaClass.hashCode()

    override fun toString(): String = "BlurTransformationCoil()"
  }

  /**
   * Selects the transformation in loadImage; each gradient entry maps to a BlurBuilder color
   * filter and blur effect pair.
   */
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
