/*
 * Carries one result of the web interface: a success flag, a message and an optional payload.
 * Objects are built only through the static factories, since the constructor is private. On error
 * the detail string is stored as the payload, so data holds either the result or the failure
 * detail.
 */
package com.callevex.power.filestandalone;

/**
 * 接口返回的数据（以JSON返回）
 */
public class ResponseData {

    //是否成功
    private boolean success;

    //提示信息
    private String message;

    //返回的数据，失败时为错误详情
    private Object data;

    private ResponseData(boolean success, String message, Object data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public static ResponseData success(String message) {
        return new ResponseData(true, message, null);
    }

    public static ResponseData success(String message, Object data) {
        return new ResponseData(true, message, data);
    }

    public static ResponseData error(String message, String detail) {
        return new ResponseData(false, message, detail);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
