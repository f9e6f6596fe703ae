/*
 * Wraps single platform calls in top-level functions: nullable casts, constructors, a property
 * read, a property write and one forwarding call. No function keeps state, so the calls need no
 * particular order, and results and exceptions come straight from the platform code.
 */
package androidx.core.os

import android.content.Context
import android.content.res.TypedArray
import android.graphics.ImageDecoder
import android.media.session.MediaSession
import android.os.Bundle
import android.os.OutcomeReceiver
import android.text.PrecomputedText
import android.text.TextPaint
import android.util.AttributeSet
import android.view.WindowInsets
import android.view.WindowManager
import android.view.inspector.InspectionCompanion
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.activity.ComponentDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout

/**
 * The nullable cast returns null for null input, but a non-null object of any other type throws
 * ClassCastException instead of giving null.
 */
fun castToHeaderDecodedListener(`object`: Any?): ImageDecoder.OnHeaderDecodedListener? {
    return `object` as ImageDecoder.OnHeaderDecodedListener?
}

fun createMediaSession(context: Context?, tag: String?, sessionInfo: Bundle?): MediaSession {
    return MediaSession(context, tag, sessionInfo)
}

/**
 * Star projections are used because generic arguments are erased at runtime, so only the raw
 * OutcomeReceiver type is checked.
 */
fun castToOutcomeReceiver(`object`: Any?): OutcomeReceiver<*, *>? =
    `object` as OutcomeReceiver<*, *>?

fun newPrecomputedTextParamsBuilder(paint: TextPaint): PrecomputedText.Params.Builder 
    = PrecomputedText.Params.Builder(paint)

fun newWindowInsetsBuilder(): WindowInsets.Builder = WindowInsets.Builder()

/**
 * Only builds the exception; the caller decides whether to throw it.
 */
fun newUninitializedPropertyMapException():
    InspectionCompanion.UninitializedPropertyMapException =
    InspectionCompanion.UninitializedPropertyMapException()

/**
 * Uses the same nullable-cast rule as castToHeaderDecodedListener.
 */
fun castToOnBackInvokedCallback(`object`: Any?): OnBackInvokedCallback? =
    `object` as OnBackInvokedCallback?

fun getDialogBackInvokedDispatcher(componentDialog: ComponentDialog): OnBackInvokedDispatcher =
    componentDialog.onBackInvokedDispatcher

fun setLayoutInDisplayCutoutMode(
    windowManagerLayoutParams: WindowManager.LayoutParams,
    value: Int
) {
    // The Int is stored unchecked, so the caller must pass one of the WindowManager.LayoutParams
    // cutout-mode constants.
    windowManagerLayoutParams.layoutInDisplayCutoutMode = value
}

fun saveCoordinatorLayoutAttributeData(
    coordinatorLayout: CoordinatorLayout,
    context: Context?,
    styleable: IntArray?,
    attrs: AttributeSet?,
    typedArray: TypedArray?,
    defStyleAttr: Int,
    defStyleRes: Int
) {
    // All six arguments are passed on unchanged and in the same order, so the View method handles
    // any null values.
    coordinatorLayout.saveAttributeDataForStyleable(context, styleable, attrs, typedArray, defStyleAttr, defStyleRes)
}
