/*
 * Asset paths; PRODUCT_ICON names the image that channelRealInit loads and encodes for the pay
 * calls.
 */
package com.torvinor.forYyb;

public interface Icon {
    String BASE = "combo_yyb/";
    String PRODUCT_ICON = BASE + "product_icon.png";
}
