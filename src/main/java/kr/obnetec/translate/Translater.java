/*
 * Base for translators that can be chained: translate asks the parent's process first, and falls
 * back to this instance's process when there is no parent or the parent returns null.
 */
package kr.obnetec.translate;

import java.util.Locale;

public abstract class Translater {
    // 각 국가별 언어 값은 각각의 국가의 국가 코드로 하고 영문은 항상 영문권으로 한다.
    public static final String LANG_KR = "kr";
    public static final String LANG_EN = "en";
    public static final String LANG_JP = "jp";
    public static final String LANG_CN = "cn";

    protected Translater parent;

    public abstract String process(String text, String sLan, String tLan) throws Exception;

    public final String translate(String text, String sLan, String tLan) throws Exception {
    	if (parent != null) {
    		// Only the parent's process is called, not its translate, so a grandparent is never
    		// consulted.
    		String result = parent.process(text, sLan, tLan);
    		
    		if (result != null) {
    			return result;
    		}
    	}
    	
    	return this.process(text, sLan, tLan);
    }


    public String translateToEn(String text) throws Exception {
        // The source code is the default locale's country in lowercase, such as "kr" for Korea,
        // which matches the LANG_ constants.
        String s = Locale.getDefault().getCountry().toLowerCase();
        String t = Translater.LANG_EN;

        return translate(text, s, t);
    }

    public String translateToNation(String text) throws Exception {
        String s = Translater.LANG_EN;
        String t = Locale.getDefault().getCountry().toLowerCase();

        return translate(text, s, t);
    }
    
    public Translater getParent() {
		return parent;
	}

	public void setParent(Translater parent) {
		this.parent = parent;
	}

}
