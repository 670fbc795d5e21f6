/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.cmcm.letter.view.viewholder;

public class MajorTopViewHolder {
}
