// Stand-in for the xml.rpc.client XML-RPC client library: hands each call on to Apache XML-RPC
// 3.1.3's XmlRpcClient.execute.
package xml.rpc.client;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.URL;

public class XmlRpcClient {
    private final org.apache.xmlrpc.client.XmlRpcClient client = new org.apache.xmlrpc.client.XmlRpcClient();

    public XmlRpcClient(URL url) {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(url);
        client.setConfig(config);
    }

    public Object call(String method, Object[] params) throws XmlRpcException {
        return client.execute(method, params);
    }
}
