/*
 * Shows the shared load-error layout full-screen, with its reload button tinted in the theme's
 * primary color; show() starts it from a given context.
 */
package com.zalrevio.mobileplatform.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.zalrevio.mobileplatform.theme.ThemeUtils
import com.zalrevio.weizhushou.R

class PageNotFoundActivity : SoftBaseActivity() {

  companion object {
    @JvmStatic
    fun show(context: Context) {
      context.startActivity(Intent(context, PageNotFoundActivity::class.java))
    }
  }

  override fun handleMessage(msg: Message?) {
    TODO("Not yet implemented")
  }

  override fun onCreateView(savedInstanceState: Bundle?) {
    val view = LayoutInflater.from(this).inflate(R.layout.layout_super_load_error, null)
    // A -1 width and height is MATCH_PARENT, so the layout inflated without a parent fills the
    // window.
    addContentView(view, ViewGroup.LayoutParams(-1, -1))
    view.visibility = View.VISIBLE
    val mTvOption = findViewById<TextView>(R.id.btn_reload)
    mTvOption.setTextColor(ThemeUtils.sPrimaryColor)
    // The button's text color and its background shape both use sPrimaryColor, so they follow the
    // current theme.
    mTvOption.background = ThemeUtils.getInstance().getShape(2, 1, ThemeUtils.sPrimaryColor)
  }

}
