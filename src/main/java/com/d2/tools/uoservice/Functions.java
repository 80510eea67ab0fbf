/*
 * Lists the request functions by numeric id, which is the first pipe-separated field of every
 * request line and every reply. Lookups fall back to UNKNOWN instead of returning null.
 */
package com.d2.tools.uoservice;

public enum Functions{
    UNKNOWN(0, "UNKNOWN","UNKNOWN"),
    UC(1,"uc","use active code"),
    CU(2,"cu","check user"),
    CUK(9001,"cuk","check user by key"),
    CUUP(9002,"cuup","check user by password"),
    LOGOUT(9003,"logout","logout");

    private int id;
    private String code;
    private String name;

    Functions(int id, String code, String name) {
        this.id = id;
        this.code = code;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * Scans the constants in order. An id with no constant, such as 5, gives UNKNOWN, which
     * ReqFactory and BaseReq then treat as a plain acknowledgement.
     */
    public static Functions getById(int id) {
        for (Functions type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return UNKNOWN;
    }

    /**
     * Uses the same fallback, and a null code matches nothing, so it also gives UNKNOWN.
     */
    public static Functions getByCode(String code) {
        for (Functions type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
