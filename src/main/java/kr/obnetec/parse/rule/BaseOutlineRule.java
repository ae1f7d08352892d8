/*
 * Skeleton shared by outline rules: the final makeOutline runs a subclass's own makeOutline and,
 * when validation is asked for, filters the result through isValidOutline and checkSeqStep using
 * the OutlineRuleContext's previous paragraph, last outline and current paragraph position. It
 * also splits a line at a colon when the text after it is itself an outline, pushing the head
 * outline into context.outlines. The remaining interface methods are no-op or pass-through
 * defaults.
 */
package kr.obnetec.parse.rule;

import java.util.List;

import kr.obnetec.parse.Outline;
import kr.obnetec.parse.OutlineRule;
import kr.obnetec.parse.OutlineRuleContext;
import kr.obnetec.parse.Paragraph;
import kr.obnetec.parse.TxtParser;

/**
 * OutlineRule Base
 */
public abstract class BaseOutlineRule implements OutlineRule {
	
	/**
	 * 검증을 포함한 Outline 생성
	 * 콜론 뒤에 다른 아웃라인이 있으면 앞부분을 context에 추가하고 뒤의 아웃라인을 반환
	 */
	@Override
	public final Outline makeOutline(String text, char[] chars, OutlineRuleContext context, boolean validation) {
		Outline outline = makeOutline(text, chars, context);
		if (validation && outline != null ) {			
			// Outlines with sequence 0 or less skip the checks.
			if (outline.getSequence() > 0 && !isValidOutline(outline, context, text)) {
				return null;
			}
			String _text = text;
			if (_text != null) {
				// A full-width colon is looked for first; the ASCII colon only when none is
				// present.
				int xIdx = _text.indexOf('\uff1a');
				if (xIdx == -1) {
					xIdx = _text.indexOf(':');
				}
				if (xIdx != -1) {
					String prefix = text.substring(0, xIdx);
					_text = _text.substring(xIdx + 1).trim();
					// Example: for "1. 목적: 가. 내용", if some rule parses "가. 내용", the head "1. 목적"
					// becomes this outline's text and is added to context.outlines, and the new
					// outline is returned instead. The inner parse runs without validation, so at
					// most one split happens per call.
					Outline o = makeOutlineBase(_text, _text.toCharArray(), context);
					if (o != null) {
						outline.setText(prefix);
						context.outlines.add(outline);
						outline = o;
					}
				}
			}
		}
		return outline;
	}
	
	
	/**
	 * Outline 생성
	 */
	protected abstract Outline makeOutline(String text, char[] chars, OutlineRuleContext context);
	
	/**
	 * Outline 생성 기본 
	 * @return Outline
	 */
	private static Outline makeOutlineBase(String text, char[] chars, OutlineRuleContext context) { 
		// The first matching rule in TxtParser.OUTLINE_RULES wins.
		for (OutlineRule rule : TxtParser.OUTLINE_RULES) {
			Outline outline = rule.makeOutline(text, chars, context, false);
			if (outline != null) {				
				return outline;
			}
		}
		return null;
	}
	
	protected boolean isValidOutline(Outline outline, OutlineRuleContext context, String text) {
		float seq = outline.getSequence();
		if (seq <= 0) {
			return true;
		}
		final String oName = outline.getTextWithoutPrefix();
		// 이전 문단에서 이어지는 단어이면 아웃라인이 아님
		String prvText = context.getPreviousParagraphText();
		if (prvText != null) {
			prvText = prvText.trim();
			if (prvText.endsWith("니") && text.startsWith("다")) {
				return false;
			}
			if (prvText.endsWith("한") && text.startsWith("다")) {
				return false;
			}
			if (prvText.endsWith("대상") && text.startsWith("자")) {
				return false;
			}
			if (prvText.endsWith("받는") && text.startsWith("자")) {
				return false;
			}
			if (prvText.endsWith("운전") && text.startsWith("자")) {
				return false;
			}
			if (prvText.endsWith("증") && text.startsWith("서")) {
				return false;
			}
			if (prvText.endsWith("증명") && text.startsWith("서")) {
				return false;
			}
			if (prvText.endsWith("치") && text.startsWith("아")) {
				return false;
			}
			if (prvText.endsWith("문") && text.startsWith("서")) {
				return false;
			}
			if (prvText.endsWith("절") && text.startsWith("차")) {
				return false;
			}
			// Here the test uses the name after the prefix, not the raw line.
			if (prvText.endsWith(" 제") && (oName.startsWith("호") || oName.startsWith("항"))) {
				return false;
			}
		}
		boolean isStarted = false;
		// A name starting with one of these connectors makes number and character-table rules
		// reject outright; other rules fall through to checkSeqStep.
		String[] names = { "의 ", "에 ", "에서", "~", "～", ",", "및" };
		for (int i = 0; i < names.length; i++) {
			if (oName.startsWith(names[i])) {
				isStarted = true;
				if (this instanceof OutlineRuleNumber || this instanceof OutlineRuleCharSeq) {
					return false;
				}
				break;
			}
		}

		String s = outline.getPrefix();
		// A non-null prefix other than "다." with no connector start is accepted without the
		// sequence-step check.
		if (s != null && !s.equals("다.") && !isStarted) {
			return true;	
		}
		return checkSeqStep(outline, context);
	} 
	
	/**
	 * 순서 단계 확인
	 */
	protected boolean checkSeqStep(Outline outline, OutlineRuleContext context) {
		float seq = outline.getSequence();
		if (seq <= 0) {
			return true;
		}
		// 첫 시작은 무조건 ok
		Outline last = context.getOutlineLast();
		if (last == null) {
			return true;
		}
		String type = outline.getType();
		// 자기 자신이 1이면
		boolean ok = outline.isFirst();
		if (!ok) {
			// 자신의 상위가 있고 순서가 증가하고 있는지
			while (last != null) {
				float seqL = last.getSequence();	
				if (seqL > 0) {
					String typeL = last.getType();
					float seqGap = seq - seqL;
					// 같은 타입이고 + 
					if (type.equals(typeL) && seqGap > 0) {
						ok = true;
						break;
					}
				}
				last = last.getParent();
			}
		}
			
		// 위치 문단 설정
		if (ok) {
			// Position 검증
			float currentX = 0;
			Paragraph paragraph = context.getParagraph();
			if (paragraph != null && paragraph.getPosition() != null) {
				currentX = paragraph.getPosition().getX();
			}
			float lastX = 0;
			if (last.getPosition() != null) {
				lastX = last.getXPosition();
			}
			// TODO 동일 좌표 
			if (Math.abs(lastX - currentX) >= 10) {
				ok = false;
			}
		}
		
		return ok;
	}
	
	/**
	 * 이전 프리픽스 반환
	 */
	@Override
	public String getPreviousPrefix(String prefix) {
		return null;
	}
	
	/**
	 * Outline validate
	 * @param outline
	 * @param errorList
	 * @param warningList
	 */
	@Override
	public void validate(Outline outline, List<String> errorList, List<String> warningList) {
	}
	
	/**
	 * parent outline 반환
	 */
	@Override
	public Outline validateParent(Outline outline, Outline parent, Outline last) {
		return parent;
	}

	/**
	 * 파서 정리
	 */
	@Override
	public void parsed(Outline outline) {
	}
	
	/**
	 * 아웃라인 타겟 여부
	 */
	@Override
	public boolean isOutlineTarget(String line, Paragraph paragraph, Outline newOne, Outline parent, OutlineRuleContext context) {
		return true;
	}
}
