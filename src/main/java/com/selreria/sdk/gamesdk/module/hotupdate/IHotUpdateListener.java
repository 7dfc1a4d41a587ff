/*
 * Callback contract with one no-argument, no-result method, onUpdateComplete.
 */
package com.selreria.sdk.gamesdk.module.hotupdate;

public interface IHotUpdateListener {

    public void onUpdateComplete();
}
