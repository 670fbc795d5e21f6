/*
 * Holds a mutable numeric type and title text, with a toString that prints both fields.
 */
package com.cmcm.user.personal.bo

class TitleBean {

    companion object


    var type: Int
    var title: String

    constructor(type: Int, title: String) {
        this.type = type
        this.title = title
    }

    override fun toString(): String {
        return "TitleBean(type=$type, title='$title')"
    }

}
