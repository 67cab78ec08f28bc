/*
 * A constant, SUCCCESS, holding 200 as an Integer rather than an int.
 */
package com.j.android.ezt.services.entity;

public class ResultCode {
    public static final Integer SUCCCESS = 200;
}
