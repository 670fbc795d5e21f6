/*
 * Shows either a followers list or a tabbed following screen, depending on the FollowType extra
 * read in onCreate. For followers, a FollowFra is added into the content area. Its arguments hold
 * the follow type, the page type and an account: the current account for ME, or the statically
 * stored account for OTHER. For following, a ViewPager fed by FollowPagerAdapter is linked to a
 * SmartTabLayout. The companion helpers build the launching intents. The OTHER helpers write the
 * account to a static field before starting the activity, and onCreate later reads that field.
 */
package com.cmcm.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.cmcm.cmlive.activity.BaseActivity
import com.cmcm.record.game.smarttablayout.SmartTabLayout
import com.cmcm.shorts.R
import com.cmcm.user.account.AccountInfo
import com.cmcm.user.account.AccountManager
import com.cmcm.user.adapter.FollowPagerAdapter
import com.cmcm.user.fra.FollowFra

class FavorActivity : BaseActivity() {
    private var activity: FavorActivity? = null
    /**
     * Stays ME unless the page_type extra holds a PageType. startFollowers sends no such extra.
     */
    private var pageType: FollowFra.PageType = FollowFra.PageType.ME
    /**
     * Assigned from the from_source extra in onCreate.
     */
    private lateinit var followType: FollowFra.FollowType
    /**
     * Assigned only in the FOLLOWING branch, so it stays null for followers.
     */
    private var pagerAdapter: FollowPagerAdapter? = null

    public override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_favor)
        this.activity = this
        val serializableExtra = intent.getSerializableExtra(fromSourceKey)
        // The cast throws if the extra is missing or is not a FollowType, so every launch must put
        // from_source.
        this.followType = serializableExtra as FollowFra.FollowType
        val serializableExtra1 = intent.getSerializableExtra(pageTypeKey)
        // The is-check means a missing or foreign value keeps the default ME.
        if (serializableExtra1 is FollowFra.PageType) {
            this.pageType = serializableExtra1
        }
        findViewById<View>(R.id.left_area).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                finish()
            }
        })
        // Only the left-aligned title is shown. Its text is set only in the followers branch.
        findViewById<TextView>(R.id.title_text).visibility = View.GONE
        findViewById<TextView>(R.id.title_left).visibility = View.VISIBLE
        findViewById<TextView>(R.id.title_right).visibility = View.GONE
        // A FollowType other than FOLLOWERS or FOLLOWING leaves the content area empty.
        if (this.followType == FollowFra.FollowType.FOLLOWERS) {
            findViewById<TextView>(R.id.title_left).setText(R.string.my_followers)
            val fra: FollowFra = FollowFra()
            val bundle: Bundle = Bundle()
            var info: AccountInfo? = null
            if (this.pageType == FollowFra.PageType.OTHER) {
                bundle.putSerializable("followType", this.followType)
                bundle.putSerializable("pageType", FollowFra.PageType.OTHER)
                // Reads the static account from startOtherFollowers, which is null if no helper
                // has stored one.
                info = getAccountInfo()
            } else {
                bundle.putSerializable("followType", this.followType)
                bundle.putSerializable("pageType", FollowFra.PageType.ME)
                info = AccountManager.getInstance().getCurrentAccount()
            }
            // The account may be null here, for example if no account is logged in or none was
            // stored.
            bundle.putParcelable("accountInfo", info)
            fra.setArguments(bundle)
            getSupportFragmentManager().beginTransaction().add(
                R.id.content,
                fra, "favor"
            ).commit()
        } else if (this.followType == FollowFra.FollowType.FOLLOWING) {
            findViewById<View>(R.id.favor_title).visibility = View.GONE
            findViewById<LinearLayout>(R.id.follow_container).visibility =
                View.VISIBLE
            findViewById<ViewPager>(R.id.follow_viewpager).visibility =
                View.VISIBLE
            findViewById<View>(R.id.follow_line).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.img_close)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        finish()
                    }
                })
            // The adapter receives only pageType. No AccountInfo is handed over in this branch.
            this.pagerAdapter = FollowPagerAdapter(this, getSupportFragmentManager(), this.pageType)
            findViewById<ViewPager>(R.id.follow_viewpager)
                .setAdapter(this.pagerAdapter as PagerAdapter?)
            // The adapter is set first so the tab strip can build its tabs from the pager's pages
            // when bound.
            findViewById<SmartTabLayout>(R.id.follow_tablayout)
                .setViewPager(findViewById<ViewPager>(R.id.follow_viewpager))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_favor, menu)
        // Returning true makes the inflated menu show.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        val id: Int = item.itemId
        // action_settings is consumed without doing anything. Other items go to the default
        // handling.
        return if ((id == R.id.action_settings)) {
            true
        } else super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Static, so it is shared by every instance and keeps the last account passed until a
         * later helper call overwrites it.
         */
        private var accountInfo: AccountInfo? = null

        /**
         * Extra keys shared by the start helpers and onCreate, so both sides use the same strings.
         */
        private val fromSourceKey: String = "from_source"
        private val pageTypeKey: String = "page_type"

        public fun getFromSourceKey(): String {
            return fromSourceKey
        }

        public fun getPageTypeKey(): String {
            return pageTypeKey
        }

        public fun getAccountInfo(): AccountInfo? {
            return accountInfo
        }

        /**
         * Opens the current user's followers. With no page_type extra, onCreate keeps ME and uses
         * the current account.
         */
        public fun startFollowers(act: Activity) {
            val intent: Intent = Intent(act, FavorActivity::class.java)
            intent.putExtra(getFromSourceKey(), FollowFra.FollowType.FOLLOWERS)
            act.startActivity(intent)
        }

        /**
         * Does nothing if either argument is null. The account travels through the static field,
         * not the intent.
         */
        public fun startOtherFollowers(activity: Activity?, accountInfo: AccountInfo?) {
            if (activity != null && accountInfo != null) {
                this.accountInfo = accountInfo
                val intent: Intent = Intent(activity, FavorActivity::class.java)
                intent.putExtra(getFromSourceKey(), FollowFra.FollowType.FOLLOWERS)
                intent.putExtra(getPageTypeKey(), FollowFra.PageType.OTHER)
                activity.startActivity(intent)
            }
        }

        /**
         * Stores the account like the followers helper. The FOLLOWING branch of onCreate, however,
         * builds its adapter from pageType alone.
         */
        public fun startOtherFollowing(activity: Activity?, accountInfo: AccountInfo?) {
            if (activity != null && accountInfo != null) {
                this.accountInfo = accountInfo
                val intent: Intent = Intent(activity, FavorActivity::class.java)
                intent.putExtra(getFromSourceKey(), FollowFra.FollowType.FOLLOWING)
                intent.putExtra(getPageTypeKey(), FollowFra.PageType.OTHER)
                activity.startActivity(intent)
            }
        }
    }
}
