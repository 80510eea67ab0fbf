/*
 * Parses one pipe-split request line into its common fields and gives the default reply.
 * Subclasses read further fields and override process.
 */
package com.d2.tools.uoservice;

public class BaseReq {
    private Functions func;
    private String sourceString;
    private String sourceMachine;
    private int gameId;
    private int areaId;
    private String loginName;
    private String userIp;

    public Functions getFunc() {
        return func;
    }

    public String getSourceMachine() {
        return sourceMachine;
    }

    public int getGameId() {
        return gameId;
    }

    public int getAreaId() {
        return areaId;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getUserIp() {
        return userIp;
    }

    private String[] reqData;

    public String[] getReqData() {
        return reqData;
    }

    public String getSourceString() {
        return sourceString;
    }


    /**
     * Field 0 must be a numeric function id, and fields 1 and 2 must exist for every function. Any
     * other id, including unknown ones, also needs fields 3 to 6, with 3 and 4 numeric; otherwise
     * Integer.valueOf or the array index throws and no object is built.
     */
    public BaseReq(String[] reqData) {
        this.reqData = reqData;
        this.func = Functions.getById(Integer.valueOf(reqData[0]));
        this.sourceString = reqData[1];
        this.sourceMachine = reqData[2];
        // The check-user functions lay out fields 3 onward differently and CheckUserReq reads
        // them, so gameId, areaId, loginName and userIp stay 0 or null for them.
        switch (func) {
            case CUK:
            case CUUP:
            case LOGOUT:
                break;
            default:
                this.gameId = Integer.valueOf(reqData[3]);
                this.areaId = Integer.valueOf(reqData[4]);
                this.loginName = reqData[5];
                this.userIp = reqData[6];
                break;
        }
    }

    /**
     * Acknowledges without doing anything: for "2|abc|m|..." the reply is "2|abc|0".
     */
    public String process() {
        return getFunc().getId() + "|" + getSourceString() + "|" + CommonUtils.SUCCESS;
    }
}
