/*
 * Finds every occurrence of a keyword in a text, either as a literal substring or as a wildcard
 * pattern converted by Filter.convert, and records each one as a start/end Range. find fills a
 * per-instance list that get and getRanges read later, so find must run first. Each find call
 * replaces the list, so concurrent calls on one instance overwrite each other's results. The
 * static exist helpers build a throwaway finder for one-off checks.
 */
package kr.obnetec.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringFinder {
    
    private String keyword;
    private boolean caseSensitive;
    protected Pattern pattern;
    private String keywordText;
    
    private List<Range> ranges;
    
    public StringFinder(String keyword, boolean patternUse) {
        this(keyword, patternUse, true);
    }
    /**
     * A blank keyword sets neither pattern nor keywordText, so find returns 0 for any non-blank
     * text. In literal mode the keyword is lowercased once here when the search ignores case.
     */
    public StringFinder(String keyword, boolean patternUse, boolean caseSensitive) {
        this.keyword            = keyword;
        this.caseSensitive      = caseSensitive;
        if(!EnUtility.isBlank(keyword)) {
            if(patternUse)
                pattern = Pattern.compile(Filter.convert(keyword), Pattern.MULTILINE | Pattern.UNICODE_CASE | (caseSensitive ? 0 : Pattern.CASE_INSENSITIVE));
            else
                keywordText = caseSensitive ? keyword : keyword.toLowerCase();
        }
    }
    
    public static boolean exist(String keyword, boolean patternUse, boolean caseSensitive, String targetText) {
        StringFinder finder = new StringFinder(keyword, patternUse, caseSensitive);
        return finder.exist(targetText);
    }
    
    public static boolean exist(String keyword, boolean patternUse, String targetText) {
        return exist(keyword, patternUse, true, targetText);
    }
    
    /**
     * Blank text makes find return -1, so it counts as not found, the same as zero matches.
     */
    public boolean exist(String text) {
        if(find(text) > 0)
            return true;
        else
            return false;
    }
    
    /**
     * Returns -1 for blank text (leaving ranges null), otherwise the match count. Literal matches
     * do not overlap: "aa" in "aaaa" gives 0~2 and 2~4.
     */
    public int find(String text) {
        ranges      = null;
        if(EnUtility.isBlank(text)) return -1;
        
        ranges      = new ArrayList<Range>();
        if(pattern == null) {
            String targetText       = caseSensitive ? text : text.toLowerCase();
            int idx = 0, end;
            // The loop stops when indexOf returns -1; a null keywordText skips the search
            // entirely.
            while(idx >= 0 && keywordText != null) {
                idx = targetText.indexOf(keywordText, idx);
                if(idx != -1) {
                    end = idx + keywordText.length();
                    ranges.add(new Range(idx, end));
                    idx = end;
                }
            }
        }
        else {
            Matcher matcher     = pattern.matcher(text);
            try {
                // There is no DOTALL, so '*' stops at line breaks, and '.*' is greedy: "a*c" over
                // "abc abc" gives one range, 0~7. An exception ends the scan but keeps the ranges
                // already found.
                while (matcher.find()) {
                    ranges.add(new Range(matcher.start(), matcher.end()));
                }
            }catch(Exception e) {
            }
        }
        return ranges.size();
    }
    
    /**
     * Returns null for an out-of-range index, or when find has not run or was given blank text.
     */
    public Range get(int idx) {
        if(ranges == null || ranges.isEmpty() || idx < 0 || idx >= ranges.size()) return null;
        return ranges.get(idx);
    }
    
    /**
     * start is inclusive and end exclusive, as returned by indexOf arithmetic and Matcher;
     * toString gives "3~7".
     */
    public static class Range {
        private int start;
        private int end;
        
        public Range(int start, int end) {
            this.start      = start;
            this.end        = end;
        }
        
        public String toString() {
            return ""+start+"~"+end;
        }
        
        public int getStart() { return start; }
        public int getEnd() { return end; }
    }
    
    public String getKeyword() {
        return keyword;
    }
    
    public boolean isCaseSensitive() {
        return caseSensitive;
    }
    
    public boolean isPattern() {
        return pattern != null ? true : false;
    }
    
    /**
     * Returns null until find has run with non-blank text; otherwise it returns a fresh array
     * built from the list.
     */
    public Range[] getRanges() {
        if(ranges == null) return null;
        return (Range[]) ranges.toArray(new Range[ranges.size()]);
    }
}
