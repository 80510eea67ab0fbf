/*
 * Wraps Apache Commons HttpClient 3 with two blocking calls, a form POST and a GET. Each returns
 * the response body as a string, or "" on any failure. Each call builds its own client and
 * connection manager and releases the connection in finally, so no state is shared between calls.
 */
package com.d2.tools.uoservice;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpClient {
    private static final Log LOG = LogFactory.getLog(HttpClient.class);

    private static final String CST_DEFAULT_ENCODING = "utf-8";


    /**
     * @param uri      请求地址
     * @param postData 提交数值
     */
    public static String requestWebByPost(String uri, String postData) {
        return requestWebByPost(uri, postData, HttpClient.CST_DEFAULT_ENCODING);
    }

    /**
     * @param uri      请求地址
     * @param postData 提交数值
     */
    public static String requestWebByPost(String uri, String postData, String encoding) {
        int retStatus;
        String result;
        MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
        org.apache.commons.httpclient.HttpClient client = new org.apache.commons.httpclient.HttpClient(connectionManager);

        PostMethod method = new PostMethod(uri);


        try {
            // The body is sent as given under the form-urlencoded content type, so callers must
            // encode each value themselves, as CheckUserReq does with URLEncoder.
            method.setRequestEntity(new StringRequestEntity(postData, "application/x-www-form-urlencoded", encoding));

            client.executeMethod(method);

            // The status code is only logged. A non-2xx response still returns its body, and
            // callers tell success from failure by parsing that body.
            retStatus = method.getStatusLine().getStatusCode();

            // The decoded body is re-encoded in the given encoding and then decoded again with the
            // platform default charset.
            result = new String(method.getResponseBodyAsString().getBytes(encoding));

            LOG.info("Request web by post, result:{code[" + retStatus + "], return[" + result + "]}, url:[" + uri + "]");

        } catch (Exception ex) {
            LOG.error(ex);
            // Returning here still runs the finally block, so the connection is released on both
            // the success and the failure path.
            return "";
        } finally {
            //连接池资源释放
            method.releaseConnection();
        }

        return result;
    }


    public static String getSource(String url) {
        return getSource(url, HttpClient.CST_DEFAULT_ENCODING);
    }

    /**
     * Same flow as the POST variant but with no request body. UseActivationCodeReq parses the
     * result as an integer, so the "" from a failure makes its Integer.valueOf throw.
     */
    public static String getSource(String url, String encoding) {
        int retStatus;
        String result;
        MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
        org.apache.commons.httpclient.HttpClient client = new org.apache.commons.httpclient.HttpClient(connectionManager);

        HttpMethod method = new GetMethod(url);


        try {
            client.executeMethod(method);

            retStatus = method.getStatusLine().getStatusCode();

            result = new String(method.getResponseBodyAsString().getBytes(encoding));

            LOG.info("Get url source, result:{code[" + retStatus + "], return[" + result + "]}, url:[" + url + "]");

        } catch (Exception ex) {
            LOG.error(ex);
            return "";
        } finally {
            //连接池资源释放
            method.releaseConnection();
        }

        return result;
    }

}
