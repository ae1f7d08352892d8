/*
 * Holds one-letter string codes that tell agent, server, tool and admin connection types apart.
 */
package kr.obnetec.management;

public class ConnectionConst {

	/** 에이전트 */
	public static final String AGENT_TYPE_AGENT = "A";

	/** 서버 */
	public static final String AGENT_TYPE_SERVER = "S";

	/** tool */
	public static final String AGENT_TYPE_TOOL = "T";

	/** admin */
	public static final String AGENT_TYPE_ADMIN = "C";

}
