/*
 * Process-wide singleton registry mapping int keys to controllers; C returns the controller, while
 * M and S go through it to return its model or service.
 */
package com.selreria.sdk.gamesdk.core.mvc;

import java.util.HashMap;

/**
 * 工厂类
 * 按key注册并获取Controller及其Model、Service。
 * class层级关系：Factory->BaseController->BaseModel/BaseService
 */
public class Factory {
    private static Factory _inst;

    /**
     * 单例
     * */
    public static Factory getInstance(){
        if(_inst == null){
            _inst = new Factory();
        }
        return _inst;
    }

    private HashMap<Integer, BaseController> keyMap = new HashMap<>();

    /**
     * 注册 controller
     */
    public void registerController(int key, BaseController controller){
        // A key already bound to a non-null controller raises an Error, so each key registers
        // once.
        if(keyMap.get(key) != null){
            throw new Error("框架错误:重复添加控制器");
        }
        keyMap.put(key, controller);
    }

    /**
     * 获取 controller
     */
    public BaseController C(int key){
        return keyMap.get(key);
    }

    /**
     * 获取指定 model
     */
    public BaseModel M(int key){
        // An unregistered key gives null from the map, so this and S throw NullPointerException.
        return keyMap.get(key).getModel();
    }

    /**
     * 获取指定 service
     */
    public BaseService S(int key){
        return keyMap.get(key).getService();
    }

}
