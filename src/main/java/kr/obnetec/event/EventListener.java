package kr.obnetec.event;

/**
 * Called on the thread that raised the event; anything thrown is discarded by EventManager.
 */
public interface EventListener {
	/**
	 * 이벤트를 전달받은 리스너는 이 메소드를 호출한다.
	 * @param level 메시지 Level
	 * @param id 메시지 ID
	 * @param title 메시지 Title
	 * @param body 메시지 Body
	 * @param type 메시지 Type
	 * @param parameter 메시지 parameter
	 */
	public void event(int level, String id, String title, String body, String type, String parameter);
}
