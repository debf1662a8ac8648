/*
 * A FrameLayout that plays a YouTube embed in a WebView by loading a small HTML page holding a
 * full-size iframe. When the player asks for fullscreen, its view is moved into a separate
 * fullscreen Dialog. The chrome client's show and hide callbacks, the dialog's dismiss listener
 * and destroy all share the two fullscreen fields. All of them leave fullscreen through
 * finishFullscreen. destroy is the teardown for the whole view, and the WebView cannot be used
 * after it.
 */
package com.weltaro

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Color as AndroidColor
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout

@SuppressLint("SetJavaScriptEnabled")
internal class YouTubeLivePlayerView(
    context: Context,
    embedUrl: String
) : FrameLayout(context) {
    private val webView = WebView(context)
    /**
     * The dialog is non-null exactly while fullscreen is showing, and the callback must be told
     * when that view goes away.
     */
    private var fullscreenDialog: Dialog? = null
    private var fullscreenCallback: WebChromeClient.CustomViewCallback? = null

    init {
        setBackgroundColor(AndroidColor.BLACK)
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        webView.setBackgroundColor(AndroidColor.BLACK)
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Lets the embedded video start without a tap.
        webView.settings.mediaPlaybackRequiresUserGesture = false
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                // A second fullscreen request while one is open is refused at once, so at most one
                // dialog exists.
                if (fullscreenDialog != null) {
                    callback.onCustomViewHidden()
                    return
                }
                fullscreenCallback = callback
                Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen).also { dialog ->
                    dialog.setContentView(view)
                    // Closing the dialog with Back still runs finishFullscreen, which notifies the
                    // WebView.
                    dialog.setOnDismissListener { finishFullscreen() }
                    dialog.show()
                    dialog.window?.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                    fullscreenDialog = dialog
                }
            }

            override fun onHideCustomView() = finishFullscreen()
        }
        val html =
            "<!doctype html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1\">" +
                "<style>html,body,iframe{margin:0;width:100%;height:100%;border:0;background:#000;overflow:hidden}</style></head>" +
                "<body><iframe src=\"$embedUrl\" allow=\"autoplay; encrypted-media; picture-in-picture; fullscreen\" " +
                "allowfullscreen referrerpolicy=\"strict-origin-when-cross-origin\"></iframe></body></html>"
        // Gives the page an https origin instead of an opaque one, so the iframe request has an
        // origin to send under the referrer policy.
        webView.loadDataWithBaseURL("https://app.example/", html, "text/html", "UTF-8", null)
    }

    private fun finishFullscreen() {
        // A second call does nothing.
        val dialog = fullscreenDialog ?: return
        fullscreenDialog = null
        // The field is cleared and the listener removed before dismiss, so dismissing does not
        // call back into this method.
        dialog.setOnDismissListener(null)
        dialog.dismiss()
        fullscreenCallback?.onCustomViewHidden()
        fullscreenCallback = null
    }

    /**
     * Fullscreen is closed before the WebView is destroyed, so the callback still reaches a live
     * WebView.
     */
    fun destroy() {
        finishFullscreen()
        webView.stopLoading()
        webView.destroy()
        removeAllViews()
    }
}
