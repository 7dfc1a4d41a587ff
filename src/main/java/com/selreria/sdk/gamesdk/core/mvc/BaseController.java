/*
 * Controller that binds itself to one model and one service; each setter stores the object and
 * points that object's controller back at this instance.
 */
package com.selreria.sdk.gamesdk.core.mvc;

/**
 *  -控制器
 * 持有Model与Service，并把自身设为它们的控制器。
 */
public class BaseController {
    protected BaseModel _model = null;
    protected BaseService _service = null;

    /**
     * Returns the same model so the caller can assign or chain it.
     */
    public BaseModel setModel(BaseModel model) {
        _model = model;
        _model.setController(this);
        return _model;
    }
    public BaseService setService(BaseService service) {
        _service = service;
        _service.setController(this);
        return _service;
    }

    public BaseModel getModel() {
        return _model;
    }
    public BaseService getService() {
        return _service;
    }
}
