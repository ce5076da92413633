package com.obtania.salesmanage.utils;

/**
 * Called by the main screens' onDestroy. Permission requests go through PermissionUtilM, which
 * keeps nothing between requests, so there is nothing held here to release.
 */
public class PermissionUtil {

    public static void clear() {
    }
}
