/*
 * Plain record for one version. patchs starts as an empty list rather than null, so patches can be
 * added to it directly.
 */
package com.selreria.sdk.gamesdk.module.hotupdate.data;

import java.util.ArrayList;
import java.util.List;

/**
 *  - 版本包：id、下载地址及该版本的补丁
 */
public class VersionData {
    public int id;
    public String path;
    public List<PatchData> patchs = new ArrayList<PatchData>();
}
