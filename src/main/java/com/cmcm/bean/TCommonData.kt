/*
 * Empty class used as the data payload type of the status and message holders.
 */
package com.cmcm.bean

class TCommonData {
}
