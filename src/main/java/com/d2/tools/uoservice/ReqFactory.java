/*
 * Turns a request line into the request object for its function id.
 */
package com.d2.tools.uoservice;

public class ReqFactory {
    private static ReqFactory ourInstance;

    public static ReqFactory getInstance() {
        if (ourInstance == null) {
            ourInstance = new ReqFactory();
        }
        return ourInstance;
    }


    public BaseReq createRequest(String req) {
        // String.split drops trailing empty strings, so a line ending in empty fields yields a
        // shorter array, and a later index can throw.
        String[] data = req.split(CommonUtils.SOURCE_SPLIT_CHAR);
        // A non-numeric first field throws NumberFormatException here. Ids without their own
        // class, including CU and UNKNOWN, get the plain BaseReq acknowledgement.
        switch (Functions.getById(Integer.valueOf(data[0]))) {
            case CUK:
            case CUUP:
            case LOGOUT:
                return new CheckUserReq(data);
            case UC:
                return new UseActivationCodeReq(data);
            default:
                return new BaseReq(data);

        }
    }

}
