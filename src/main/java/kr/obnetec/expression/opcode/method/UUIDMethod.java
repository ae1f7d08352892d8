/*
 * Returns a new random UUID string from UUID.randomUUID on each call. When exactly two non-null
 * arguments are given, every occurrence of the first in the UUID text is replaced with the second.
 */
package kr.obnetec.expression.opcode.method;

import java.util.ArrayList;
import java.util.UUID;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;

/**
 * UUID를 생성한다. 예) UUID.randomUUID()
 */
@SuppressWarnings("unchecked")
public class UUIDMethod extends MethodOPCode {

    public UUIDMethod(String key, int tp, int pri) {
        super(key, tp, pri);
    }

    /**
     * @see kr.obnetec.expression.opcode.OPCode#makeResult(kr.obnetec.expression.VariableResolver, java.util.ArrayList)
     */
    @Override
    public Object makeResult(final VariableResolver varResolver, final ArrayList params) throws ExpressionException {
        String target = null;
        String replacement = null;
        
        // Replacement only applies with exactly two arguments; any other count is ignored, and a
        // plain UUID is returned.
        if(params.size() == 2){
            Object object = params.get(0);
            target = object != null ? object.toString() : null;
            object = params.get(1);
            replacement = object != null ? object.toString() : null;
        }
        
        // The text is 36 lowercase hex characters with four hyphens, so target "-" and replacement
        // "" give a 32-character string.
        String uuid = UUID.randomUUID().toString();
        if(target != null && replacement != null) {
            uuid = uuid.replace(target, replacement);
        }
        
        return uuid;
    }

    /**
     * @see kr.obnetec.expression.opcode.OPCode#getSignature()
     */
    @Override
    public String getSignature() { return "\"target\", \"replacement\""; }

    /**
     * @see kr.obnetec.expression.opcode.OPCode#getDescription()
     */
    @Override
    public String getDescription() { return Messages.getString("UUIDMethod.1"); }

}
