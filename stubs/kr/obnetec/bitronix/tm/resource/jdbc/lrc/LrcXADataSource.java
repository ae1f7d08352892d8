/*
 * Stand-in for the bundled copy of Bitronix BTM's LrcXADataSource, built over the published BTM
 * 2.1.4 (org.codehaus.btm:btm, package bitronix.tm). It only gives the class the name that
 * DataSourceResource sets as the pool's class name and compares against.
 */
package kr.obnetec.bitronix.tm.resource.jdbc.lrc;

/**
 * XADataSource over a plain JDBC driver (last resource commit). It takes the properties
 * driverClassName, url, user and password.
 */
public class LrcXADataSource extends bitronix.tm.resource.jdbc.lrc.LrcXADataSource {
}
