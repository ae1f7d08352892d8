/*
 * Callback interface that receives the proxy on its connected, logined and closed events.
 */
package kr.obnetec.management.remote.client;

public interface MBeanServerConnectionListener {

    void connected(MBeanServerConnectionProxy proxy);
    void logined(MBeanServerConnectionProxy proxy);
    void closed(MBeanServerConnectionProxy proxy);
}
