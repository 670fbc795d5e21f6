/*
 * Declares an empty class with no members or behaviour.
 */
package com.cmcm.pullnew

class HideDividendPop
