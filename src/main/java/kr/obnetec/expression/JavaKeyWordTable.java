/*
 * Defines the keyword table the expression parser uses: a fixed array of separators, brackets,
 * operators and named built-in functions, each bound to its source text, plus a shared instance.
 * getKeyWordTable returns that array, or a longer copy when a subclass supplies extra MethodOPCode
 * entries through getMethodOPCodes. After the base class has tuned the token list, postTune
 * rewrites it in four passes run in order: joining backslash-escaped text, marking a variable
 * followed by a parenthesis as a member call, demoting function names with no parenthesis to plain
 * words, and gluing unpaired colons to neighbouring words.
 */
package kr.obnetec.expression;

import java.util.List;

import kr.obnetec.expression.opcode.NotOPCode;
import kr.obnetec.expression.opcode.SeparatorOPCode;
import kr.obnetec.expression.opcode.asign.AssignOPCode;
import kr.obnetec.expression.opcode.asign.BitAndAssignOPCode;
import kr.obnetec.expression.opcode.asign.BitOrAssignOPCode;
import kr.obnetec.expression.opcode.asign.BitXorAssignOPCOde;
import kr.obnetec.expression.opcode.asign.DivideAssignOPCode;
import kr.obnetec.expression.opcode.asign.MinusAssignOPCode;
import kr.obnetec.expression.opcode.asign.MinusMinusOPCode;
import kr.obnetec.expression.opcode.asign.ModAssignOPCode;
import kr.obnetec.expression.opcode.asign.MultiAssignOPCode;
import kr.obnetec.expression.opcode.asign.PlusAssignOPCode;
import kr.obnetec.expression.opcode.asign.PlusPlusOPCode;
import kr.obnetec.expression.opcode.asign.ShiftLeftAssignOPCode;
import kr.obnetec.expression.opcode.asign.ShiftRightAssignOPCode;
import kr.obnetec.expression.opcode.bit.BitAndOPCode;
import kr.obnetec.expression.opcode.bit.BitOrOPCode;
import kr.obnetec.expression.opcode.bit.BitXorOPCode;
import kr.obnetec.expression.opcode.bit.ShiftLeftOPCode;
import kr.obnetec.expression.opcode.bit.ShiftRightOPCode;
import kr.obnetec.expression.opcode.calc.AddOPCode;
import kr.obnetec.expression.opcode.calc.DivideOPCode;
import kr.obnetec.expression.opcode.calc.ModOPCode;
import kr.obnetec.expression.opcode.calc.MultiOPCode;
import kr.obnetec.expression.opcode.calc.PowOPCode;
import kr.obnetec.expression.opcode.calc.SubtractOPCode;
import kr.obnetec.expression.opcode.comp.EqualOPCode;
import kr.obnetec.expression.opcode.comp.GreatThenEqualOPCode;
import kr.obnetec.expression.opcode.comp.GreatThenOPCode;
import kr.obnetec.expression.opcode.comp.LessThenEqualOPCode;
import kr.obnetec.expression.opcode.comp.LessThenOPCode;
import kr.obnetec.expression.opcode.comp.NotEqualOPCode;
import kr.obnetec.expression.opcode.comp.QuestionOPCode;
import kr.obnetec.expression.opcode.ext.BetweenOPCode;
import kr.obnetec.expression.opcode.ext.DecodeMethod;
import kr.obnetec.expression.opcode.ext.InOPCode;
import kr.obnetec.expression.opcode.ext.LikeOPCode;
import kr.obnetec.expression.opcode.ext.MatchOPCode;
import kr.obnetec.expression.opcode.logical.AndOPCode;
import kr.obnetec.expression.opcode.logical.OrOPCode;
import kr.obnetec.expression.opcode.method.CeilMethod;
import kr.obnetec.expression.opcode.method.CloseMethod;
import kr.obnetec.expression.opcode.method.DetrimMethod;
import kr.obnetec.expression.opcode.method.DiseaseClassCodeMethod;
import kr.obnetec.expression.opcode.method.ExistMethod;
import kr.obnetec.expression.opcode.method.FloorMethod;
import kr.obnetec.expression.opcode.method.FormatMethod;
import kr.obnetec.expression.opcode.method.GCMethod;
import kr.obnetec.expression.opcode.method.GetHostNameMethod;
import kr.obnetec.expression.opcode.method.GetIpAddressMethod;
import kr.obnetec.expression.opcode.method.GetPropertyMethod;
import kr.obnetec.expression.opcode.method.GetSeqMethod;
import kr.obnetec.expression.opcode.method.IndexOfMethod;
import kr.obnetec.expression.opcode.method.IsNumberMethod;
import kr.obnetec.expression.opcode.method.LTrimMethod;
import kr.obnetec.expression.opcode.method.LengthMethod;
import kr.obnetec.expression.opcode.method.LoggingMethod;
import kr.obnetec.expression.opcode.method.MD5Method;
import kr.obnetec.expression.opcode.method.MaxMethod;
import kr.obnetec.expression.opcode.method.MemberCallMethod;
import kr.obnetec.expression.opcode.method.MethodOPCode;
import kr.obnetec.expression.opcode.method.MinMethod;
import kr.obnetec.expression.opcode.method.MonthSubtractMethod;
import kr.obnetec.expression.opcode.method.NewMethod;
import kr.obnetec.expression.opcode.method.NowMethod;
import kr.obnetec.expression.opcode.method.NvlMethod;
import kr.obnetec.expression.opcode.method.ObjectDescMethod;
import kr.obnetec.expression.opcode.method.PowerMethod;
import kr.obnetec.expression.opcode.method.PrintMethod;
import kr.obnetec.expression.opcode.method.PrintlnMethod;
import kr.obnetec.expression.opcode.method.RTrimMethod;
import kr.obnetec.expression.opcode.method.ReplaceMethod;
import kr.obnetec.expression.opcode.method.ReplaceStringMethod;
import kr.obnetec.expression.opcode.method.RoundMethod;
import kr.obnetec.expression.opcode.method.RoundUpMethod;
import kr.obnetec.expression.opcode.method.SleepMethod;
import kr.obnetec.expression.opcode.method.StrLengthMethod;
import kr.obnetec.expression.opcode.method.SubStrMethod;
import kr.obnetec.expression.opcode.method.ToBinaryMethod;
import kr.obnetec.expression.opcode.method.ToCharMethod;
import kr.obnetec.expression.opcode.method.ToDateMethod;
import kr.obnetec.expression.opcode.method.ToHexaMethod;
import kr.obnetec.expression.opcode.method.ToNumberMethod;
import kr.obnetec.expression.opcode.method.TrimMethod;
import kr.obnetec.expression.opcode.method.URLDecodeMethod;
import kr.obnetec.expression.opcode.method.URLEncodeMethod;
import kr.obnetec.expression.opcode.method.UUIDMethod;
import kr.obnetec.expression.opcode.method.YearSubtractMethod;
import kr.obnetec.util.parse.KeyWord;
import kr.obnetec.util.parse.KeyWordTable;
import kr.obnetec.util.parse.ParseException;
import kr.obnetec.util.parse.Token;

/**
 * Extended through the protected constructor and getMethodOPCodes; a subclass that returns extra
 * opcodes gets them appended after the built-in entries.
 */
@SuppressWarnings("unchecked")
public class JavaKeyWordTable extends KeyWordTable
{

	/**
	 * Shared instance with no extra method opcodes, built once when the class loads.
	 */
	static public JavaKeyWordTable INSTANCE = new JavaKeyWordTable();

	/**
	 * Each entry is built from its text and integer arguments whose meaning lives in the KeyWord
	 * and opcode classes. The ternary and between entries carry their second keyword (":" and
	 * "and") so the parser can find the partner part. The array reference is final but its slots
	 * are not, and getKeyWordTable can hand out this very array, so a change to a slot reaches
	 * every user of the table.
	 */
	public static final KeyWord[] KEYWORD_TABLE =
		{
			new SeparatorOPCode(",", 1),
			new KeyWord("[", 1), new KeyWord("]", 1),
			new KeyWord("(", 2),
			new KeyWord(")", 6),
			// 논리 연산
			new NotOPCode("!", 4, 50),

			new EqualOPCode("==", 3, 30, true), 
			new NotEqualOPCode("!=", 3, 30, true),
			new GreatThenOPCode(">", 3, 30),
			new LessThenOPCode("<", 3, 30),
			new GreatThenEqualOPCode(">=", 3, 30),
			new LessThenEqualOPCode("<=", 3, 30),
			new QuestionOPCode("?", 3, 30, new KeyWord(":", 1), 2),

			new AndOPCode("&&", 3, 20),
			new OrOPCode("||", 3, 20),


			// 연산
			new AddOPCode("+", 3, 40, true), 
			new SubtractOPCode("-", 3, 40),
			new MultiOPCode("*", 3, 41),
			new DivideOPCode("/", 3, 41),
			new ModOPCode("%", 3, 41),
			new PowOPCode("**", 3, 42),
			
			new BitAndOPCode("&", 3, 39),
			new BitOrOPCode("|", 3, 39),
			new BitXorOPCode("^", 3, 39),
			new ShiftRightOPCode(">>", 3, 39),
			new ShiftLeftOPCode("<<", 3, 39),

			// 대입 연산
			new AssignOPCode("=", 3, 0),
			new PlusAssignOPCode("+=", 3, 0),
			new MinusAssignOPCode("-=", 3, 0),
			new MultiAssignOPCode("*=", 3, 0),
			new DivideAssignOPCode("/=", 3, 0),
			new ModAssignOPCode("%=", 3, 0),
			new BitAndAssignOPCode("&=", 3, 0),
			new BitOrAssignOPCode("|=", 3, 0),
			new BitXorAssignOPCOde("^=", 3, 0),

			new ShiftRightAssignOPCode(">>=", 3, 0),
			new ShiftLeftAssignOPCode("<<=", 3, 0),

			new PlusPlusOPCode("++", 4, 42),
			new MinusMinusOPCode("--", 4, 42),

			new InOPCode("in", 3, 30),
			new BetweenOPCode("between", 3, 30, new KeyWord("and", 1),2),
			new MatchOPCode("match", 3, 30),
			new LikeOPCode("like", 3, 30),

			new DecodeMethod("decode", 5, 50),
			new PrintMethod("print", 5, 50),
			new PrintlnMethod("println", 5, 50),
			new NewMethod("new", 5, 50),
			new ToDateMethod("todate", 5, 50),
			new ToCharMethod("tochar", 5, 50),
			new ToNumberMethod("tonumber", 5, 50),

			new PowerMethod("power", 5, 50),

			new SubStrMethod("substring", 5, 50, true),
			new StrLengthMethod("length", 5, 50),
			new LTrimMethod("lTrim", 5, 50),
			new RTrimMethod("rTrim", 5, 50),
			new TrimMethod("trim", 5, 50),
			new DetrimMethod("detrim", 5, 50),			
			new NvlMethod("nvl", 5, 50),
			
			new RoundMethod("round", 5, 50),
			new FloorMethod("floor", 5, 50), 
			new CeilMethod("ceil", 5, 50),
			new RoundUpMethod("roundup", 5, 50),

			new LengthMethod("size", 5, 50), 

			new ToHexaMethod("binaryToHexa", 5, 50),
			new ToBinaryMethod("hexaToBinary", 5, 50),

			new IndexOfMethod("indexof", 5, 50),
			new ExistMethod("exist", 5, 50),

			new MinMethod("min", 5, 50),
			new MaxMethod("max", 5, 50),
			
			new MonthSubtractMethod("subMonth", 5, 50),
			new YearSubtractMethod("subYear", 5, 50),
			
			new GetSeqMethod("sequence", 5, 50),
			new GetPropertyMethod("property", 5, 50),
			
			new NowMethod("now", 5, 50),
			
			new ReplaceMethod("replace", 5, 50),
			new ReplaceStringMethod("replaceString", 5, 50),
			
			new IsNumberMethod("isnumber", 5, 50),
			new FormatMethod("format", 5, 50),
			new SleepMethod("sleep", 5, 50),
			new CloseMethod("close", 5, 50),
			
			new MD5Method("md5", 5, 50),
			new GetIpAddressMethod("getIp", 5, 50),
			new GetHostNameMethod("getHost", 5, 50),
			new ObjectDescMethod("description", 5, 50),
			new LoggingMethod("logging", 5, 50),
			new GCMethod("gc", 5, 50),
			new UUIDMethod("uuid", 5, 50),
			new URLEncodeMethod("urlEncode",5, 50),
			new URLDecodeMethod("urlDecode",5, 50),
			new DiseaseClassCodeMethod("isDiseaseClass",5, 50)
	};

	/**
	 * Protected so that subclasses can create tables that add their own functions.
	 */
	protected JavaKeyWordTable()
	{
	}

	public KeyWord[] getKeyWordTable()
	{
		// A null result means no extras, and the static array itself is returned without a copy.
		// Otherwise a new array holds the built-in entries first and the extras after them; with
		// two extras the copy is two slots longer and the extras fill its last two slots.
		MethodOPCode[] opCodes = getMethodOPCodes();
		if (opCodes != null)
		{
			KeyWord[] nTable = new KeyWord[KEYWORD_TABLE.length + opCodes.length];
			System.arraycopy(KEYWORD_TABLE, 0, nTable, 0, KEYWORD_TABLE.length);
			System.arraycopy(opCodes, 0, nTable, KEYWORD_TABLE.length, opCodes.length);
			return nTable;
		}
		else
		{
			return KEYWORD_TABLE;
		}
	}

	public String getInfo()
	{
		return "Java Expression Keyword Table.";
	}

	/**
	 * Hook for subclasses; null here means the base table adds no functions.
	 */
	protected MethodOPCode[] getMethodOPCodes()
	{
		return null;
	}

	public void postTune(List<Token> tokens, String expression) throws ParseException
	{
		// The list is changed in place below: tokens are merged and removed, so indexes shift and
		// each loop re-reads size() on every step.
		super.postTune(tokens, expression);
		// "\" 로 끝나는 토큰에 뒤따르는 인접 토큰들을 붙여 하나의 문자열로 합침.
		for (int i = 0; i < tokens.size(); i++)
		{
			Token token = (Token)tokens.get(i);

			// A following token is required, so a backslash on the last token is left as it is.
			if (i < tokens.size() - 1 && token.getValue().endsWith("\\"))
			{
				StringBuffer buffer = new StringBuffer();
				// The buffer starts with the text minus its backslash; for example "a\" followed
				// by "+" and "b", all counted as near, ends as the single word "a+b".
				buffer.append(token.getValue().substring(0, token.getValue().length() - 1));
				Token nt = (Token)tokens.get(i + 1);
				// The first following token is demoted to a plain word before the keyword check,
				// so an escaped operator such as "+" is kept as text.
				nt.setKeyword(KeyWordTable.NORMAL_WORD);

				for (int j = i + 1; j < (tokens.size()); j++)
				{
					nt = (Token)tokens.get(j);

					// Merging stops at the first keyword or at the first token that is not near
					// the escaped token.
					if (nt.isKeyWord() || !token.isNearToken(nt))
					{
						break;
					}

					// The token value is extended as pieces are absorbed, then replaced at the end
					// by the buffer, which lacks the backslash.
					token.setValue(token.getValue() + nt.getValue());
					buffer.append(nt.getValue());
					// j-- undoes the loop increment, so the token that slides into slot j is
					// examined next.
					tokens.remove(j--);
				}
				token.setValue(buffer.toString());
				// Records the one dropped backslash character on the merged token.
				token.incRemovedLength(1);
			}
		}
		//변수 다음에 "(" 가 오면 멤버 메소드 호출로 파싱.
		for (int i = 0; i < tokens.size(); i++)
		{
			Token token = (Token)tokens.get(i);

			if (i + 1 < tokens.size())
			{
				Token nextToken = (Token)tokens.get(i + 1);

				if (token.isWord() && token.isVariableWord() && nextToken.getValue().equals("("))
				{
					// A new MemberCallMethod is created for each call site, named with the token's
					// text.
					token.setKeyword(new MemberCallMethod(token.getValue()));
				}
			}
		}
		
		// 뒤에 "(" 가 없는 메소드 키워드는 일반 단어로 되돌림.
		for (int i = 0; i < tokens.size(); i++)
		{
			Token token = (Token)tokens.get(i);

			if (token.getKeyword() instanceof MethodOPCode)
			{
				// The last token has no successor, so a method name there is always demoted; "x +
				// size" reads size as a variable, while "size(x)" keeps the function.
				Token next = (i < tokens.size() - 1) ? tokens.get(i + 1) : null;
				if (next == null || !"(".equals(next.getValue()))
				{				
					token.setKeyword(KeyWordTable.NORMAL_WORD);
				}
			}
		}
		// 앞에 짝이 되는 '?' 가 없는 ':' 는 인접한 토큰과 붙여 하나의 단어로 만듦.
		int pending = 0;

		// pending counts the '?' tokens not yet paired with a ':', so each '?' pairs with at most
		// one later ':'. "a ? b : c" keeps its ':', while "ns:name" becomes one word.
		for (int i = 0; i < tokens.size(); i++)
		{
			Token token = (Token)tokens.get(i);

			if ("?".equals(token.getValue()))
			{
				pending++;
			}
			else if (":".equals(token.getValue()))
			{
				boolean exist = pending > 0;

				if (exist)
				{
					pending--;
					// A paired ':' is left untouched so the ternary opcode can use it.
					continue;
				}
				else
				{
					// 조사 후 ":" + "값"으로 '변수' 토큰 조사하여 붙임.
					Token tB = (i == 0) ? null : (Token)tokens.get(i - 1);
					Token tA = (i == tokens.size() - 1) ? null : (Token)tokens.get(i + 1);

					// A neighbour is joined only when it is a plain word near the colon; a keyword
					// or a distant token on either side is ignored.
					if (tB != null && (tB.isKeyWord() || !token.isNearToken(tB)))
					{
						tB = null;
					}

					if (tA != null && (tA.isKeyWord() || !token.isNearToken(tA)))
					{
						tA = null;
					}

					// The right side is merged first, so ':' becomes ":name" before the left word
					// takes it; "ns:name" ends as one token, "x:" as "x:", and a leading ":y" as
					// ":y". Clearing the keyword keeps the merged token from being read as the ":"
					// keyword.
					if (tA != null)
					{
						token.addValue(tA);
						token.setKeyword(null);
						tokens.remove(i + 1);
					}

					if (tB != null)
					{
						tB.addValue(token);
						// Removing the colon shifts the list left, and i-- makes the next step
						// look at the token that followed it; for [ns, :, name, +] the loop next
						// sees "+".
						tokens.remove(i);
						i--;
					}
				}
			}
		}
	}



	/**
	 * Debug helper that prints each token with its index to standard output.
	 */
	static final void printTokens(List<Token> tokens)
	{
		for (int i = 0; i < tokens.size(); i++)
		{
			Token token = (Token)tokens.get(i);
			System.out.println("[" + i + "]" + token);
		}
	}


	public boolean isPredefinedVariableName(String name){
		// Delegates to the static check in VariableResolver, so the answer does not depend on this
		// table's entries.
		return VariableResolver.isPredefinedVariableName(name);
	}
}
