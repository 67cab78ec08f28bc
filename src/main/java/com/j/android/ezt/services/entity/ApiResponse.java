/*
 * Generic reply envelope that Gson fills: a numeric code plus a payload of type T.
 */
package com.j.android.ezt.services.entity;

public class ApiResponse<T> {
    private Integer code;
    private T exData;

    public Integer getCode() {
        return code;
    }

    public T getExData() {
        return exData;
    }
}
