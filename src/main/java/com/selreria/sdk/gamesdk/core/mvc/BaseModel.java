/*
 * Model base holding a back-reference to the controller that BaseController.setModel assigns.
 */
package com.selreria.sdk.gamesdk.core.mvc;

/**
 *  -数据模型
 */
public class BaseModel {
    protected BaseController controller = null;

    public void setController(BaseController controller) {
        this.controller = controller;
    }

}
