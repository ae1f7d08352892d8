package kr.obnetec.net;

/**
 * 등록된 채널의 상태가 변경되었을 때 통보를 받는 interface.
 * 
 */
public interface ChannelCallback {
	/** 채널의 lock 이 해제되었음을 통보한다. */
	public void unlock(BaseChannel channel);
	/** 채널이 close 되었음을 통보한다. */
	public void closed(BaseChannel channel);
}
