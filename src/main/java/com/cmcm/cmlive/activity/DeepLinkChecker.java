/*
 * Declares only an empty callback interface inside an otherwise empty class.
 */
package com.cmcm.cmlive.activity;

public class DeepLinkChecker {
    public interface IDeepLinkCallback {}
}
