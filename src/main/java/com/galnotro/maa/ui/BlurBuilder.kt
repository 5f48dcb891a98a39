/*
 * Produces a blurred, darkened copy of a view or bitmap. blurredBitmap shrinks the image by
 * BITMAP_SCALE and runs the RenderScript blur intrinsic; blur then draws that result onto a fresh
 * ARGB_8888 bitmap through a LightingColorFilter chosen by GradientColorFilter. Blurred results
 * are therefore smaller than their source, while NO_BLUR or a null effect keeps a full-size copy.
 */
package com.galnotro.maa.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LightingColorFilter
import android.graphics.Paint
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.view.View
import kotlin.math.roundToInt

object BlurBuilder {

    /**
     * Scales both dimensions before blurring, e.g. 1080x1920 becomes 432x768, which is also the
     * size of the returned bitmap.
     */
    private const val BITMAP_SCALE = 0.4f
    /**
     * ScriptIntrinsicBlur accepts radii above 0 and up to 25.
     */
    private const val BLUR_RADIUS = 7.5f

    fun blur(v: View, gradientColorFilter: GradientColorFilter?): Bitmap {
        return blur(v.context, getScreenshot(v), gradientColorFilter, BlurEffect.NORMAL)
    }

    /**
     * The view must already be laid out, since a zero width or height makes createBitmap throw.
     */
    private fun getScreenshot(v: View): Bitmap {
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        v.draw(c)
        return b
    }

    /**
     * Blur image
     *
     * @param ctx  Context
     * @param image  Bitmap
     * @param gradientColorFilter
     * @param blurEffect
     * @return Bitmap
     */
    fun blur(
        ctx: Context,
        image: Bitmap,
        gradientColorFilter: GradientColorFilter?,
        blurEffect: BlurEffect?
    ): Bitmap {

        // The header effect uses a lighter radius of 2; NO_BLUR and null copy the image unscaled.
        val blurredImage: Bitmap = when (blurEffect) {
            BlurEffect.PARTICIPANT_DETAILS_HEADER -> blurredBitmap(
                ctx,
                image,
                2f,
                scale = BITMAP_SCALE
            )

            BlurEffect.NORMAL -> blurredBitmap(
                ctx,
                image,
                BLUR_RADIUS,
                scale = BITMAP_SCALE
            )

            else -> Bitmap.createBitmap(image)
        }

        val finalWidth = blurredImage.width
        val finalHeight = blurredImage.height

        // Create a mutable ARGB_8888 Bitmap with the same dimensions as the blurred Bitmap
        val finalBitmap = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888)

        // Create a Canvas using the mutable Bitmap
        val canvas = Canvas(finalBitmap)

        // Create a color filter
        val colorFilter: ColorFilter? = when (gradientColorFilter) {
            // LightingColorFilter multiplies each RGB channel by the matching channel of the first
            // argument over 255 and adds nothing, leaving alpha alone; smaller channels darken
            // more, so DARK is darkest, then INTERMEDIATE_DARK, NORMAL and LIGHT.
            GradientColorFilter.NORMAL -> {
                LightingColorFilter(0xFF7F7F7F.toInt(), 0x00000000)
            }

            GradientColorFilter.INTERMEDIATE_DARK -> {
                val intValue = 0xff666666
                LightingColorFilter(intValue.toInt(), 0x00000000)
            }

            GradientColorFilter.LIGHT -> {
                LightingColorFilter(0xAAAAAAAA.toInt(), 0x00000000)
            }

            GradientColorFilter.DARK -> {
                val intValue = 0xff444444
                LightingColorFilter(intValue.toInt(), 0x00000000)
            }

            else -> null
        }

        // With a null filter the blurred bitmap is drawn unchanged.
        val paint = Paint()
        paint.colorFilter = colorFilter

        // Draw the blurred Bitmap with the color filter onto the Canvas
        canvas.drawBitmap(blurredImage, 0f, 0f, paint)

        return finalBitmap
    }


    // Method which Blurs Bitmap
    private fun blurredBitmap(
        ctx: Context,
        image: Bitmap,
        blurRadius: Float,
        scale: Float
    ): Bitmap {
        // Scale the image down before blurring
        val inputBitmap: Bitmap = Bitmap.createScaledBitmap(
            image,
            (image.width * scale).roundToInt(), (image.height * scale).roundToInt(), false
        )
        // A copy of the scaled input serves as the output buffer, so it has the same size and
        // config.
        val outputBitmap: Bitmap = Bitmap.createBitmap(inputBitmap)

        // Each call builds its own RenderScript context and destroys all of its objects before
        // returning.
        val rs: RenderScript = RenderScript.create(ctx)
        val theIntrinsic: ScriptIntrinsicBlur =
            ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
        val tmpIn: Allocation = Allocation.createFromBitmap(rs, inputBitmap)
        val tmpOut: Allocation = Allocation.createFromBitmap(rs, outputBitmap)
        theIntrinsic.setRadius(blurRadius)

        theIntrinsic.setInput(tmpIn)
        theIntrinsic.forEach(tmpOut)

        // Copies the blurred pixels from the allocation back into the bitmap that is returned.
        tmpOut.copyTo(outputBitmap)

        tmpIn.destroy()
        tmpOut.destroy()
        theIntrinsic.destroy()
        rs.destroy()

        return outputBitmap
    }


    enum class GradientColorFilter {
        LIGHT, NORMAL, INTERMEDIATE_DARK, DARK
    }

    enum class BlurEffect {
        NO_BLUR, NORMAL, PARTICIPANT_DETAILS_HEADER
    }

}
