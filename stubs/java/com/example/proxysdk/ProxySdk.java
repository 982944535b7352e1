// Stand-in for the channel's proxy SDK: hands out a DefaultHttpClient that goes through
// an HTTP proxy. The system properties proxysdk.host / proxysdk.port, when set, replace
// the host and port the caller names, so a run points it at this machine.
package com.example.proxysdk;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

public class ProxySdk {
    private static final ProxySdk INSTANCE = new ProxySdk();

    public static ProxySdk getInstance() {
        return INSTANCE;
    }

    public DefaultHttpClient getProxyHttpClient(String host, int port) {
        String h = System.getProperty("proxysdk.host");
        String p = System.getProperty("proxysdk.port");
        if (h != null && !h.isEmpty()) {
            host = h;
        }
        if (p != null && !p.isEmpty()) {
            port = Integer.parseInt(p.trim());
        }
        DefaultHttpClient client = new DefaultHttpClient();
        client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(host, port));
        return client;
    }
}
