/*
 * Keeps a bound server socket channel and exposes its state as map entries for logic scripts: the
 * current client, how many clients were accepted and how many are connected. The map is built over
 * the channel, and all counts are kept in the map itself. setClient registers a client channel
 * with the server and hooks a close callback that refreshes the connected count. close shuts the
 * channel and empties the map, after which isClosed reports true.
 */
package kr.obnetec.logic.action.net;

import kr.obnetec.common.TitledMap;
import kr.obnetec.logic.Closeable;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.net.BaseChannel;
import kr.obnetec.net.BaseServerSocketChannel;
import kr.obnetec.net.ChannelCallback;
import kr.obnetec.net.ChannelCallbackAdapter;

public class ServerChannelWrapper extends TitledMap implements Closeable {

    public static final String CLIENT_VAR_NAME = "client"; //$NON-NLS-1$

    public static final String ACCEPT_COUNT_VAR_NAME = "acceptCount"; //$NON-NLS-1$

    public static final String CLIENT_COUNT_VAR_NAME = "clientCount"; //$NON-NLS-1$

    BaseServerSocketChannel channel;

    /**
     * Fires when a registered client channel closes and rereads the server's live client count
     * into the clientCount entry.
     */
    private ChannelCallback callback = new ChannelCallbackAdapter() {
        @Override
        public void closed( BaseChannel client ) {
            ServerChannelWrapper.this.put( CLIENT_COUNT_VAR_NAME, ServerChannelWrapper.this.channel.getClientCount() );
        }
    };

    ServerChannelWrapper( BaseServerSocketChannel channel ) {
        super( channel );
        this.channel = channel;
    }

    @Override
    public String getObjectInfo() {
        if( channel == null ) {
            return null;
        }
        else {
            return channel.toString();
        }
    }

    @Override
    public boolean isClosed() {
        if( channel == null ) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public void close( ExecuteMonitor monitor ) throws Exception {
        if( channel != null ) {
            channel.closeChannel();
            channel = null;
        }
        this.clear();
    }

    @Override
    public String toString() {
        return channel != null ? channel.toString() : ""; //$NON-NLS-1$
    }

    /**
     * Returns null without storing if the server refuses the client channel. A client whose
     * channel is null is stored but not registered or counted. added must have at least one slot;
     * added[0] is set to true only on registration. Returns the previously stored client.
     */
    public ChannelWrapper setClient( ChannelWrapper client, boolean[] added ) throws Exception {

        if( client == null ) {
            return null;
        }
        if( client.channel != null ) {
            if( !channel.addClient( client.channel, true ) ) {
                return null;
            }
            put( CLIENT_COUNT_VAR_NAME, channel.getClientCount() );
            // Removing before adding keeps a client set twice from holding the callback twice.
            client.channel.removeCloseCallback( callback );
            client.channel.addCloseCallback( callback );
            added[0] = true;
        }

        return (ChannelWrapper) this.put( CLIENT_VAR_NAME, client );
    }

    public ChannelWrapper getClient() {
        return (ChannelWrapper) this.get( CLIENT_VAR_NAME );
    }

    public ChannelWrapper removeClient() {
        return (ChannelWrapper) this.remove( CLIENT_VAR_NAME );
    }

    /**
     * The first call stores and returns 1, the next 2, and so on.
     */
    public int incAcceptCount() {
        Integer count = (Integer) this.get( ACCEPT_COUNT_VAR_NAME );
        if( count == null ) {
            count = 1;
        }
        else {
            count = count + 1;
        }
        this.put( ACCEPT_COUNT_VAR_NAME, count );
        return count;
    }

    /**
     * An absent entry reads as 0, both here and in getClientCount.
     */
    public int getAcceptCount() {
        Integer count = (Integer) this.get( ACCEPT_COUNT_VAR_NAME );
        return count == null ? 0 : count;
    }

    public int getClientCount() {
        Integer count = (Integer) this.get( CLIENT_COUNT_VAR_NAME );
        return count == null ? 0 : count;
    }

}
