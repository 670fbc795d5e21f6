/*
 * Shows a screen that lists eight language codes in a RecyclerView driven by LanguageAdapter. Its
 * header keeps only the title text and a back image. launch starts it from a Context, onCreate
 * fills languages, and onResume binds the views.
 */
package com.cmcm.cmlive.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.cmcm.cmlive.activity.adapter.LanguageAdapter
import com.cmcm.shorts.R

/**
 * a Activity display multilingual switch
 */
class LanguageAct : BaseActivity() {
    companion object {
        fun launch(context: Context) {
            val it = Intent(context, LanguageAct::class.java)
            context.startActivity(it)
        }
    }

    /**
     * lateinit: onCreate sets it before onResume reads it, and reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var languages: List<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_language)
        languages = listOf("hi", "en", "in", "pt", "ru", "zh", "ja", "ko")
    }

    override fun onResume() {
        super.onResume()
        findViewById<TextView>(R.id.title_left).visibility = View.GONE
        findViewById<TextView>(R.id.title_text).text = resources.getString(R.string.language_multilingual)
        findViewById<TextView>(R.id.title_right).visibility = View.GONE
        findViewById<ImageView>(R.id.img_left).setOnClickListener(BackClickListener(this))
        // The views are rebound on every resume, so each return to the screen installs a new
        // adapter over the same list.
        findViewById<RecyclerView>(R.id.language_list).run {
            layoutManager = LinearLayoutManager(this@LanguageAct)
            adapter = LanguageAdapter(this@LanguageAct, languages)
        }
    }
}
