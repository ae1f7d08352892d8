package kr.obnetec.util.parse;

import java.util.ArrayList;
import java.util.regex.Pattern;

import kr.obnetec.expression.JavaKeyWordTable;
import kr.obnetec.expression.opcode.ext.InOPCode;
import kr.obnetec.expression.opcode.method.MethodOPCode;
import kr.obnetec.util.EnUtility;

public class Tokenizer {
	public static final char QUOT_MARK = '\'';
	public static final char D_QUOT_MARK = '"';
	public static final char SPACE = ' ';
	public static final String QUOT_MARK_STR = "'";
	public static final String D_QUOT_MARK_STR = "\"";
	public static final String SPACE_STR = " ";
	private String expression;

	private KeyWordTable keywordTable;
	private ArrayList<Token> tokens = new ArrayList<Token>();
	private int pos = 0;


	public Tokenizer(String exp, KeyWordTable kTable) throws ParseException {
		this.expression = exp;
		this.keywordTable = kTable != null ? kTable
				: JavaKeyWordTable.INSTANCE;
		this.parse();
	}

	public int countTokens() {
		return this.tokens.size();

	}

	public boolean hasMoreTokens() {
		if (this.tokens.size() > this.pos) {
			return true;
		}
		return false;
	}

	public Token getToken(int idx) {
		if (idx >= this.tokens.size())
			return null;
		return this.tokens.get(idx);
	}

	public Token nextToken() {
		if (pos >= this.tokens.size())
			return null;
		return this.tokens.get(pos++);
	}

	public Token peekToken() {
		if (pos >= this.tokens.size())
			return null;
		return this.tokens.get(pos);
	}

	public String getExpression() {
		return expression;
	}

	public void initPos() {
		pos = 0;
	}

	private boolean isQuotMark(char bbch, char bch, char ch) {
		if (!this.keywordTable.isQuotMark(ch)) {
			return false;
		}
		if (bbch != '\\' && bch == '\\') {
			return false;
		}
		return true;
	}

	private void parse() throws ParseException {
		int i;
		this.tokens.clear();
		String expression = this.keywordTable.preParsing(this.expression);
		if (expression == null) {
			return;
		}
		char[] chs = expression.toCharArray();
		CharacterBuffer tempBuffer = new CharacterBuffer();
		char quotMark = SPACE;
		int quotStartIdx = -1;
		for (i = 0; i < chs.length; i++) {
			char ch = chs[i];
			char bch = i > 0 ? chs[i - 1] : '\u0000';
			char bbch = i > 1 ? chs[i - 2] : '\u0000';
			if (isQuotMark(bbch, bch, ch) || quotMark == SPACE) {
				if (isQuotMark(bbch, bch, ch) && quotMark == SPACE) {
					if (tempBuffer.length() > 0) {
						this.tokens.add(new Token(tempBuffer.toString(), i
								- tempBuffer.length(), KeyWordTable.NORMAL_WORD));
						tempBuffer.clear();
					}
					quotMark = ch;
					quotStartIdx = i;
					tempBuffer.append(ch);
				} else if ((this.keywordTable == null || this.keywordTable
						.isDoubleQuotMarkProcess())
						&& quotMark != SPACE
						&& ch == quotMark
						&& i + 1 < chs.length
						&& chs[i + 1] == quotMark) {
					tempBuffer.append(ch);
					i++;
				} else if (quotMark != SPACE && ch == quotMark) {
					tempBuffer.append(ch);
					if (tempBuffer.length() > 0) {
						this.tokens.add(new Token(tempBuffer.toString(), i
								- tempBuffer.length() + 1,
								KeyWordTable.NORMAL_WORD));
						tempBuffer.clear();
					}
					quotMark = SPACE;
				} else if (this.keywordTable.isSpaceCharactor(ch)) {
					if (tempBuffer.length() > 0) {
						this.tokens.add(new Token(tempBuffer.toString(), i
								- tempBuffer.length(),
								KeyWordTable.NORMAL_WORD));
						tempBuffer.clear();
					}
				} else {
					KeyWord key = this.keywordTable.getKeyWord(ch);
					if (key != null) {
						if (tempBuffer.length() > 0) {
							this.tokens.add(new Token(tempBuffer.toString(), i
									- tempBuffer.length(),
									KeyWordTable.NORMAL_WORD));
							tempBuffer.clear();
						}
						this.tokens.add(new Token(i - key.length() + 1, key));
					} else {
						tempBuffer.append(ch);

						String temp = tempBuffer.toString();
						key = this.keywordTable.getKeyWord(temp);
						if (key != null) {
							int tLen = temp.length();
							int kLen = key.length();
							// A word separator such as "and" inside a longer name stays part of the name.
							if (key.getType() == KeyWord.KEYWORD_TYPE_SEPARATOR && (kLen < tLen
									|| (i + 1 < chs.length && Character.isJavaIdentifierPart(chs[i + 1])))) {
								continue;
							}
							if (kLen < tLen) {
								if ((key instanceof MethodOPCode)
										|| (key instanceof InOPCode)) {
									continue;
								}
								temp = temp.substring(0, tLen - kLen);
								this.tokens.add(new Token(temp, i - tLen + 1,
										KeyWordTable.NORMAL_WORD));
							}
							this.tokens.add(new Token(i - kLen + 1, key));
							tempBuffer.clear();
						}

					}
				}
			} else {
				tempBuffer.append(ch);
			}
		}
		if (quotMark != SPACE) {
			throw new ParseException(Messages.getString("Tokenizer.noClosedString"),
					expression, quotStartIdx);
		}
		if (tempBuffer.length() > 0) {
			this.tokens.add(new Token(tempBuffer.toString(), expression
					.length()
					- tempBuffer.length(), KeyWordTable.NORMAL_WORD));
			tempBuffer.clear();
		}
		for (i = 0; i < this.tokens.size(); i++) {
			Token token = this.tokens.get(i);
			if (i + 1 < this.tokens.size()) {
				Token nextToken = this.tokens.get(i + 1);
				if (token.isKeyWord() && token.nearToken(nextToken)) {
					KeyWord key = this.keywordTable.getKeyWordEquals(token
							.getValue()
							+ nextToken.getValue());
					if (key != null) {
						token.addValue(nextToken);
						token.setKeyword(key);

						this.tokens.remove(i + 1);
						i--;
					} else if (!nextToken.isKeyWord()
							&& ((token.getKeyword() instanceof MethodOPCode) || (token
									.getKeyword() instanceof InOPCode))) {
						token
								.setValue(expression.substring(token
										.getOffset(), token.getOffset()
										+ token.length())
										+ nextToken.getValue());
						token.setKeyword(KeyWordTable.NORMAL_WORD);
						this.tokens.remove(i + 1);
						i--;
					}
				}
			}
		}
		this.keywordTable.preTune(this.tokens, expression);
		if (this.tokens.size() > 1) {
			for (i = 0; i < this.tokens.size() - 1; i++) {
				Token token = this.tokens.get(i);
				if (token.getValue().equals("+") || token.getValue().equals("-")) {
					Token nextToken = this.tokens.get(i + 1);

					Token beforeToken = i > 0 ? this.tokens.get(i - 1) : null;

					if (isAllDigit(nextToken.getValue())
							&& token.nearToken(nextToken)
							&& (((beforeToken == null)) || (beforeToken
									.isKeyWord()
							&& (beforeToken.getKeyword().getType() == KeyWord.KEYWORD_TYPE_OPCODE)))) {
						token.setValue(token.getValue()
								+ nextToken.getValue());
						token.setKeyword(nextToken.getKeyword());

						this.tokens.remove(i + 1);
					}
				}
			}
		}
		//add to Token array variable name
		String arrayIndexPrefix = this.keywordTable.getArrayIndexPrefix();
		String arrayIndexSuffix = this.keywordTable.getArrayIndexSuffix();
		int idx = 0;
		Token vToken = null;
		while (idx < countTokens()) {
			Token token = getToken(idx);
			if ((arrayIndexPrefix != null) && (arrayIndexPrefix.equals(token.getValue()))) {
				if (idx > 0) {
					Token t = getToken(idx - 1);
					if (!t.isVariableWord() || t.isKeyWord()) {
						idx++;
						continue;
					}
					vToken = t;
					vToken.add(token);
					removeToken(idx);
					continue;
				}
			} else if ((arrayIndexSuffix != null) && (arrayIndexSuffix.equals(token.getValue()))) {
				if (vToken != null) {
					vToken.add(token);
					removeToken(idx);
					
					if( idx < countTokens() ){
						token = getToken(idx);
						if( token.getValue().startsWith(".")){
							vToken.add(token);
							removeToken(idx);
						}
					}
					vToken = null;
					continue;
				}
			} else if (vToken != null) {
				vToken.add(token);
				removeToken(idx);
				continue;
			}
			idx++;
		}
		this.keywordTable.postTune(this.tokens, expression);
	}

	private static boolean isAllDigit(String str) {
		if (EnUtility.isBlank(str)) {
			return false;
		}
		char[] cs = str.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			if (!Character.isDigit(cs[i])) {
				return false;
			}
		}
		return true;
	}

	class CharacterBuffer {
		private StringBuffer buffer = new StringBuffer();

		void append(char c) {
			this.buffer.append(c);
		}

		int length() {
			return this.buffer.length();
		}

		void clear() {
			this.buffer.delete(0, this.buffer.length());
		}

		public String toString() {
			return this.buffer.toString();
		}
	}

	public Token removeToken(int idx) {
		return this.tokens.remove(idx);
	}

	public KeyWordTable getKeywordTable() {
		return this.keywordTable;
	}

	public String getNormalizedText() {
		if (keywordTable != null) {
			String str = keywordTable.getNormalizedText(expression);
			if (str != null) {
				return str;
			}
		}
		StringBuffer buffer = new StringBuffer();
		String preText = "";
		for (int i = 0; i < countTokens(); ++i) {
			Token token = getToken(i);
			if (token.getOffset() < 0) {
				continue;
			}
			String text = token.getNormalizedText();
			if (buffer.length() > 0) {
				String pattern = "^[0-9]*$";						
				if ((text.length() > 0)
						&& ((Character.getType(text.charAt(0)) != 5) || (!Pattern
								.matches(pattern, preText)))) {
					buffer.append(" ");
				}
			}
			buffer.append(text);
			preText = text;
		}
		return buffer.toString();
	}
}
