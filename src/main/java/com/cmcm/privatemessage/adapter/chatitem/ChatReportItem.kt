/*
 * Holds one report row: the label that is shown and the reasonId that is sent on tap.
 */
package com.cmcm.privatemessage.adapter.chatitem

class ChatReportItem(var name: String, var reasonId: Int)
