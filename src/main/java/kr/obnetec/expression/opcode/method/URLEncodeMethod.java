/*
 * URL-encodes either a single String or a whole Map. A Map is turned into a key=value query string
 * joined by "&". The private encode helper chooses the default or the named charset and passes
 * null through. Any failure is wrapped in ExpressionException.
 */
package kr.obnetec.expression.opcode.method;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;
import kr.obnetec.util.EnUtility;

/**
 * URL문자열을 인코딩 한다.
 */
@SuppressWarnings("unchecked")
public class URLEncodeMethod extends MethodOPCode {

    public URLEncodeMethod(String key, int tp, int pri) {
        super(key, tp, pri);
    }

    /**
     * @see kr.obnetec.expression.opcode.OPCode#makeResult(kr.obnetec.expression.VariableResolver, java.util.ArrayList)
     */
    @Override
    public Object makeResult(final VariableResolver varResolver, final ArrayList params) throws ExpressionException {
        int paramSize = params.size();
        // No arguments yields null instead of a parameter-count error.
        if (paramSize == 0)
            return null;
        if (paramSize > 2)
            throw new ExpressionException(Messages.getString("Method.invalidParamCount"));
        
        try {
            final Object value = params.get(0);
            // The optional second argument must be a String charset name; a blank or absent name
            // means the platform default.
            final String encoding = paramSize > 1 ? (String)params.get(1) : null;
            
            String result = null;
            if(value instanceof String) {
                result = encode((String) value, encoding);
            } else if (value instanceof Map) {
                final Map inputMap = (Map) value;
                final Object[] keys = inputMap.keySet().toArray();

                String keyStr = null;
                Object v = null;
                String valueStr = null;
                
                StringBuffer buffer = new StringBuffer();
                if (keys != null) {
                    for (Object key :  keys) {
                        // Null keys are skipped, as are keys whose encoded form EnUtility.isBlank
                        // reports as blank.
                        if (key == null) continue;
                        
                        keyStr = encode(key.toString(), encoding);
                        if (EnUtility.isBlank(keyStr)) continue;
                        
                        v = inputMap.get(key);
                        // A null map value makes encode return null, and StringBuffer appends that
                        // as the text "null". {"a b": "x&y"} yields "a+b=x%26y".
                        valueStr = encode(v != null ? v.toString() : null, encoding);
                        // The separator goes before every pair except the first, so there is no
                        // leading or trailing "&".
                        if(buffer.length()>0) buffer.append("&");
                        buffer.append(keyStr).append("=").append(valueStr);
                    }
                }
                result = buffer.toString();
            }
            
            // Values that are neither a String nor a Map, such as a number, fall through both
            // branches and return null.
            return result;
        } catch (Exception e) {
            throw new ExpressionException(Messages.getString("Unknown.error"), e);
        }
    }
    
    /**
     * Shared by both branches; it returns null for null input and uses URLEncoder's
     * default-charset overload when the encoding is blank.
     */
    private String encode(String value, String encoding) throws UnsupportedEncodingException {
        if(value == null) return null;
        return EnUtility.isBlank(encoding) ? URLEncoder.encode(value) : URLEncoder.encode(value, encoding);
    }
    
    /**
     * @see kr.obnetec.expression.opcode.OPCode#getSignature()
     */
    @Override
    public String getSignature() { return "value, \"encoding\""; }

    /**
     * @see kr.obnetec.expression.opcode.OPCode#getDescription()
     */
    @Override
    public String getDescription() { return Messages.getString("URLEncodingMethod.desc"); }

}
