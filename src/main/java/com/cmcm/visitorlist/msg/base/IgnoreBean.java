package com.cmcm.visitorlist.msg.base;

import java.io.Serializable;

/**
 *  忽略的Bean
 */

public class IgnoreBean implements Serializable {
}
