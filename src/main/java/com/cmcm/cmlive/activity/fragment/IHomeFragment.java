/*
 * Declares no members, so it serves only as a marker type.
 */
package com.cmcm.cmlive.activity.fragment;

public interface IHomeFragment {
}
