/*
 * Runs a daemon thread with its own Selector for one interest operation (read, write or connect),
 * letting other threads wait with a timeout until a non-blocking channel is ready for it.
 * isAccessible registers the channel with this selector, waits on the returned SelectionKey and
 * cancels the key when done. run selects in a loop and wakes the key's waiter when the key's ready
 * set equals the operation. Registration and cancellation call wakeup so that a blocked select
 * returns. When run ends, it closes its selector and, if it was one of BaseSocketChannel's three
 * shared selectors, puts a new thread in its place.
 */
package kr.obnetec.net;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;

import kr.obnetec.util.EnUtility;

class SelectorThread extends Thread {
    /**
     * Loop condition for run; nothing in this class sets it to false.
     */
    private boolean   action   = true;
    /**
     * Set only inside the synchronized register and unregister methods; run checks it under the
     * same monitor before selecting.
     */
    private boolean   modify   = false;
    private Selector  selector;
    /**
     * The single operation each channel is registered for and that readyOps is compared with.
     */
    private int       opCode;

    /**
     * The thread starts at once and run opens the selector, so a registration made before that
     * returns null. As a daemon, it does not keep the JVM alive.
     */
    SelectorThread(int opCode) {
        this.opCode = opCode;
        this.setName("BaseSocketChannelSelector(" + this.getOpCodeName() + ")");
        this.setDaemon(true);
        this.start();
    }

    String getOpCodeName() {
        if(this.opCode == java.nio.channels.SelectionKey.OP_READ) return "Read";
        else if(this.opCode == java.nio.channels.SelectionKey.OP_WRITE) return "Write";
        else if(this.opCode == java.nio.channels.SelectionKey.OP_CONNECT) return "Connect";
        else return "Unknown";
    }

    /**
     * Any existing selector is closed first. If opening fails, the error is logged and selector
     * stays null, so registration returns null until a later open succeeds.
     */
    synchronized void open() {
        this.close();
        try {
            this.selector = Selector.open();
        } catch (Throwable tx) {
            BaseChannel.printErrorLog(null, null, tx, false);
        }
    }

    synchronized void close() {
        if(this.selector == null) return;
        try {
            selector.close();
            this.selector = null;
        } catch (Throwable tx) {
            BaseChannel.printErrorLog(null, null, tx, false);
        }
    }

    /**
     * Reuses the channel's existing key if it has one. A closed channel gives null instead of an
     * exception.
     */
    synchronized SelectionKey registerChannel(SelectableChannel channel) throws IOException {
        try {
            if(this.selector == null) return null;
            SelectionKey key = null;
            modify = true;
            try {
                // wakeup makes a blocked select return, since register waits while a selection is
                // in progress.
                this.selector.wakeup();
                key = channel.keyFor(this.selector);
                if(key == null) key = channel.register(this.selector, this.opCode);
            } finally {
                modify = false;
                this.notifyAll();
            }
            return key;
        } catch (ClosedChannelException cx) {
            return null;
        }
    }

    synchronized void unRegisterChannel(SelectionKey key) throws IOException {
        if(key == null) return;
        modify = true;
        try {
            this.selector.wakeup();
            key.cancel();
            // selectNow removes the cancelled key from the selector, so the same channel can be
            // registered again on the next call.
            this.selector.selectNow();
        } finally {
            modify = false;
            this.notifyAll();
        }
    }

    /**
     * Returns true at once for blocking channels. Otherwise it waits up to timeout milliseconds (0
     * means until notified) and reports whether readyOps equals the operation. Callers on the same
     * channel are serialized by locking the channel.
     */
    boolean isAccessible(SelectableChannel channel, int timeout) throws IOException {
        if(channel == null) return false;
        if(channel.isBlocking()) return true;
        synchronized(channel) {
            SelectionKey       key = null;
            try {
                key = this.registerChannel(channel);
                if(key == null) return false;
                synchronized(key) {
                    // Already ready: the wait is skipped. The finally block still cancels the key.
                    if(this.opCode == key.readyOps()) return true;
                    try {
                        key.wait(timeout);
                    } catch (InterruptedException ix){}
                }
                return this.opCode == key.readyOps();
            } catch (ClosedChannelException cx) {
                return false;
            } finally {
                // The key is cancelled after every call, so each call registers the channel again.
                if(key != null) this.unRegisterChannel(key);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        // The selector is opened on this thread before the loop starts.
        this.open();
        try {
            while(this.action) {
                try {
                    synchronized(this) {
                        if(this.modify) {
                            try {
                                this.wait(10000);
                            } catch (InterruptedException ix) {
                            }
                            continue;
                        }
                    }
                    // The 10-second limit makes the loop come back periodically even without ready
                    // channels.
                    selector.select(10000);
                } catch (Throwable tx) {
                    if(selector != null) {
                        BaseChannel.printErrorLog(null, null, tx, false);
                    }
                    EnUtility.sleepForce(1000);
                    this.open();
                    continue;
                }
                Set           selectKeys = null;
                Iterator      selectItrs = null;
                SelectionKey  selectKey  = null;
                try {
                    selectKeys = selector.selectedKeys();
                    selectItrs = selectKeys.iterator();
                    while(selectItrs.hasNext()) {
                        selectKey = (SelectionKey)selectItrs.next();
                        // Removed from the selected set so that the key is reported only when it
                        // becomes ready again.
                        selectItrs.remove();
                        if(!selectKey.isValid()) {
                            selectKey.cancel();
                            continue;
                        }
                        if(this.opCode == selectKey.readyOps()) {
                            synchronized (selectKey) {
                                // Wakes one thread waiting on this key in isAccessible, which
                                // holds the same monitor while it waits.
                                selectKey.notify();
                            }
                        }
                    }
                } catch (Throwable tx) {
                    BaseChannel.printErrorLog(null, null, tx, false);
                }
            }
        } finally {
            try {
                this.close();
            } finally {
                BaseChannel.printErrorLog(null, "Selector thread stoped! OPCode: " + this.getOpCodeName(), null, false);
                // The static field is replaced only when it still points to this thread, so
                // BaseSocketChannel always has a running selector for each operation.
                if(BaseSocketChannel.READ_SELECTOR == this) {
                    BaseSocketChannel.READ_SELECTOR    = new SelectorThread(SelectionKey.OP_READ);
                } else if(BaseSocketChannel.WRITE_SELECTOR == this) {
                    BaseSocketChannel.WRITE_SELECTOR   = new SelectorThread(SelectionKey.OP_WRITE);
                } else if(BaseSocketChannel.CONNECT_SELECTOR == this) {
                    BaseSocketChannel.CONNECT_SELECTOR = new SelectorThread(SelectionKey.OP_CONNECT);
                }
            }
        }
    }

    public int getOpCode() {
        return opCode;
    }
}
