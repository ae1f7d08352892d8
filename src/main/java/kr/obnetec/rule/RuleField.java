/*
 * Describes one column of a rule: its id and name, value type, role flag, grouping mode and
 * display width, and whether it is mandatory or used as a condition. Small int codes index into
 * matching name arrays, and the text accessors convert between the two, with -1 standing for an
 * unknown name. getFieldValue and setFieldValue present properties as text for editing, showing
 * boolean flags as O or X. RuleElement.execute reads the flag and condition to decide which pass
 * computes a field.
 */
package kr.obnetec.rule;

import java.math.BigDecimal;
import java.util.Date;

import kr.obnetec.common.BaseDto;
import kr.obnetec.util.EnUtility;

public class RuleField extends BaseDto {

    static final long                                  serialVersionUID              = 5208508778628952423L;

    public  static final int                           TYPE_NONE                     = 0;
    public  static final int                           TYPE_STRING                   = 1;
    public  static final int                           TYPE_NUMBER                   = 2;
    public  static final int                           TYPE_DATE                     = 3;
    public  static final int                           TYPE_BOOLEAN                  = 4;
    /**
     * Indexed by the TYPE_ codes, so TYPE_NONE is shown as Auto.
     */
    public  static final String []                     TYPE_NAMES                    = new String [] { "Auto", "String", "Number", "Date", "Boolean" };

    public  static final int                           FLAG_INPUT                    = 0;
    public  static final int                           FLAG_OUTPUT                   = 1;
    public  static final int                           FLAG_LABEL                    = 2;
    public  static final int                           FLAG_VARIABLE                 = 3;
    /**
     * Indexed by the FLAG_ codes.
     */
    public  static final String []                     FLAG_NAMES                    = new String [] { "Input", "Output", "Label", "Variable" };

    public  static final int                           GROUP_NONE                    = 0;
    public  static final int                           GROUP_MAX                     = 1;
    public  static final int                           GROUP_MIN                     = 2;
    public  static final int                           GROUP_SUM                     = 3;
    public  static final int                           GROUP_AVG                     = 4;        
    public  static final int                           GROUP_FIRST                   = 5;        
    public  static final int                           GROUP_LAST                    = 6;        
    /**
     * Indexed by the GROUP_ codes; GROUP_NONE has an empty name.
     */
    public  static final String []                     GROUP_NAMES                   = new String [] { "", "Max", "Min", "Sum", "Avg", "First", "Last" };

    public                    String               id;
    public                    String               name;
    public                    int                  type;
    public                    boolean              mandatory;
    /**
     * Unless changed, a new field takes part in conditions, acts as an input and groups by its
     * first value.
     */
    public                    boolean              condition                     = true;
    public                    int                  flag                          = FLAG_INPUT;
    public                    String               defaultValue;
    public                    int                  group                         = GROUP_FIRST;
    public                    int                  width                         = 100;
    public                    String               etc;
    
    public RuleField() {}

    public RuleField(String id) {
        this(id, id);
    }
    
    public RuleField(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getVariableName() {
        // The id is the key into a rule element's properties; the name is used only when the id is
        // blank.
        return !EnUtility.isBlank(id) ? id : name;
    }

    public String toString() {
        return new StringBuilder().append(name == null ? "" : name).append("(").append(id == null ? "" : id).append(")").toString();
    }

    @Override
    public boolean equals (Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof RuleField)) return false;
        RuleField target = (RuleField) obj;
        // Equality and hash use only the id, so two distinct fields with a null id are never
        // equal, while fields sharing a non-null id always are.
        if (id != null && id.equals(target.id)) return true;
        return false;
    }

    @Override
    public int hashCode () {
        return id != null ? id.hashCode() : 0;
    }

    public boolean isFlagOutput() {
        return (flag == FLAG_OUTPUT);
    }

    public boolean isFlagInput() {
        return (flag == FLAG_INPUT);
    }

    public boolean isFlagLabel() {
        return (flag == FLAG_LABEL);
    }

    public boolean isFlagVariable() {
        return (flag == FLAG_VARIABLE);
    }

    public Object getDefaultValue() throws Exception {
        return getValue(defaultValue);
    }

    public Object getValue(String text) throws Exception {
        // Blank text gives null; number, boolean and date types are converted through
        // string2Object, and any other type, including an unknown -1, returns the text itself.
        if (EnUtility.isBlank(text)) return null;
        if (type == RuleField.TYPE_NUMBER) {
            return EnUtility.string2Object(text, Double.class);
        } else if (type == RuleField.TYPE_BOOLEAN) {
            return EnUtility.string2Object(text, Boolean.class);
        } else if (type == RuleField.TYPE_DATE) {
            return EnUtility.string2Object(text, Date.class);
        }
        return text;
    }

    public String getFieldValue(String name) throws Exception {
        if ("flag".equals(name)) return getFlagText();
        if ("type".equals(name)) return getTypeText();
        if ("group".equals(name)) return getGroupText();
        // Other names are read through the inherited get and shown as text, with null shown as an
        // empty string.
        Object value = get(name);
        String text = (value == null ? "" : value.toString());
        if ("mandatory".equals(name)) {
            // Boolean flags show as O when true, otherwise as X.
            text = "true".equalsIgnoreCase(text) ? "O" : "X";
        } else if ("condition".equals(name)) {
            text = "true".equalsIgnoreCase(text) ? "O" : "X";
        }
        return text;
    }

    public boolean setFieldValue(String name, String text) throws Exception {
        try {
            // Reverses getFieldValue: for mandatory and condition, only the exact text O means
            // true.
            if ("mandatory".equals(name)) {
                set(name, "O".equals(text));
            } else if ("condition".equals(name)) {
                set(name, "O".equals(text));
            }
            else if ("flag".equals(name)) setFlagText(text);
            else if ("type".equals(name)) setTypeText(text);
            else if ("group".equals(name)) setGroupText(text);
            else setByString(name, text);
        } catch (NoSuchFieldException e) {
            // A NoSuchFieldException from the setters means the name is not a property, so it is
            // reported as false rather than thrown.
            return false;
        }
        return true;
    }

    public static Class getTypeClass(String text) {
        // An unknown or differently cased name gives null because getTypeValue matches exactly;
        // Auto maps to Object.class.
        int type = RuleField.getTypeValue(text);
        if (type == -1) return null; 
        return RuleField.getTypeClass(type);
    }

    public static Class getTypeClass(int type) {
        if (type == RuleField.TYPE_STRING) {
            return String.class;
        } else if (type == RuleField.TYPE_BOOLEAN) {
            return Boolean.class;
        } else if (type == RuleField.TYPE_NUMBER) {
            // Numbers map to BigDecimal here, while getValue parses number text as Double.
            return BigDecimal.class;
        } else if (type == RuleField.TYPE_DATE) {
            return Date.class;
        }
        return Object.class;
    }

    public static int getTypeValue(String text) {
        for (int i=0; i < TYPE_NAMES.length; ++i) {
            if (TYPE_NAMES[i].equals (text)) return i;
        }
        return -1;
    }

    public String getTypeText() {
        // Out-of-range codes, such as -1 after an unmatched setTypeText, give null.
        if (type >= 0 && type < TYPE_NAMES.length) return TYPE_NAMES[type];
        return null;
    }
    
    public void setTypeText(String text) {
        // Starts at -1, so a name that matches no entry, compared ignoring case, leaves the type
        // unknown; for example, number sets TYPE_NUMBER.
        type = -1;
        for (int i=0; i < TYPE_NAMES.length; ++i) {
            if (TYPE_NAMES[i].equalsIgnoreCase(text)) {
                type = i;
                break;
            }
        }
    }

    /**
     * Exact, case-sensitive match against FLAG_NAMES; returns -1 when nothing matches.
     */
    public static int getFlagValue(String text) {
        for (int i=0; i < FLAG_NAMES.length; ++i) {
            if (FLAG_NAMES[i].equals (text)) return i;
        }
        return -1;
    }

    public String getFlagText() {
        if (flag >= 0 && flag < FLAG_NAMES.length) return FLAG_NAMES[flag];
        return null;
    }
    
    public void setFlagText(String text) {
        // Uses the same case-insensitive lookup as setTypeText; an unmatched name leaves flag at
        // -1, so none of the isFlag checks pass.
        flag = -1;
        for (int i=0; i < FLAG_NAMES.length; ++i) {
            if (FLAG_NAMES[i].equalsIgnoreCase(text)) {
                flag = i;
                break;
            }
        }
    }

    public String getGroupText() {
        if (group >= 0 && group < GROUP_NAMES.length) return GROUP_NAMES[group];
        return null;
    }
    
    public void setGroupText(String text) {
        // An empty string matches GROUP_NONE; anything unmatched, including null, leaves -1, which
        // getGroupText reports as null.
        group = -1;
        for (int i=0; i < GROUP_NAMES.length; ++i) {
            if (GROUP_NAMES[i].equalsIgnoreCase(text)) {
                group = i;
                break;
            }
        }
    }
}
