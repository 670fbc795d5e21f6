// Stand-in for the kotlin-android-extensions view accessors (kotlinx.android.synthetic, made by a Gradle-only compiler
// plugin): the views of layout zzdemo_activity_invite_friend that
// InviteFriendActivity uses, looked up on the Activity.
package kotlinx.android.synthetic.main.zzdemo_activity_invite_friend

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import com.cmcm.shorts.R

val Activity.inviteFriendRecycler: RecyclerView
    get() = findViewById<RecyclerView>(R.id.inviteFriendRecycler)!!

val Activity.inviteFriendloading: View
    get() = findViewById<View>(R.id.inviteFriendloading)!!

val Activity.inviteFriendShare: View
    get() = findViewById<View>(R.id.inviteFriendShare)!!

val Activity.try_again_container: View
    get() = findViewById<View>(R.id.try_again_container)!!
