package kr.obnetec.management.remote;

import java.nio.ByteBuffer;

import kr.obnetec.net.BaseSocketChannel;

public interface OtherProtocolHandler {
	
	/**
	 * 데이터를 읽어들였으나 프로토콜이 맞지 않아 처리하지 못한 경우<br>
	 * HTTP Protocol등 다른 Protocol을 처리하기 위해서 사용.<br>
	 * @param predata 미리 읽혀진 데이터
	 * @param sc 연결 정보가 담긴 Channel
	 * @param readData Channel에서 읽어들였으나 아직 남아 있는 데이터가 담긴 Buffer
	 * @param selectorThread 현재 수행중인 SelectorThread
	 * @return 처리했으면 true, 아니면 false.
	 */
	boolean otherProtocolProcess(String predata, BaseSocketChannel sc ,ByteBuffer readData, SelectorThread selectorThread) throws Exception ;
}
