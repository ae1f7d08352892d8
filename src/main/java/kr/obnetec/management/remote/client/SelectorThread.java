/*
 * Runs one shared daemon thread around a Selector so that other threads can block until a socket
 * channel is ready. The wait method registers the channel with a monitor object as its attachment
 * and then waits on that monitor. When select reports the key, run cancels it and calls notifyAll
 * on the monitor, which ends the caller's loop. Registration sets addModeFlag and wakes the
 * selector, so run pauses on this object until registerChannel finishes and notifies it. When the
 * thread exits, instance is reset, so the next getInstance call starts a new thread.
 */
package kr.obnetec.management.remote.client;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import kr.obnetec.common.CriticalRuntimeException;
import kr.obnetec.management.WorkThreadPool;
import kr.obnetec.management.mbean.MBeanLogger;
import kr.obnetec.util.EnUtility;

class SelectorThread extends Thread {
	/**
	 * 60,000 ms, used both as the select timeout and as the longest pause while a registration is
	 * in progress.
	 */
	private static final int SELECT_INTERVAL=1000*60;
	private static SelectorThread instance;
	
	private Selector selector;
	/**
	 * True while registerChannel is registering; run waits or skips key handling while it is set.
	 */
	private boolean addModeFlag;
	
	/**
	 * Checked for null before each use; when it is null, failures are not logged.
	 */
	MBeanLogger logger;
	
	private SelectorThread() throws IOException {
		super(WorkThreadPool.THREAD_GROUP,"MBeanSelector");
		setDaemon(true);
		selector=Selector.open();
	}
	
	/**
	 * Creates and starts the thread on first use; a Selector that cannot open is rethrown
	 * unchecked as CriticalRuntimeException.
	 */
	static synchronized SelectorThread getInstance() {
		if (instance==null) {
			try {
				instance=new SelectorThread();
				instance.start();
			} catch (IOException e) {
				throw new CriticalRuntimeException(e);
			}
		}
		return instance;
	}
	
	private void reopenSelector() throws IOException {
		if (selector!=null) {
			try {
				selector.close();
			} catch(Throwable e) {
				if (logger!=null) logger.printLog(Messages.getString("SelectorThread.selectorCloseFail", EnUtility.getObjectID(selector)), e);
			}
		}
		selector=Selector.open();
	}
	
	/**
	 * Waking the selector first releases a blocked select, so register does not block on it. An
	 * old key for this channel is cancelled and flushed by selectNow, because registering again
	 * while a cancelled key is still held throws CancelledKeyException. On IOException the
	 * selector is replaced and the error is rethrown.
	 */
	synchronized SelectionKey registerChannel(SocketChannel channel, int op, Object att) throws IOException {
		if (selector==null || selector.isOpen()==false) {
			reopenSelector();
		}
		try {
			addModeFlag=true;
			SelectionKey selectionKey=null;
			try {
				selector.wakeup();
				SelectionKey key=channel.keyFor(selector);
				if (key!=null) {
					key.cancel();
					selector.selectNow();
				}
				selectionKey=channel.register(selector, op, att);
			} finally {
				addModeFlag=false;
			}
			notify();
			return selectionKey;
		} catch (IOException e) {
			reopenSelector();
			throw e;
		}
	}
	
	/**
	 * Cancelling and then calling selectNow flushes the key from the selector at once. Returns
	 * true only when a key was cancelled, and replaces a closed selector.
	 */
	synchronized boolean deregisterChannel(SelectionKey key) throws IOException {
		if (selector!=null && selector.isOpen()) {
			if (key!=null) {
				key.cancel();
				selector.wakeup();
				selector.selectNow();
				return true;
			} else {
				return false;
			}
		} else {
			reopenSelector();
			return false;
		}
	}

	synchronized boolean deregisterChannel(SocketChannel channel) throws IOException {
		if (channel==null) return false;
		if (selector!=null && selector.isOpen()) {
			SelectionKey key=channel.keyFor(selector);
			if (key!=null) {
				key.cancel();
				selector.wakeup();
				selector.selectNow();
				return true;
			} else {
				return false;
			}
		} else {
			reopenSelector();
			return false;
		}
	}
	
	@Override
	public void run() {
        try {
            if (selector==null) return;
            while (true) {
                int selectedCount=0;
                synchronized(this) {
                    if (addModeFlag) {
                        try {
                            wait(SELECT_INTERVAL);
                        } catch (InterruptedException e) {
                            continue;
                        }
                    }
                }

                try {
                    selectedCount=selector.select(SELECT_INTERVAL);
                    if (selectedCount==0 && addModeFlag==false) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException ignored) {
                        }
                    }
                    if (isInterrupted()) continue;
                } catch(Throwable e) {
                    if (logger!=null) logger.printLog(Messages.getString("SelectorThread.selectFail"), e);
                    instance=null;
                    return;
                }
                if (addModeFlag) {
                    continue;
                }

                // Each ready key fires once: it is removed, cancelled and its attachment
                // collected, so each registration wakes its waiter at most once.
                try {
                    ArrayList list=new ArrayList(selectedCount);
                    try {
                        synchronized(this) {
                            Set readyKeys=this.selector.selectedKeys();
                            for(Iterator i=readyKeys.iterator(); i.hasNext(); ) {
                                final SelectionKey key=(SelectionKey)i.next();
                                i.remove();
                                key.cancel();
                                list.add(key.attachment());
                            }
                        }
                        selector.selectNow();
                    } finally {
                        // Monitors are notified in finally even if processing failed;
                        // synchronizing on a null attachment throws, so the monitor must be
                        // non-null.
                        for (int i=0; i<list.size(); i++) {
                            Object monitor=list.get(i);
                            synchronized(monitor) {
                                monitor.notifyAll();
                            }
                        }
                    }
                } catch(Throwable e) {
                    if (logger!=null) logger.printLog(Messages.getString("SelectorThread.selectProcFail"), e);
                    return;
                }
            }
		} finally {
			if (selector!=null) {
				try {
					selector.close();
				} catch(Throwable e) {
					if (logger!=null) logger.printLog(Messages.getString("SelectorThread.selectorCloseFail", EnUtility.getObjectID(selector)), e);
				}
			}
			if (logger!=null) logger.printLog(Messages.getString("SelectorThread.selectThreadStoped"), null);
			synchronized(SelectorThread.class) {
				instance=null;
			}
		}
	}
	
	/**
	 * The returned selector may later be replaced by reopenSelector.
	 */
	public Selector getSelector() {
		return selector;
	}
	
	/**
	 * Returns at once when sc is null. The 100 ms timed waits recheck key.isValid, so the loop
	 * also ends when the key is cancelled elsewhere or the selector closes. deregisterChannel in
	 * finally removes the key on every exit.
	 */
	void wait(SocketChannel sc, int op, Object monitor) throws Exception {
        if (sc!=null) {
            SelectionKey key=registerChannel(sc, op, monitor);
            try {
                while (key.isValid()) {
                    synchronized(monitor) {
                        monitor.wait(100);
                    }
                }
            } finally {
                deregisterChannel(key);
            }
        }
    }
}
