/*
 * Handles the three check-user functions: a key check, a password check that first asks the remote
 * server for a key, and logout. Both checks end by decrypting the key through CommonUtils and
 * answer under the key-check id, so the caller sees one reply shape for both.
 */
package com.d2.tools.uoservice;

import java.net.URLEncoder;

public class CheckUserReq extends BaseReq {
    private int serviceId;
    private int areaId;
    private String key;
    private String screenName;
    private String password;
    private String userIp;

    /**
     * Field 2, which the base class also keeps as sourceMachine, is read here as a number and must
     * be numeric. Layouts are "9001|src|svc|area|key|ip" for the key check,
     * "9002|src|svc|area|name|pw|ip" for the password check and "9003|src|svc|area|name|ip" for
     * logout.
     */
    public CheckUserReq(String[] reqData) {
        super(reqData);
        this.serviceId = Integer.valueOf(reqData[2]);
        this.areaId = Integer.valueOf(reqData[3]);
        switch (super.getFunc()) {
            case CUK:
                this.key = reqData[4];
                this.userIp = reqData[5];
                break;
            case CUUP:
                this.screenName = reqData[4];
                this.password = reqData[5];
                this.userIp = reqData[6];
                break;
            case LOGOUT:
                this.screenName = reqData[4];
                this.userIp = reqData[5];
                break;
            default:
                break;
        }

    }

    @Override
    public String process() {
        try {
            // Logout only echoes the name, e.g. "9003|src|name|0", and PlatformDataHandler does
            // not write replies starting with this id back.
            if (getFunc().equals(Functions.LOGOUT)) {
                return getFunc().getId() + "|" + getSourceString() + "|" + screenName + "|" + CommonUtils.SUCCESS;
            }
            if (getFunc().equals(Functions.CUUP)) {
                // The server's response body replaces the key, so the password check then follows
                // the same decrypt path as the key check; a failed HTTP call gives "".
                key = HttpClient.requestWebByPost(CommonUtils.getServerUrl(),
                        "func=" + getFunc().getId() +
                        "&loginName=" + URLEncoder.encode(screenName, "UTF-8") +
                        "&password=" + URLEncoder.encode(password, "UTF-8") +
                        "&ip=" + URLEncoder.encode(userIp, "UTF-8"));
            }
            // decode returns "" on any decryption failure, which splits into one part and falls
            // through to the -99001 reply.
            key = CommonUtils.getInstance().decode(key);
            String[] keys = key.split("\\@@");
            // Accepts only exactly three parts, with the third equal to "1" and a non-blank first
            // part. The reply then carries part 0 and part 1 around the success code.
            if (keys != null && keys.length == 3 && keys[2].equals("1") && !keys[0].trim().equals("")) {
                return Functions.CUK.getId() + "|" + getSourceString() + "|" + keys[0] + "|" + CommonUtils.SUCCESS + "|" + keys[1];
            }
            return Functions.CUK.getId() + "|" + getSourceString() + "||" + (-99001);
        } catch (Exception ex) {
            // Any exception, such as a non-numeric field, gives -1 under the logout id for logout
            // and under the key-check id otherwise.
            return (getFunc().equals(Functions.LOGOUT) ? getFunc().getId() : Functions.CUK.getId()) + "|" + getSourceString() + "|" + CommonUtils.FAILED;
        }
    }
}
