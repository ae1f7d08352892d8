/*
 * Reads and writes frames made of one ASCII hex digit giving the count of length digits, then the
 * body length as decimal text, then the serialized body. packetRead takes the three parts under
 * the channel's read lock and hands the body to deserialize. packetWrite serializes first, then
 * sends the three parts under the write lock. Both report the full frame size, header bytes
 * included.
 */
package kr.obnetec.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import kr.obnetec.log.BaseLogger;
import kr.obnetec.log.ILogger;

/**
 * Have 'length of length' and 'length' and 'data' packet format.
 */
public class VLengthFormatter extends BaseFormatter {

    /**
     * The hex digit must be 1 to F. For example, header "41234" gives lengthOfLength 4 and
     * dataLength 1234, so 1234 body bytes follow and readLength is 1 + 4 + 1234 = 1239. Zero or
     * negative values throw IOException, and non-numeric text throws NumberFormatException from
     * parseInt.
     */
    @Override
    public NetData packetRead(IOChannel ioc, NetData netData) throws Exception {
        ILogger logger = BaseLogger.getContextLogger();

        // 1. 길이의 길이(1 byte, 16진 문자) -> 길이(10진 문자열) -> 데이터 순으로 읽는다.
        int lengthOfLength = 0;
        int dataLength = 0;
        byte[] stream = null;
        // Holding the read lock across all three reads keeps one frame's bytes together when
        // threads share the channel; deserialization runs after the lock is released.
        synchronized (ioc.getReadLock()) {
        byte[] lengthData = new byte[1];
        readData(ioc, lengthData);
        lengthOfLength = Integer.parseInt(new String(lengthData), 16);
        if(logger != null && logger.isDebug())
            logger.debug(Messages.getString("VLengthFormatter.lengthOfLength", lengthOfLength));
        if(lengthOfLength <= 0) {
            throw new IOException(Messages.getString("VLengthFormatter.invalidLengthOfLength", lengthOfLength));
        }

        byte[] lengthBuffer = new byte[lengthOfLength];
            readData(ioc, lengthBuffer);
            String lengthStr = new String(lengthBuffer);
            if(logger != null && logger.isDebug())
                logger.debug(Messages.getString("VLengthFormatter.lengthValue", lengthStr));
            dataLength = Integer.parseInt(lengthStr.trim());
            if(dataLength <= 0) {
                throw new IOException(Messages.getString("VLengthFormatter.invalidLengthOfData", dataLength));
            }
    
            stream = readStream(ioc, dataLength);
        }
        
        NetData ioData = deserialize(stream, netData);
        ioData.readLength = 1 + lengthOfLength + dataLength;

        return ioData;
    }

    /**
     * Reads in blocks of at most 4096 bytes so a large announced length is not allocated as one
     * array up front; for example, 10000 becomes 4096, 4096 and 1808.
     */
    private byte[] readStream(IOChannel ioc, int dataLength) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.min(dataLength, 4096));
        int remain = dataLength;
        while(remain > 0) {
            byte[] block = new byte[Math.min(remain, 4096)];
            readData(ioc, block);
            baos.write(block, 0, block.length);
            remain -= block.length;
        }
        return baos.toByteArray();
    }

    @Override
    public int packetWrite(IOChannel ioc, Object data) throws Exception {
        // a. 데이터 길이를 구하고 길이데이터로 바꾼다.
        if(data == null) return 0;
        
        byte[] stream = serialize(data);
        int dataLength = stream.length;
    
        // The length goes out as decimal text: a 1234-byte body gives "1234", so lengthOfLength is
        // 4 and the first byte sent is "4".
        byte[] lengthData = (dataLength + "").getBytes();

        int lengthOfLength = lengthData.length;
        String lengthOfLengthStr = Integer.toHexString(lengthOfLength).toUpperCase();
        byte[] lengthOfLengthData = lengthOfLengthStr.getBytes();
        // Only a single hex character fits the one-byte field that packetRead expects.
        if(lengthOfLengthData.length != 1) {
        	throw new IOException(Messages.getString("VLengthFormatter.invalidLengthOfLengthData", lengthOfLengthStr));
        }

        ILogger logger = BaseLogger.getContextLogger();
    
        if(logger != null && logger.isDebug())
            logger.debug(Messages.getString("VLengthFormatter.lengthOfLength2", lengthOfLength, dataLength));
    
        // The write lock keeps the three writes of one frame contiguous on a shared channel.
        synchronized (ioc.getWriteLock()) {
	    	// b. 길이의 길이, 길이, 데이터 순으로 전송한다.
	    	ioc.write(lengthOfLengthData);
	        ioc.write(lengthData);
	    	ioc.write(stream);
        }
		
		return 1 + lengthOfLength + dataLength;
    }
}
