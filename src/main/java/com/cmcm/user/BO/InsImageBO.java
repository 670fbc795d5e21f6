/*
 * Holds an image's full-size URL and its thumbnail URL.
 */
package com.cmcm.user.BO;

public class InsImageBO {
    public String imageUrl;
    public String thumbUrl;
}
