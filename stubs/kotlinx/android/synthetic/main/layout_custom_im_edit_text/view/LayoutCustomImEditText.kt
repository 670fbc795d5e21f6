// Stand-in for the kotlin-android-extensions view accessors (kotlinx.android.synthetic, made by a Gradle-only compiler
// plugin): the views of layout layout_custom_im_edit_text that
// CustomIMEditTextLayout uses, looked up under the View.
package kotlinx.android.synthetic.main.layout_custom_im_edit_text.view

import android.view.View
import android.widget.EditText
import com.cmcm.shorts.R

val View.im_edit_text: EditText
    get() = findViewById<EditText>(R.id.im_edit_text)!!

val View.im_send: View
    get() = findViewById<View>(R.id.im_send)!!

val View.im_rl_price_icon: View
    get() = findViewById<View>(R.id.im_rl_price_icon)!!
