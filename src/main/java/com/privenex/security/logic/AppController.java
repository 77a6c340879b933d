/*
 * Declares a boolean constraint check plus accessors returning an Upgrader and an AdHelper.
 */
package com.privenex.security.logic;

import com.privenex.security.ad.AdHelper;
import com.privenex.security.pro.Upgrader;

public  interface AppController {
    boolean checkConstraints();
    Upgrader upgrader();
    AdHelper adHelper();
}
