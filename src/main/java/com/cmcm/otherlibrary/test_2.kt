/*
 * Declares an empty class with no members.
 */
package com.cmcm.otherlibrary

class test_2
