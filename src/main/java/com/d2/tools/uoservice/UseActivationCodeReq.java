/*
 * Handles the activation-code function. On top of the base fields it reads the code from field 7
 * and the code type from field 8, sends loginName, ip and code to the server URL by GET, and
 * relays the server's integer answer.
 */
package com.d2.tools.uoservice;

import java.net.URLEncoder;

public class UseActivationCodeReq extends BaseReq {

    private String code;
    private String codeType;

    public String getCode() {
        return code;
    }

    public String getCodeType() {
        return codeType;
    }

    public UseActivationCodeReq(String[] req) {
        super(req);
        this.code = req[7];
        this.codeType = req[8];
    }

    @Override
    public String process() {

        try {
            // Uses "&" when the URL already holds a query string; a "?" at index 0 counts as
            // absent.
            String appstr = CommonUtils.getServerUrl().indexOf("?") > 0 ? "&" : "?";
            String req = CommonUtils.getServerUrl() + appstr +
                    "func=" + getFunc().getId() +
                    "&loginName=" + URLEncoder.encode(getLoginName(), "UTF-8") +
                    "&ip=" + URLEncoder.encode(getUserIp(), "UTF-8") +
                    "&code=" + URLEncoder.encode(getCode(), "UTF-8");
            // The body must be a bare integer. Anything else, including the "" of a failed
            // request, throws and gives the -1 reply.
            int ret = Integer.valueOf(HttpClient.getSource(req));

            // A positive answer follows the success code, so 5 gives "1|src|0|5". Zero or a
            // negative value replaces the success code, so -3 gives "1|src|-3".
            return getFunc().getId() + "|" + getSourceString() + "|" + (ret > 0 ? CommonUtils.SUCCESS + "|" + ret : ret);
        } catch (Exception ex) {
            return getFunc().getId() + "|" + getSourceString() + "|" + CommonUtils.FAILED;
        }

    }
}
