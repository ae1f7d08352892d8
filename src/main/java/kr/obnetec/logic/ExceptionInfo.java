package kr.obnetec.logic;

/**
 * 로직 실행시 발생하는 예외에 대하여 후처리에 대한 정보를 정의한다.
 * 예외 클래스와 오류 발생후 처리할 다음 로직 요소 ID에 대해서 설정한다.
 * 
 */
public class ExceptionInfo {
	/**
	 * Matching uses isAssignableFrom, so a class also matches its subclasses. For example,
	 * Exception.class matches any checked or runtime exception.
	 */
	private Class clazz;

	private String nextElementId;

	private String description;

	/**
	 * @param clazz
	 */
	public ExceptionInfo(Class clazz) {
		// Without a next element id, ActionLogicElement skips this entry when matching.
		this(clazz, null, null);
	}

	/**
	 * @param clazz
	 * @param description
	 */
	public ExceptionInfo(Class clazz, String description) {
		this(clazz, null, description);
	}

	/**
	 * @param clazz
	 * @param nextElementId
	 * @param description
	 */
	public ExceptionInfo(Class clazz, String nextElementId, String description) {
		super();
		this.clazz = clazz;
		this.nextElementId = nextElementId;
		this.description = description;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return the clazz
	 */
	public Class getClazz() {
		return clazz;
	}

	/**
	 * @return the nextElementId
	 */
	public String getNextElementId() {
		return nextElementId;
	}

	/**
	 * @param nextElementId
	 *            the nextElementId to set
	 */
	public void setNextElementId(String nextElementId) {
		this.nextElementId = nextElementId;
	}

	/**
	 * Throwable가 ExceptionInfo에 설정된된 예외일 경우만 true , 그렇지 않은경우 false
	 * 
	 * @param t
	 * @return
	 */
	public boolean isTarget(Throwable t) {
		// A null throwable or a null class gives false.
		if (t != null && clazz != null) {
			return clazz.isAssignableFrom(t.getClass());
		}
		return false;
	}
}
