// Stand-in for the Vungle ads SDK (com.vungle.publisher, not served by any registry): options of one ad play.
package com.vungle.publisher;

public class AdConfig {
}
