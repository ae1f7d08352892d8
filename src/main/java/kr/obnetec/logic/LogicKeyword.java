/*
 * Constants naming the element paths and attribute names of the logic XML document, available to
 * LogicHandler through its implementation of this interface.
 */
package kr.obnetec.logic;

/**
 * LOGIC 문서구조에서 사용되는 키워드
 */
public interface LogicKeyword {

	/*********************************************************
	 * 로직 문서상의 이름들
	 *********************************************************/

	public static final String LOGIC = "/logic";
	/**
	 * Element names are absolute paths from the root "/logic", so nested elements such as
	 * inputInfo under start, or property under action and include, carry their parents' names.
	 */
	public static final String START = "/logic/start";
	public static final String INPUT_INFO = "/logic/start/inputInfo";
	public static final String END = "/logic/end";
	public static final String CONDITION = "/logic/condition";
	public static final String ITERATOR = "/logic/iterator";
	public static final String CODE = "/logic/code";
	public static final String LOG = "/logic/log";
	public static final String ACTION = "/logic/action";
	/**
	 * Child elements of action: its properties and its exception information.
	 */
	public static final String ACTION_PROPERTY = "/logic/action/property";
	public static final String ACTION_EXCEPTION_INFO = "/logic/action/exceptionInfo";
	public static final String ERROR = "/logic/error";
	public static final String ERROR_CODE = "/logic/error/code";
	/**
	 * Nested two levels below error: a message element inside each error code element.
	 */
	public static final String ERROR_CODE_MESSAGE = "/logic/error/code/message";
	public static final String INCLUDE = "/logic/include";
	public static final String INCLUDE_PROPERTY = "/logic/include/property";
	public static final String EXCEPTION = "/logic/exception";
	public static final String SWITCH = "/logic/switch";
	public static final String SWITCH_CASE = "/logic/switch/case";
	public static final String UIDATA = "/logic/uiData";

	// attribute
	public static final String ID = "id";
	public static final String DESC = "desc";
	public static final String NEXT_ID = "nextId";
	public static final String NAME = "name";
	public static final String VALUE = "value";
	public static final String GOTO_ID = "gotoId";
	public static final String EXIST_ID = "existId";
	/**
	 * Attribute whose value names a variable that holds the id of the next element, as opposed to
	 * nextId, which names the element directly.
	 */
	public static final String NEXT_ID_VAR = "nextIdVar";
	public static final String LANG = "lang";
	public static final String CONTENT = "content";
	public static final String TYPE = "type";
	public static final String FINALLY = "finally";
	public static final String HANDLER = "handler";

	/**
	 * Attribute names for the condition and iterator expressions and the break expression.
	 */
	public static final String CONDITION_VALUE = "condition";
	public static final String ITERATOR_VALUE = "iterator";
	public static final String BREAK_EXP_VALUE = "break";
	public static final String PATH = "path";
	public static final String CODE_VAR = "codeVariable";
	public static final String CODE_VALUE = "code";
	public static final String CASE_CODE = "caseCode";

	public static final String RESULT_ID = "resultId";

	public static final String CLASS_NAME = "className";

	/**
	 * The literal text "true".
	 */
	public static final String TRUE = "true";
}
