// Stand-in for the kotlin-android-extensions view accessors (kotlinx.android.synthetic, made by a Gradle-only compiler
// plugin): the views of layout msg_chat_fra that MsgChatFragment uses,
// looked up in the Fragment's view.
package kotlinx.android.synthetic.main.msg_chat_fra

import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.View
import com.cmcm.shorts.R

val Fragment.msg_chat_list: RecyclerView
    get() = view!!.findViewById<RecyclerView>(R.id.msg_chat_list)!!

val Fragment.msg_chat_no_data: View
    get() = view!!.findViewById<View>(R.id.msg_chat_no_data)!!

val Fragment.include_footer: View
    get() = view!!.findViewById<View>(R.id.include_footer)!!
