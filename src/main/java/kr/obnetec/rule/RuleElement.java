/*
 * Holds one rule row as an ordered map of property names to expression text, and evaluates that
 * row against a set of fields. parseDom and makeDom copy the properties to and from <property> XML
 * elements, putting text with line breaks or tabs into a CDATA child. execute computes variable
 * fields first, then tests condition fields, and builds a result from output and label fields only
 * if every test passes. Compiled expressions are cached per property name, and put, remove, putAll
 * and clear drop the cached entries for the keys they touch.
 */
package kr.obnetec.rule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kr.obnetec.expression.ExpressionResolver;
import kr.obnetec.util.EnUtility;
import kr.obnetec.util.parse.KeyWordTable;
import kr.obnetec.xml.XMLUtility;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RuleElement implements Map < String, String > {
    private                   int                           id;
    /**
     * Insertion-ordered, so makeDom writes properties back in the order they were read or put.
     */
    private final             Map < String, String >        map = new LinkedHashMap < String, String >();
    /**
     * Cache of compiled resolvers keyed by property name; execute also locks on it because its
     * check-then-create step must be atomic for threads sharing this element.
     */
    private final             Map < String, ExpressionResolver > expMap = Collections.synchronizedMap(new LinkedHashMap < String, ExpressionResolver >());
    /**
     * Method names whose single-call condition text convertConditionRuleExpression returns
     * unchanged instead of rewriting it into comparisons.
     */
    private static final Set < String >                     CONVERSION_EXCLUDE_METHODS = new HashSet < String >();
    
    static {
        CONVERSION_EXCLUDE_METHODS.add("in");
        CONVERSION_EXCLUDE_METHODS.add("exist");
        CONVERSION_EXCLUDE_METHODS.add("isDiseaseClass");
    }

    public RuleElement() {
        // The identity hash of the instance serves as the id when none is given.
        id = System.identityHashCode(this);
    }

    public RuleElement(int id) {
        this.id = id;
    }

    protected void parseDom (Element element) throws Exception {
        // Clearing first means no earlier properties survive; a repeated name keeps its last
        // value, and an empty value is dropped by put.
        clear ();
        Element [] props = XMLUtility.findChildElements(element, "property");
        if (props != null) {
            for (Element prop : props) {
                String name = prop.getAttribute("name");
                String value = getPropertyValue(prop);
                put (name, value);
            }
        }
    }

    protected void makeDom (Element element) throws Exception {
        // Keys are copied to an array in insertion order before elements are appended.
        String [] keys = keySet().toArray(new String [ size() ]);
        for (String key : keys) {
            String value = get (key);
            Element propElem = element.getOwnerDocument().createElement ("property");
            propElem.setAttribute ("name", key);
            setPropertyValue (propElem, value);
            element.appendChild (propElem);
        }
    }
    
    public static void setPropertyValue (Element element, String value) {
        if (element == null) return;
        // Removing any old attribute lets getPropertyValue fall back to the CDATA child when the
        // value is written that way.
        element.removeAttribute ("value");
        if (EnUtility.isMultiLine(value) || EnUtility.existTab(value))
            element.appendChild(element.getOwnerDocument().createCDATASection(value));
        else
            element.setAttribute("value", value);
    }

    public static String getPropertyValue (Element element) {
        if (element == null) return null;
        // An attribute, even an empty one, wins over child content; without it the first child
        // node's value is used, and null comes back when there are no children.
        Attr attrNode = element.getAttributeNode("value");
        if (attrNode == null) {
            NodeList nodeList = element.getChildNodes ();
            if (nodeList.getLength() == 0) return null;
            return nodeList.item(0).getNodeValue ();
        } else {
            return element.getAttribute("value");
        }
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    @Override
    public String get(Object key) {
        return map.get(key);
    }

    @Override
    public String put(String key, String value) {
        // A cached resolver is stale once its text changes, so it is dropped before the map is
        // updated.
        expMap.remove(key);
        // Null or empty text removes the key, so put never stores an empty expression; the
        // previous value is returned either way.
        return (value == null || value.equals("")) ? map.remove(key) : map.put(key, value);
    }

    @Override
    public String remove(Object key) {
        expMap.remove(key);
        return map.remove(key);
    }

    @Override
    public void putAll(Map < ? extends String, ? extends String > m) {
        if (m != null) {
            // Keys are dropped from the cache first; unlike put, the values are then copied as
            // given.
            for (String key : m.keySet ().toArray (new String[ m.size () ])) expMap.remove (key);
            map.putAll(m);
        }
    }

    @Override
    public void clear() {
        expMap.clear();
        map.clear();
    }

    @Override
    public Set<String> keySet() {
        return map.keySet();
    }

    @Override
    public Collection<String> values() {
        return map.values();
    }

    @Override
    public Set<Entry<String, String>> entrySet() {
        return map.entrySet();
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Returns null when there are no fields or any condition fails; otherwise returns a result
     * built from the working variables plus one entry per output or label field.
     */
    public RuleResultElement execute(RuleHandler handler, RuleField [] fields, RuleExecuteContext context) throws Exception {
        if (fields == null || fields.length == 0) return null;
        Map < String, Object > variableMap = new LinkedHashMap<String, Object>();
        // Works on a copy, so values computed here stay local to this call and never reach the
        // context's map.
        variableMap.putAll(context.variableMap);
        for (RuleField field : fields) {
            // Only variable fields with the condition flag off are computed here, in field order,
            // so a later variable can use an earlier one through variableMap.
            if (!field.isFlagVariable() || field.condition) continue;
            String varName = field.getVariableName();
            if (varName == null) continue;
            String expression = get(varName);
            if (expression == null) continue;
            ExpressionResolver resolver = null;
            // Lookup and creation run under one lock on the cache, so concurrent executions build
            // at most one resolver per name.
            synchronized (expMap) {
                resolver = expMap.get(varName);
                if (resolver == null) {
                    resolver = new ExpressionResolver(expression, handler != null ? handler.keyWordTable : null);
                    expMap.put(varName, resolver);
                }
            }
            Object object = resolver.evaluate(variableMap);
            variableMap.put(varName, object);
        }
        boolean conditionTrue = true;
        for (RuleField field : fields) {
            // Every field with the condition flag set that is neither output nor label is tested
            // here, including input fields and the variable fields skipped above.
            if (field.isFlagOutput() || field.isFlagLabel() || !field.condition) continue;
            String varName = field.getVariableName();
            if (varName == null) continue;
            String expression = get(varName);
            if (expression == null) continue;
            ExpressionResolver resolver = null;
            synchronized (expMap) {
                resolver = expMap.get(varName);
                if (resolver == null) {
                    // Only a newly built resolver gets the rewritten text, and later calls reuse
                    // it; for example, stored text 1,2 for field x compiles once as (x == (1)) ||
                    // (x == (2)).
                    expression = convertConditionRuleExpression(expression, varName);
                    KeyWordTable keyWordTable = handler != null ? handler.keyWordTable : null;
                    resolver = new ExpressionResolver(expression, keyWordTable);
                    expMap.put(varName, resolver);
                }
            }
            // Testing stops at the first false condition.
            if (!resolver.evaluateBoolean(variableMap)) {
                conditionTrue = false;
                break;
            }
        }
        if (!conditionTrue) return null;
        RuleResultElement result = new RuleResultElement(variableMap);
        for (RuleField field : fields) {
            String varName = field.getVariableName();
            if (varName == null) continue;
            String expression = get(varName);
            // An output or label field with no stored text falls back to the field's default
            // value; a field with neither is skipped.
            if (expression == null) expression = field.defaultValue;
            if (expression == null) continue;
            if (field.isFlagOutput()) {
                ExpressionResolver resolver = null;
                synchronized (expMap) {
                    resolver = expMap.get(varName);
                    if (resolver == null) {
                        resolver = new ExpressionResolver(expression, handler != null ? handler.keyWordTable : null);
                        expMap.put(varName, resolver);
                    }
                }
                Object object = resolver.evaluate(variableMap);
                result.put(varName, object);
            } else if (field.isFlagLabel()) {
                // Labels are copied as stored text, not evaluated.
                result.put(varName, get(varName));
            }
        }
        return result;
    }

    // 변환 예)
    // .01~.99 ==> ((.01) <= _1 && _1 <= (.99))
    // 1,2,3,4 ==> (_2 == (1)) || (_2 == (2)) || (_2 == (3)) || (_2 == (4))
    public static String convertConditionRuleExpression (String text, String varName) {
        // Blank text or a blank variable name is returned as is.
        if (EnUtility.isBlank(text) || EnUtility.isBlank(varName)) return text;
        List < String > list = new ArrayList < String > ();
        int len = text.length ();
        StringBuffer buffer = new StringBuffer ();
        // Splits the text on commas that lie outside double quotes and outside any open
        // parenthesis, collecting each piece in list.
        for (int i=0; i < len; ++i) {
            char c = text.charAt(i);
            boolean ok = (c == ',');
            if (ok) {
                // 쌍따옴표("") 밖에 있는 쉼표이어야 한다.
                int qCnt = 0;
                // Counts every quote to the left of the comma; an odd count means the comma sits
                // inside a quoted string.
                for (int j=i-1; j >= 0; --j) {
                    char bc = text.charAt(j);
                    if (bc == '\"') ++qCnt;
                }
                if ((qCnt % 2) > 0) ok = false;
            }
            // Parentheses to the left are matched up. If an unclosed '(' remains, the comma is an
            // argument separator.
            if (ok) {
                // 괄호 안에 있는 쉼표는 구분자로 보지 않는다.
                int depth = 0;
                for (int j=i-1; j >= 0; --j) {
                    char bc = text.charAt(j);
                    if (bc == ')') ++depth;
                    if (bc == '(' && --depth < 0) {
                        ok = false;
                        break;
                    }
                }
            }
            if (!ok) {
                buffer.append(c);
                continue;
            }
            list.add (buffer.toString ());
            buffer.delete (0, buffer.length ());
        }
        // The text after the last separating comma is the final token; an empty tail adds nothing.
        if (buffer.length () > 0) {
            String str = buffer.toString ();
            // 제외 메서드 호출 하나만 있는 경우에는 변환하지 않는다.
            // isDiseaseClass(MCD_DS_CL4_CD, "K700", "K760") 의 경우는 Expression 변환하면 안됨...
            if (list.isEmpty() && str.endsWith(")")) {
                // For example, in(a, b) has no separating comma, so list stays empty, and the name
                // before the first parenthesis, in, is found in the exclusion set.
                int idx = str.indexOf('(');
                if (idx != -1 && CONVERSION_EXCLUDE_METHODS.contains (str.substring(0, idx))) return text;
            }
            list.add(str);
        }
        buffer = new StringBuffer ();
        // Each token becomes one parenthesised test joined by ||: a token without ~ is an equality
        // test, and a~b becomes a range with both bounds.
        for (String token : list) {
            if (buffer.length () > 0) buffer.append(" || ");
            buffer.append ("(");
            int idx = token.indexOf('~');
            if (idx == -1) {
                buffer.append(varName).append(" == (").append(token).append(")");
            } else {
                String l = token.substring(0, idx).trim();
                String r = token.substring(idx+1).trim();
                // An empty side leaves that bound open: for varName x, 10~ gives ((10) <= x) and
                // ~5 gives (x <= (5)).
                if (!EnUtility.isBlank(l)) {
                    buffer.append("(").append(l).append(") <= ").append(varName);
                }
                if (!EnUtility.isBlank(l) && !EnUtility.isBlank(r)) buffer.append(" && ");
                if (!EnUtility.isBlank(r)) buffer.append(varName).append(" <= (").append(r).append(")");
            }
            buffer.append(")");
        }
        return buffer.toString ();
    }
}
