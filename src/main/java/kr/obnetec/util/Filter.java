/*
 * Matches strings against wildcard patterns, where '*' stands for any run of characters and '?'
 * for any single character, by turning each pattern into a java.util.regex Pattern. A constructor
 * either splits the pattern text on a separator into several compiled patterns, any one of which
 * may match, or compiles the whole trimmed text as a single pattern. isFiltered needs a full match
 * and remembers each answer in a bounded, synchronized map. The static helpers for quote-aware
 * splitting, literal replacement and wildcard detection are public and are also used on their own,
 * as StringFinder does with convert.
 */
package kr.obnetec.util;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class Filter {
    /**
     * Separator used when the boolean constructors are given sepa = true; false maps to '\0',
     * which means no splitting.
     */
    private final static char DELIMITER                 = ',';
    
    /**
     * Exactly one of filters (split mode) or filter (single mode) is set by the constructor; both
     * stay null when the pattern is null.
     */
    private Pattern[] filters                           = null;
    private Pattern filter                              = null;
    private String  pattern                             = null;
    private boolean caseSencitive                       = true;
    /**
     * A negative value turns caching off entirely; 0 still locks and stores, but each new entry is
     * evicted straight after insertion.
     */
    private int     cacheSize                           = 1000;
    /**
     * Insertion-ordered map, so lookups do not refresh an entry; once size exceeds cacheSize the
     * oldest stored token is dropped.
     */
    private final LinkedHashMap  cacheMap               = new LinkedHashMap() {
            protected boolean removeEldestEntry(java.util.Map.Entry eldest) {
                if(size() > cacheSize) return true;
                return false;
            }
    };
    
    public Filter(String pattern) {
        this(pattern, true, true);
    }
    public Filter(String pattern, boolean sepa) {
        this(pattern, true, sepa);
    }    
    public Filter(String pattern, boolean caseSencitive, boolean sepa) {
        this(pattern, caseSencitive, sepa ? DELIMITER : '\0');
    }    
    /**
     * With sepa ',' the text "a*, b?" gives the patterns "a.*" and "b.", compiled with DOTALL so
     * '*' also spans line breaks; if every token is blank, filters is an empty array and nothing
     * matches.
     */
    public Filter(String pattern, boolean caseSencitive, char sepa) {
        this.pattern        = pattern;
        this.caseSencitive  = caseSencitive;
        if(pattern != null) {
            if(sepa != '\0') {
                String[] tokens = splitString(pattern, sepa);
                List filterList = new LinkedList();
                for(int i=0; i<tokens.length; i++) {
                    // Blank tokens are skipped, so "a,,b" yields two patterns, not three.
                    if(tokens[i].trim().length() == 0) continue;
                    String token    = convert(tokens[i].trim());
                    int mode        = Pattern.DOTALL;
                    if(!caseSencitive) mode |= Pattern.CASE_INSENSITIVE;
                    filterList.add(Pattern.compile(token, mode));
                }
                this.filters    = (Pattern[])filterList.toArray(new Pattern[filterList.size()]);
            }
            else {
                String token    = convert(pattern.trim());
                int mode        = Pattern.DOTALL;
                if(!caseSencitive) mode |= Pattern.CASE_INSENSITIVE;
                this.filter     = Pattern.compile(token, mode);
            }
        }
        else {
            this.filters        = null;
        }
    }
    
    /**
     * A wildcard counts only if it is not directly preceded by a backslash: "a*b" gives true and
     * "a\*b" gives false.
     */
    public static final boolean isPattern(String text) {
        if(isBlank(text)) return false;
        char[] cs = text.toCharArray();
        for(int i=0; i<cs.length; i++) {
            char c = cs[i];
            if(c == '*' || c == '?') {
                if(i > 0 && cs[i-1] == '\\') continue;
                return true;
            }
        }
        return false;
    }    
    
    /**
     * Only the wildcards are translated and only braces and parentheses are escaped; other
     * characters such as '.', '[' or '+' keep their regex meaning. For example, "f(x)*" becomes
     * "f\(x\).*". If a step throws, the result of the steps already done is returned.
     */
    public static String convert(String token) {
        try {
            token = replaceString(token, "?", ".");
            token = replaceString(token, "*", ".*");
            token = replaceString(token, "{", "\\{");
            token = replaceString(token, "}", "\\}");
            token = replaceString(token, "(", "\\(");
            token = replaceString(token, ")", "\\)");
        }catch(Throwable t) { }
        return token;
    }
    
    public String getPattern() {
        return this.pattern;
    }
    
    /**
     * A null token is neither matched nor cached. Two threads may compute the same token at the
     * same time; each stores the same result, so the cache stays consistent.
     */
    public boolean isFiltered(String token) {
        if(token == null) return false;
        
        if(cacheSize >= 0) {        
            synchronized(cacheMap) {
                Boolean cacheValue = (Boolean)cacheMap.get(token);
                if(cacheValue != null) return cacheValue.booleanValue();
            }
        }
        boolean re = false;        
        if(filters != null) {
            for(int i=0; i<filters.length; i++) {
                Pattern f = filters[i];
                // matches() needs the whole token to fit, so "DEPT*" does not match "my dept"; the
                // first pattern that matches ends the scan.
                if(f.matcher(token).matches()) {
                    re = true;
                    break;
                }
            }
        }
        else if(filter != null)
            re = filter.matcher(token).matches();
        // Misses are cached as well as hits, so repeated non-matching tokens are also answered
        // from the map.
        if(cacheSize >= 0) {
            synchronized(cacheMap) { cacheMap.put(token, re); }
        }
        return re;
    }
    
    public String toString() {
        return pattern;
    }
    
    public int hashCode() {
        return pattern == null ? 0 : pattern.hashCode();
    }
    
    /**
     * Only the pattern text is compared; case sensitivity and separator are ignored, and a filter
     * with a null pattern equals nothing, not even itself.
     */
    public boolean equals(Object obj) {
        if(!(obj instanceof Filter)) return false;
        return pattern == null ? false : pattern.equals(((Filter)obj).pattern);
    }
    
    public boolean isCaseSencitive() {
        return caseSencitive;
    }    
    public int getCacheSize() {
        return cacheSize;
    }
    /**
     * A smaller limit is not applied at once: each later insertion evicts at most one entry, so
     * the map shrinks gradually.
     */
    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }
    
    public static boolean isBlank(String str) {
        if(str == null || str.trim().length() == 0) return true;
        else return false;
    }
    
    /**
     * A null string gives an empty array rather than null.
     */
    public static String[] splitString(final String str, final char delimiter) {
        String[] empty = new String[0];
        List list = getStringList(str, delimiter);
        if(list == null) return empty;        
        return (String[])list.toArray(empty);
    }
    
    public static List getStringList(final String str, final char delimiter) {
        if(str == null) return null;
        // placeholder for delimiters inside quotes, restored after splitting
        final char DUMMY = '\uFFFF';
        
        char[] chs      = str.toCharArray();
        int sqIdx       = -1;
        int dqIdx       = -1;
        for(int i=0; i<chs.length; i++) {
            if(chs[i] == '\'') {
                if(sqIdx != -1) {
                    for(int j=sqIdx; j<i; j++)
                        chs[j] = (chs[j] == delimiter) ? DUMMY : chs[j];
                    sqIdx = -1;
                }
                else {
                    sqIdx = i;
                }
            }
            else if(chs[i] == '"') {
                if(dqIdx != -1) {
                    for(int j=dqIdx; j<i; j++)
                        chs[j] = (chs[j] == delimiter) ? DUMMY : chs[j];
                    dqIdx = -1;
                }
                else {
                    dqIdx = i;
                }
            }
        }
        List temp   = new LinkedList();
        int s       = 0;
        int i       = 0;
        int c       = 0;
        while(i < chs.length) {
            if(chs[i] == delimiter) {
                c       = i - s;
                String word = new String(chs, s, c);
                word    = word.replace(DUMMY, delimiter);
                temp.add(word);
                s       = ++i;
            }
            else {
                i++;
            }
        }
        // The last segment is always added, so n delimiters give n+1 items: "a," gives "a" and "",
        // and "" gives one empty string.
        c       = i - s;
        String word = new String(chs, s, c);
        word    = word.replace(DUMMY, delimiter);
        temp.add(word);
        return temp;
    }
    
    /**
     * Replaces every non-overlapping literal occurrence from left to right, with no regex
     * involved: replaceString("a*b*", "*", ".*") gives "a.*b.*".
     */
    public static String replaceString(String str, String src, String des) throws Exception {
        if(str == null) return null;        
        StringBuffer sb = new StringBuffer(str.length());
        int startIdx    = 0; 
        int oldIdx      = 0; 
        while(true) {
            startIdx    = str.indexOf(src, startIdx); 
            if(startIdx == -1) {
                sb.append(str.substring(oldIdx));
                return sb.toString();
            }
            sb.append(str.substring(oldIdx, startIdx));
            sb.append(des);
            oldIdx = (startIdx += src.length());
        }
    }
    
    /**
     * Demo: "*DEPT*" compiled case-insensitively fully matches the SQL text because it contains
     * "dept", so it prints true.
     */
    public static void main(String[] args) {
        try {
            Filter f = new Filter("*DEPT*", false, false);
            System.out.println(f.isFiltered("SELECT deptno DID, dname DNAME FROM dept where dname like ?"));
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
}
