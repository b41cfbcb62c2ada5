// View accessors as the kotlin-android-extensions plugin generates them for res/layout/activity_modify_pw.xml.

package kotlinx.android.synthetic.main.activity_modify_pw

import android.app.Activity
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrevio.weizhushou.R

/**
 * All sixteen accessors repeat findViewById on every read. Code that touches a view often, such as
 * a text watcher, should keep it in a local.
 */
val Activity.captchaTipLayout: LinearLayout get() = findViewById<LinearLayout>(R.id.captchaTipLayout)
val Activity.phoneLabel: TextView get() = findViewById<TextView>(R.id.phoneLabel)
val Activity.captchaLayout: LinearLayout get() = findViewById<LinearLayout>(R.id.captchaLayout)
/**
 * Each field and its clear icon (captcha, original, new, confirm) are separate id lookups. Nothing
 * here ties a clear icon to its field.
 */
val Activity.captchaEt: EditText get() = findViewById<EditText>(R.id.captchaEt)
val Activity.captchaClear: ImageView get() = findViewById<ImageView>(R.id.captchaClear)
val Activity.sendCode: TextView get() = findViewById<TextView>(R.id.sendCode)
val Activity.originalPwLayout: LinearLayout get() = findViewById<LinearLayout>(R.id.originalPwLayout)
val Activity.originalPwEt: EditText get() = findViewById<EditText>(R.id.originalPwEt)
val Activity.originalPwClear: ImageView get() = findViewById<ImageView>(R.id.originalPwClear)
val Activity.newPwLayout: LinearLayout get() = findViewById<LinearLayout>(R.id.newPwLayout)
val Activity.newPwEt: EditText get() = findViewById<EditText>(R.id.newPwEt)
val Activity.newPwClear: ImageView get() = findViewById<ImageView>(R.id.newPwClear)
val Activity.confirmPwLayout: LinearLayout get() = findViewById<LinearLayout>(R.id.confirmPwLayout)
val Activity.confirmPwEt: EditText get() = findViewById<EditText>(R.id.confirmPwEt)
val Activity.confirmPwClear: ImageView get() = findViewById<ImageView>(R.id.confirmPwClear)
/**
 * The lookup runs when the property is read, so reading it before setContentView finds no view.
 */
val Activity.showPw: ImageView get() = findViewById<ImageView>(R.id.showPw)
