package kr.obnetec.schedule;

import java.io.UnsupportedEncodingException;

import kr.obnetec.io.DataReWriter;
import kr.obnetec.io.PacketData;

/**
 * 스케쥴 결과 패킷 구현 클래스
 *
 */
public class ResultPacketData extends PacketData {


	/*
	 * (비Javadoc)
	 * @see kr.obnetec.io.PacketData#serialize(kr.obnetec.io.DataReWriter)
	 */
	public void serialize(DataReWriter buffer) throws UnsupportedEncodingException { }
	
	/*
	 * (비Javadoc)
	 * @see kr.obnetec.io.PacketData#deserialize(kr.obnetec.io.DataReWriter)
	 */
	public void deserialize(DataReWriter buffer) throws UnsupportedEncodingException { }
}
