/*
 * Translates words by exact lookup in a dictionary that maps English keys to other-language
 * values, with an inverse map for the other direction. Dictionaries are built from text of
 * key=value lines; other lines name files or URLs whose contents are parsed the same way and
 * merged in. Case handling is fixed when setDictionary builds the maps, so setCaseSensitive has to
 * be called before it.
 */
package kr.obnetec.translate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import kr.obnetec.util.EnUtility;

public class DictionaryTranslater extends Translater {
    /**
     * dictionary maps each English key to its value, with keys lowercased when case-insensitive;
     * dictionaryInverse maps each value back to its original key, with values lowercased in that
     * mode.
     */
    private Map<String, String> dictionary;
    private Map<String, String> dictionaryInverse;
    private boolean caseSensitive; 

    public DictionaryTranslater() {
        this(false);
    }

    public DictionaryTranslater(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }
    
    @Override
    public String process(String text, String sLan, String tLan) throws Exception {
        // The lookup text is lowercased to match the stored keys unless the dictionary is
        // case-sensitive; tLan is not used.
        if (text != null) {
            text = (this.isCaseSensitive() ? text : text.toLowerCase());
        }
        
        // Only an English source uses the forward map. Every other source code, null included,
        // looks up the inverse map, and a missing word gives null.
        if (Translater.LANG_EN.equals(sLan)) {
            return dictionary != null ? dictionary.get(text) : null;
        } else {
            return dictionaryInverse != null ? dictionaryInverse.get(text) : null;
        }
    }

    public Map<String, String> getDictionary() {
        return this.dictionary;
    }

    public void setDictionary(Map<String, String> dic) {
        if (dic != null) {
            this.dictionary = new HashMap<String, String>();
            this.dictionaryInverse = new HashMap<String, String>();
            
            // When two keys share a value, the inverse map keeps whichever key comes last in the
            // source map's iteration order.
            String keys[] = dic.keySet().toArray(new String[dic.size()]);
            String value;
            
            for (String key : keys) {
                value = dic.get(key);
                
                if (this.isCaseSensitive()) {
                    this.dictionary.put(key, value);
                    this.dictionaryInverse.put(value, key);
                } else {
                    this.dictionary.put(key != null ? key.toLowerCase() : null, value);
                    this.dictionaryInverse.put(value != null ? value.toLowerCase() : null, key);
                }
            }
        } else {
            this.dictionary = null;
            this.dictionaryInverse = null;
        }
    }

    public void setDictionary(String text) throws Exception{
        setDictionary(makeDictionary(text));
    }

    /**
     * A name that exists as a local file is read directly, without decompression. Anything else is
     * opened as a URL, and nothing is added if its content is not an InputStream.
     */
    public static void makeDictionary(String url, Map<String, String> dic) throws Exception {
        InputStream is = null;
        String encoding = null;
        
        File file = new File(url);
        
        if (file.exists()) {
            is = new FileInputStream(file);
        } else {
            URL u = new URL(url);
            URLConnection connection = u.openConnection();
            
            Object content = connection.getContent();

            if (content instanceof InputStream) {
                is = (InputStream)content;
            }
            
            encoding = connection.getContentEncoding();
        }

        if (is != null) {
        	try {
	            if ("gzip".equalsIgnoreCase(encoding)) {
	                is = new GZIPInputStream(is);
	            } else if ("deflate".equalsIgnoreCase(encoding)) {
	                is = new InflaterInputStream(is);
	            }
	            ByteArrayOutputStream os = new ByteArrayOutputStream();
	            EnUtility.moveStreamData(is, os);

	            // The Content-Encoding header selects decompression only; the platform default
	            // charset is used.
	            String text = new String(os.toByteArray());
	            
	            // Entries are merged into dic and replace any existing entries with the same name.
	            Map<String, String> newDic = makeDictionary(text);
	
	            if (newDic != null) {
	                dic.putAll(newDic);
	            }
        	} finally {
        		try { is.close(); } catch (Exception e) {}
        	}
        }
    }

    public static Map<String, String> makeDictionary(String text) throws Exception {
        if (text == null) {
            return null;
        } else {
            Map<String, String> dic = new HashMap<String, String>();
            String tokens[] = EnUtility.splitString3(text, '\n');
            
            if (tokens != null) {
                String name, value;
                int idx;
                
                for (String token : tokens) {
                    // A "://" anywhere makes the whole line a source, even when it also contains
                    // "=", so such a line is never stored as a pair.
                    idx = token.indexOf("://");
                    
                    if (idx != -1) {
                        makeDictionary(token, dic);
                        
                        continue;
                    }
                    
                    idx = token.indexOf("=");
                    
                    if (idx == -1) {
                        // A line without "=" is taken as a path or URL. splitString3 has already
                        // dropped blank lines.
                        makeDictionary(token, dic);
                    } else {
                        // The split is at the first "=", so "a=b=c" gives the name "a" and the
                        // value "b=c"; a later line with the same name replaces the earlier one.
                        name = token.substring(0, idx);
                        value = token.substring(idx + 1);

                        dic.put(name, value);
                    }
                }
                
                return dic;
            } else {
                return dic;
            }
        }
    }

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}
}
