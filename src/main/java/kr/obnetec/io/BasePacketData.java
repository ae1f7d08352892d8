/*
 * Packet base type that turns off the plain DataReWriter serialize and deserialize, which throw
 * every time, and requires subclasses to use versions that carry text caches. Subclasses write
 * into a ByteReWriter while recording strings in the cache maps, read back with a TextCache, and
 * supply a timestamp and a filter test.
 */
package kr.obnetec.io;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public abstract class BasePacketData extends PacketData {
	/**
	 * Serialized 하는 시점의 타임 스탬프를 구한다.
	 */
	public abstract long getTimestamp();

	/**
	 * Final, so subclasses cannot bring the cache-less form back.
	 */
	public final void serialize(DataReWriter buffer) throws UnsupportedEncodingException {
		throw new RuntimeException(Messages.getString("BasePacketData.notSupportedOperation")); //$NON-NLS-1$
	};

	public final void deserialize(DataReWriter buffer) throws UnsupportedEncodingException {
		throw new RuntimeException(Messages.getString("BasePacketData.notSupportedOperation")); //$NON-NLS-1$
	};
	
	public abstract void serialize(ByteReWriter buffer, Map textCache, Map newTextCache) throws UnsupportedEncodingException;
	
	public abstract void deserialize(DataReWriter buffer, TextCache textCache) throws UnsupportedEncodingException;
	
	/**
	 * 주어진 filter로 packet이 채택되는가를 확인
	 */
	public abstract boolean isSelected(Object filter);
}
