/*
 * Plain record for one patch, linked back through parent to the version that owns it.
 */
package com.selreria.sdk.gamesdk.module.hotupdate.data;

/**
 *  - 补丁包：id、下载地址及所属版本
 */
public class PatchData {
    public int id;
    public String path;
    public VersionData parent;
}
