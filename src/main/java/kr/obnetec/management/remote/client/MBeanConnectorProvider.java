/*
 * Creates connections for JMXServiceURLs whose protocol is "dzl". It builds an
 * MBeanServerConnectionProxy from the URL's host, port and path, connects it, and returns it as
 * the JMXConnector. Optional settings come from the environment map under the key constants
 * declared here.
 */
package kr.obnetec.management.remote.client;

import java.io.IOException;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXProviderException;
import javax.management.remote.JMXServiceURL;

import kr.obnetec.util.EnUtility;

public class MBeanConnectorProvider implements JMXConnectorProvider {

    private static final String PROTOCOL = "dzl";
    
    public static final String CLASSLOADER_KEY_NAME = "___CLASSLOADER___";
    public static final String LOGPRINTER_KEY_NAME = "___LOG_PRINTER___";
    public static final String CLIENTTYPE_KEY_NAME="___CLIENTTYPE___";
	public static final String CLIENT_OBJECTNAME_PREFIX_KEY_NAME="___CLIENT_ONAME_PREFIX___";

	public MBeanConnectorProvider() {
		super();
	}

	public JMXConnector newJMXConnector(JMXServiceURL serviceUrl, Map map) throws IOException {
		String protocol=serviceUrl.getProtocol();
		if (MBeanConnectorProvider.PROTOCOL.equals(protocol)==false) throw new IOException(Messages.getString("MBeanConnectorProvider.notSupportProtocol", protocol));
		String host=serviceUrl.getHost();
		int port=serviceUrl.getPort();
		String path=serviceUrl.getURLPath();
		// When the map is non-null and the URL path is non-blank, an object-name prefix is stored
		// in the map before the map is passed to connect.
		if (map != null && EnUtility.isBlank(path)==false && MBeanConnectorProvider.PROTOCOL.equals(protocol)) {
			map.put(MBeanConnectorProvider.CLIENT_OBJECTNAME_PREFIX_KEY_NAME,
					"kr.obnetec:type=Javaagent,type1=agent,name=");
		}
		// A value of the wrong type under either key is treated as absent, because the
		// ClassCastException is caught.
		LogPrinter logPrinter;
		if (map==null) {
			logPrinter=null;
		} else {	
			try {
				logPrinter=(LogPrinter)map.get(LOGPRINTER_KEY_NAME);
			} catch(Throwable e) {
				logPrinter=null;
			}
		}
		ClassLoader classLoader;
		if (map==null ) {
			classLoader=null;
		} else {
			try {
				classLoader=(ClassLoader)map.get(CLASSLOADER_KEY_NAME);
			} catch(Throwable e) {
				classLoader=null;
			}
		}
		final LogPrinter logPrinterFinal=logPrinter;
		// The subclass sends log output to the supplied printer and falls back to the proxy's own
		// printLog when none was given.
		MBeanServerConnectionProxy proxy=new MBeanServerConnectionProxy(host, port, path) {
			@Override
			public void printLog(final String message, final Throwable t) {
				if (logPrinterFinal!=null) {
					logPrinterFinal.printLog(message, t);
				} else {
					super.printLog(message, t);
				}
			}
		};
		proxy.setAdditionalClassLoader(classLoader);
		try {
			proxy.connect(map);
		} catch (IOException e) {
			// JMXConnectorFactory takes any other IOException as "not this provider's protocol"
			throw new JMXProviderException(e.getMessage(), e);
		}
		return proxy;
	}
}
