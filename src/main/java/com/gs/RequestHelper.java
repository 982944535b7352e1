/*
 * Performs a blocking HTTP GET and returns the response body as one string. getRequest picks the
 * client, applies 20-second timeouts and executes. showResponseResult accepts only status 200, and
 * getResponse reads the body line by line. Errors are reported through sendNetErrorMessage instead
 * of being thrown.
 */
package com.gs;

import com.example.proxysdk.ProxySdk;
import com.ixnonex.tvpay.IxnoNexCommon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

/**
 * The type Request helper.
 */
public class RequestHelper {
    /**
     * Gets request.
     *
     * @param urlString the urlString
     * @return the request
     */
    public static String getRequest(String urlString) {

        String result = "";
        HttpGet request = new HttpGet(urlString);
        HttpClient client = null;
        // App channel 1172 uses a client from ProxySdk; every other channel uses a
        // DefaultHttpClient.
        if (IxnoNexCommon.getInstance().getAppChannel() == 1172) {
            client = ProxySdk.getInstance().getProxyHttpClient("203.0.113.28", 10011);
        } else {
            client = new DefaultHttpClient();
        }
        // 20 000 ms for connecting and again for waiting on data.
        client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 1000 * 20);
        client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 1000 * 20);
        HttpResponse response;
        try {
            // Blocks the calling thread until a reply or a timeout.
            response = client.execute(request);
            result = showResponseResult(response);

        } catch (Exception e) {
            // Any exception, such as a timeout, returns "" after reporting the exception text.
            IxnoNexCommon.getInstance().sendNetErrorMessage("网络代码执行异常:" + e.toString());

        }
        return result;
    }

    private static String showResponseResult(HttpResponse response) {
        String result = "";
        if (null == response) {
            // A null response gives null instead of "", so callers may see either.
            result = null;
        } else {
            StatusLine httpStatus = response.getStatusLine();
            int statusCode = httpStatus.getStatusCode();
            if (statusCode == 200) {
                result = getResponse(response);
            } else {
                // A non-200 body is read only for the error message; the result stays "".
                IxnoNexCommon.getInstance().sendNetErrorMessage("状态码:" + statusCode + " 信息:" + getResponse(response));
            }
        }
        return result;
    }

    /**
     * Gets response.
     *
     * @param response the response
     * @return the response
     */
    public static String getResponse(HttpResponse response) {
        String result = "";
        BufferedReader reader = null;
        try {
            HttpEntity httpEntity = response.getEntity();
            InputStream input = httpEntity.getContent();
            // No charset is given, so the platform default decodes the body.
            reader = new BufferedReader(new InputStreamReader(input));
            String temp = "";
            while ((temp = reader.readLine()) != null) {
                // readLine drops line breaks, so a body of "a\nb" comes back as "ab".
                result += temp;
            }
        } catch (Exception e) {
            // A read error returns whatever lines were joined before it.
            IxnoNexCommon.getInstance().sendNetErrorMessage("解析数据异常:" + e.toString());

        } finally {
            if (reader != null) {
                try {
                    // Closing the reader also closes the entity stream beneath it.
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
}
