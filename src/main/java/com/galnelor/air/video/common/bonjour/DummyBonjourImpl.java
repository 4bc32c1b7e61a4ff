/*
 * Advertiser used on Linux; register and unregister do nothing.
 */
package com.galnelor.air.video.common.bonjour;

public class DummyBonjourImpl extends Bonjour
{
    public void register()
    {
    }

    public void unregister()
    {
    }
}
