/*
 * EventLinkInfo splits a link string at its first colon into name and parameter, and
 * makeLinkParameter joins them back in the same form.
 */
package kr.obnetec.event;

import kr.obnetec.util.EnUtility;

public class EventLinkInfo {
	public static final String NAME_REQUEST = "REQUEST";

	private static final char SEPA = ':';

	public String name;

	public String parameter;

	EventLinkInfo(String link) {
		if (!EnUtility.isBlank(link)) {
			// Only the first colon splits, so "REQUEST:a:b" gives name REQUEST and parameter
			// "a:b".
			int sepaIdx = link.indexOf(SEPA);
			if (sepaIdx != -1) {
				name = link.substring(0, sepaIdx);
				parameter = link.substring(sepaIdx + 1);
			}
		}
	}

	/*
	 * 링크파라메터 만들기
	 */
	public static final String makeLinkParameter(String name, String parameter) {
		return new StringBuilder(String.valueOf(name)).append(SEPA).append(parameter).toString();
	}
}
