/*
 * Static hot-update settings plus lookups of this module's controller, model and service from the
 * Factory by ID.
 */
package com.selreria.sdk.gamesdk.module.hotupdate;

import com.selreria.sdk.gamesdk.core.mvc.Factory;

public class HotupdateConst {

    public static String GAME_ROOT_PATH = "";
    public static String BLACKTECH_HOT_UPDATE_FILE_PATH = "";
    /**
     * Getters read it per call, so reassigning it redirects all three lookups.
     */
    public static int ID = 1001;

    public static HotupdateController getController(){
        return (HotupdateController) Factory.getInstance().C(ID);
    }
    public static HotupdateModel getModel(){
        return (HotupdateModel) Factory.getInstance().M(ID);
    }
    public static HotupdateService getService(){
        return (HotupdateService) Factory.getInstance().S(ID);
    }

}
