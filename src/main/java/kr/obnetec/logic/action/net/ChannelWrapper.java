/*
 * Holds one socket channel as a Closeable for the logic context. close shuts the channel and
 * clears the field. After that, isClosed returns true, getObjectInfo returns null and toString
 * returns an empty string.
 */
package kr.obnetec.logic.action.net;

import kr.obnetec.logic.Closeable;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.net.BaseSocketChannel;

/**
 * Socket Channel container
 * 
 */
public class ChannelWrapper implements Closeable {

	/**
	 * IoAction reads this field directly to get the channel for sending and receiving.
	 */
	BaseSocketChannel channel;

	ChannelWrapper(BaseSocketChannel channel) {
		this.channel = channel;
	}

	@Override
	public String getObjectInfo() {
		if (this.channel == null) {
			return null;
		}
		return this.channel.toString();
	}

	@Override
	public boolean isClosed() {
		if (this.channel == null) {
			return true;
		}
		return false;
	}

	@Override
	public void close(ExecuteMonitor monitor) throws Exception {
		if (this.channel != null) {
			this.channel.closeChannel();
			this.channel = null;
		}
	}

	@Override
	public String toString() {
		return this.channel != null ? this.channel.toString() : ""; //$NON-NLS-1$
	}

}
