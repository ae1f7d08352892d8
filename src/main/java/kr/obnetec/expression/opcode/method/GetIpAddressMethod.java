/*
 * Returns the local host's IP address as text for an expression, taking no arguments; the lookup
 * goes through InetAddress.getLocalHost.
 */
package kr.obnetec.expression.opcode.method;

import java.net.InetAddress;
import java.util.ArrayList;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;

public class GetIpAddressMethod extends MethodOPCode {

    public GetIpAddressMethod(String key, int tp, int pri) {
        super(key, tp, pri);
    }

    /* (비Javadoc)
     * @see kr.obnetec.expression.opcode.method.MethodOPCode#makeResult(kr.obnetec.expression.VariableResolver, java.util.ArrayList)
     */
    @SuppressWarnings("rawtypes")
    @Override
    public Object makeResult(final VariableResolver varResolver, final ArrayList params)
            throws ExpressionException
    {
        try {
            InetAddress address = InetAddress.getLocalHost();
            if(address == null) return null;
            // getHostAddress gives the textual form, such as dotted decimal for IPv4.
            return address.getHostAddress();
        } catch(RuntimeException e) {
            // Runtime exceptions pass through unchanged, so only checked failures, such as an
            // unresolvable local host name, are wrapped below.
            throw e;
        } catch(Exception e) {
            throw new ExpressionException(Messages.getString("GetIpAddressMethod.error"),e);
        }
    }

    @Override
    public String getSignature() {
        return "";
    }

    @Override
    public String getDescription() {
        return Messages.getString("GetIpAddressMethod.desc");
    }
}
