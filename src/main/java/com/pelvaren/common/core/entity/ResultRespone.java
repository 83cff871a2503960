/*
 * Wraps a response in a code, a message and an optional payload, built through the two factory
 * methods. Code 1 means success and 0 means failure.
 */
package com.pelvaren.common.core.entity;

import java.io.Serializable;

/**
 * 统一返回结构
 */
public class ResultRespone<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 成功 */
    public static final int SUCCESS = 1;

    /** 失败 */
    public static final int FAIL = 0;

    private int code;

    private String msg;

    private T result;

    public static <T> ResultRespone<T> success(T result) {
        // The payload is stored as given, so a null result still reports success.
        ResultRespone<T> respone = new ResultRespone<>();
        respone.setCode(SUCCESS);
        respone.setMsg("success");
        respone.setResult(result);
        return respone;
    }

    public static <T> ResultRespone<T> failed() {
        // No payload is set, so result stays null; any fresh instance also starts with code 0 and
        // so reads as FAIL until changed.
        ResultRespone<T> respone = new ResultRespone<>();
        respone.setCode(FAIL);
        respone.setMsg("failed");
        return respone;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }
}
