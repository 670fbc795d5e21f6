/*
 * Shows a list of language codes as rows, each with a label in that language and a check mark on
 * the row for the app's current language. Each bind reads the current language, works out the
 * marked flag and passes it with the row position to a LanguageClickListener. That listener uses
 * the internal activity field as its Context. Position 1 also serves as the default mark when the
 * current language is not in the list.
 */
package com.cmcm.cmlive.activity.adapter

import android.app.Activity
import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.cmcm.letter.view.viewholder.TCommonHolder
import com.cmcm.shorts.R
import com.cmcm.util.LanguageUtil

/**
 * 语言列表adapter
 */
class LanguageAdapter constructor(context: Activity, stringList: List<String>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    internal val activity = context
    private val languageCodes = stringList

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        val languageHolder = holder as LanguageViewHolder

        // 是否标记
        var marked = false
        val ALInfo = LanguageUtil.getLanguage2(activity)
        // The match ignores case, so a current value "EN" still marks the "en" row.
        if (ALInfo.equals(languageCodes[i],true)) {
            marked = true
        } else if (!languageCodes.contains(ALInfo) && i ==1) {
            // Fallback example: with codes ["zh","en"] and a current language of "fr", no row
            // matches, so row 1 ("en") gets the mark.
            marked = true
        }

        languageHolder.languageCode = languageCodes[i]

        // Codes other than these eight get an empty label.
        languageHolder.nameView.text = when(languageCodes[i]) {
            "zh" -> "中文"
            "in" -> "Bahasa indonesia"
            "en" -> "English"
            "ja" -> "日本語"
            "pt" -> "Português"
            "hi" -> "हिन्दी"
            "ko" -> "한국어"
            "ru" -> "Русский язык"
            else -> ""
        }

        // set标记状态
        if (marked) {
            languageHolder.markView.visibility = View.VISIBLE
        } else {
            languageHolder.markView.visibility = View.GONE
        }

        // 设置每个item点击事件
        languageHolder.layout.setOnClickListener(LanguageClickListener(this, marked,i))
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(activity).inflate(R.layout.language_list_item,parent,false)
        return LanguageViewHolder(activity, v)
    }

    override fun getItemCount()= languageCodes.size

    class LanguageViewHolder constructor(context: Context,itemView:View) : TCommonHolder(itemView){
        private val context = context
        private val itemView = itemView
        val layout = findView(R.id.language_layout) as ConstraintLayout
        val nameView = findView(R.id.language_name) as TextView
        val markView = findView(R.id.language_mark) as ImageView

        /**
         * Set on every bind; reading it before the first bind throws.
         */
        lateinit var languageCode :String
    }

}
