/*
 * Defines a card that shows the rate-app layout on its own background color and, when tapped, asks
 * the system to open this app's store page through a market URI built from the application package
 * name.
 */
package com.rallelix.diodict.five.view.cardview

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.rallelix.diodict.five.DioDictApplication
import com.rallelix.diodict.five.R

class RateYourCardView : BaseCardView {
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = -1) : super(
        context,
        attrs,
        defStyleAttr
    )

    override val layoutId: Int get() {
        return R.layout.card_rate_app
    }

    override fun initCardView() {
        setCardBackgroundColor(
            ContextCompat.getColor(context, R.color.rate_app_background_color)
        )
        // Opens this app's store page
        setOnClickListener {
            try {
                // The id is the application's package name, so the URI points at whatever package
                // this build is installed as.
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=${DioDictApplication.context.packageName}")
                    )
                )
            } catch (e: ActivityNotFoundException) {
                // No application can open the store page on this device
            }
        }
    }
}
