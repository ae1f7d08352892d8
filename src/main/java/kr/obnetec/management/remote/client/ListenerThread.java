/*
 * Reads framed messages from the proxy's socket channel on a daemon thread and routes them:
 * responses go to threads blocked in getReturnValue, notifications go to registered listeners, and
 * incoming requests go to the proxy's work pool. A caller first gets an id from makeCallId, which
 * puts a placeholder in returnValueMap, then sends its request and blocks in getReturnValue until
 * the reader stores the matching response. returnValueMap is also the monitor for all waiting and
 * waking. waitingThreadList records which callers are still waiting, so cancel and shutdown can
 * release them. When the loop ends, it clears both collections and wakes every thread waiting on
 * the map.
 */
package kr.obnetec.management.remote.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.management.Notification;
import javax.management.ObjectName;

import kr.obnetec.common.EnCanceledException;
import kr.obnetec.common.Null;
import kr.obnetec.management.NotificationElement;
import kr.obnetec.management.Work;
import kr.obnetec.management.WorkThread;
import kr.obnetec.management.WorkThreadPool;
import kr.obnetec.management.mbean.ServerNotFoundException;
import kr.obnetec.management.remote.IOUtil;
import kr.obnetec.net.BaseSocketChannel;
import kr.obnetec.util.EnUtility;

public class ListenerThread extends Thread {
	
	/**
	 * Value is 3,600,000 ms, which is one hour; nothing in this class reads it.
	 */
	public static final long CONNECTION_MAX_AGE=1000*60*60;
	
	private boolean stop;
	/**
	 * Maps a call id to its response; a key with a null value means the call is registered but not
	 * yet answered.
	 */
	private final HashMap returnValueMap=new HashMap();
	/**
	 * Threads currently blocked in getReturnValue; removing a thread from this list is how cancel
	 * and shutdown signal it.
	 */
	private final LinkedList waitingThreadList=new LinkedList();
	/**
	 * Set when the read loop fails, so waiters return this failure instead of blocking.
	 */
	private Throwable exception=null;
	private MBeanServerConnectionProxy proxy;
	/**
	 * Registered listener entries, guarded by synchronizing on the list itself.
	 */
	final LinkedList notiElementList=new LinkedList();
	private volatile long calSeq=0;
	private volatile long lastReadTime=0L;
	
	/**
	 * The channel argument only names the thread; the loop reads proxy.socketChannel. The thread
	 * is a daemon, so it does not keep the JVM alive on its own.
	 */
	ListenerThread(MBeanServerConnectionProxy proxy, BaseSocketChannel sc) {
		super(WorkThreadPool.THREAD_GROUP, "MBeanResponseReader["+sc.socket()+"]");
		setDaemon(true);
		this.proxy=proxy;
	}
	
	/**
	 * Sets the stop flag, wakes waiters so they see it, and interrupts the reader thread.
	 */
	synchronized void stopThread() {
		stop=true;
		synchronized (returnValueMap) {
			returnValueMap.notifyAll();
        }
		interrupt();
	}
	
	public void run() {
		ByteBuffer lengthBuffer=ByteBuffer.allocate(4);
		BaseSocketChannel socketChannel=proxy.socketChannel;
		while (stop==false && socketChannel!=null) {
			try {
				lengthBuffer.clear();
				try {
					// Each message starts with a 4-byte big-endian length, and that many payload
					// bytes follow. A read timeout restarts the loop, so the stop flag is checked
					// again.
					socketChannel.read(lengthBuffer);
				} catch (SocketTimeoutException ignored) {
					continue;
				}
				// Recorded as soon as a length header arrives; getLastReadTime returns it.
				lastReadTime=System.currentTimeMillis();
				lengthBuffer.flip();
				int length=lengthBuffer.getInt();
				ByteBuffer buffer2=ByteBuffer.allocate(length);
				socketChannel.read(buffer2);
				buffer2.flip();
				byte[] data=buffer2.array();
				final IOUtil.ReadResult readResult=IOUtil.read(data, proxy.getAdditionalClassLoader());
				final String jobCode=readResult.getJobCode();
				final String callId=readResult.getCallId();
				if (readResult.isResponse()) {
					if ("Notification".equals(jobCode)) {
						try {
							Notification notification=(Notification)readResult.getObject();
							// The value from the second getObject call is passed to the listener
							// as its handback.
							final Object hanback=readResult.getObject();
							ObjectName objName=(ObjectName)notification.getSource();
							// A null listenerId matches any call id. The loop stops after the
							// first successful dispatch. When the job buffer is full, it logs and
							// tries the later matching elements.
							synchronized (notiElementList) {
								Iterator iter=notiElementList.iterator();
								int maxJobCount=proxy.getMaxJobCount();
								while (iter.hasNext()) {
									NotificationElement element=(NotificationElement)iter.next();
									if (element.objectName!=null && element.objectName.equals(objName)) {
										if (element.listenerId!=null && element.listenerId.equals(readResult.getCallId())==false) {
											continue;
										}
										if (element.filter!=null && element.filter.isNotificationEnabled(notification)==false) {
											continue;
										}
										int currentJobCount=proxy.getJobBufferCount();
										if (currentJobCount<maxJobCount) {
											final NotificationElement elementFinal=element;
											Work action=new Work() {
												public void run() {
													elementFinal.listener.handleNotification(notification, hanback);
												}
											};
											proxy.executeJob(action, true);
											break;
										} else {
											if (proxy.isLogOn()) {
												proxy.printLog(Messages.getString("ListenerThread.jobBufferFull", proxy.getRemoteSocketAddress(), currentJobCount, notification.getType(), notification.getMessage()), null);
											}
										}
									}
								}
							}
						} catch (Exception e) {
							proxy.printLog(Messages.getString("ListenerThread.notificationProcessError", proxy.getRemoteSocketAddress()), e);
						}
					} else {
						Object returnValue=null;
						// If deserializing fails, the Throwable itself becomes the response value
						// handed to the waiter.
						try {
							returnValue=readResult.getObject();
						} catch(Throwable e) {
							returnValue=e;
						}
						synchronized (returnValueMap) {
							// The response is stored only while makeCallId's placeholder is
							// present; a response that arrives late or for an unknown id is
							// dropped.
							if (returnValueMap.containsKey(callId)) {
								returnValueMap.put(callId, returnValue);
								returnValueMap.notifyAll();
							}
						}
					}
				} else if (readResult.isRequest()) {
					// A Cancel request interrupts every work thread whose job has the same call
					// id, and no response is written.
					if ("Cancel".equals(jobCode)) {
						WorkThread[] threads=proxy.getAllWorkThread();
						for (int i=0; i<threads.length; i++) {
							Work w=threads[i].getJob();
							if (w!=null && w.getId()!=null && w.getId().equals(callId)) {
								w.interrupt();
							}
						}
						continue;
					}
					// The job is tagged with callId so that a later Cancel request can find it.
					Work action=new Work(callId) {
						public void run() {
							try {
								Object result=null;
								try {
									if ("MBeanCall".equals(jobCode)) {
										String methodName=readResult.getString();
										String[] signature=(String[])readResult.getObject();
										Object[] paramValue=(Object[])readResult.getObject();
										result=proxy.mbeanCall(methodName, signature, paramValue);
										// Serializing into a throwaway buffer makes a
										// non-serializable result throw here, so that exception is
										// sent back as the result.
										ByteArrayOutputStream baos=new ByteArrayOutputStream();
										ObjectOutputStream oos=new ObjectOutputStream(baos);
										oos.writeObject(result);
										oos.flush();
										oos.close();
									} else {
										result=new IOException(Messages.getString("ListenerThread.invalidJobCode", jobCode));
									}
								} catch(Throwable e) {
									result=e;
								}
								// This check runs after the call, so a frame with no job code or
								// call id raises an IOException, and the handler below then closes
								// the proxy.
								if (jobCode==null || callId==null) {
									throw new IOException(Messages.getString("ListenerThread.invalidProtocol", proxy.getRemoteSocketAddress(), jobCode, callId));
								}
								IOUtil.writeResponse(socketChannel, jobCode, callId, new Object[]{result});
							} catch (ClosedChannelException ignored) {
							} catch (ServerNotFoundException e) {
								proxy.printLog(Messages.getString("JMX-000039", e.getMessage(), proxy.getRemoteSocketAddress()), null);
								try {
									proxy.close();
								} catch(Throwable ignored) {}
							} catch (Throwable e) {
								proxy.printLog(Messages.getString("JMX-000037", proxy.getRemoteSocketAddress()), e);
								if (e instanceof IOException) {
									try {
										proxy.close();
									} catch(Throwable ignored) {}
								}
							}
						}
					};
					// If the pool refuses the job, the remote caller gets an error response at
					// once instead of a result.
					if (proxy.executeJob(action, true)==false) {
						proxy.printLog(Messages.getString("ListenerThread.serverIsBusy", proxy.getRemoteSocketAddress(), jobCode, callId, proxy.getMaxWorkThreadCount()), null);
						IOUtil.writeResponse(socketChannel, jobCode, callId, new Object[]{new Exception(Messages.getString("ListenerThread.serverIsBusyError", proxy.getClientName(), proxy.getMaxWorkThreadCount()))});
					}
				}
			} catch(Throwable e) {
				// An InterruptedException restarts the loop, and the stop flag then decides
				// whether to exit.
				if (e instanceof InterruptedException) {
					continue;
				}
				if (socketChannel!=null) {
					if (e instanceof ClosedChannelException==false) {
						proxy.printLog(Messages.getString("JMX-000035", proxy.getRemoteSocketAddress()), e);
					} else {
						String msg=proxy.getRemoteSocketAddress();
						if (EnUtility.isBlank(msg)==false) {
							proxy.printLog(Messages.getString("ListenerThread.connClosed", msg), null);
						}
					}
					// Any other failure closes the proxy, ends the loop and is kept in exception
					// for the waiters.
					try {
						proxy.close(proxy.isCloseEventOn(), "Closed");
					} catch(Throwable e1) {
						
					}
				}
				stop=true;
				exception=e;
				break;
			}
		}
		// Releases every waiter; once stop is set, a waiter left with no value throws
		// ClosedChannelException.
		synchronized (waitingThreadList) {
			waitingThreadList.clear();
		}
		synchronized (returnValueMap) {
			returnValueMap.clear();
			returnValueMap.notifyAll();
        }
	}
	
	/**
	 * Ids are hexadecimal sequence numbers, so the tenth call gets "a". The null placeholder is
	 * what lets the reader accept the matching response.
	 */
	public String makeCallId() {
		String callId=null;
		synchronized (returnValueMap) {
			callId=Long.toHexString(++calSeq);
			returnValueMap.put(callId, null);
		}
		return callId;
	}
	
	/**
	 * Removing the thread and waking all waiters makes that caller return EnCanceledException
	 * while the reader is running. The result tells whether the thread was still waiting.
	 */
	boolean cancel(Thread thread) {
		boolean removed=false;
		synchronized (waitingThreadList) {
			removed=waitingThreadList.remove(thread);
		}
		synchronized (returnValueMap) {
			returnValueMap.notifyAll();
        }
		return removed;
	}
	
	/**
	 * Returns one of the following: the stored response; the reader's failure; EnCanceledException
	 * after cancel; Null when the id is not registered; or null once timeout ms pass. A timeout of
	 * 0 or less waits with no limit. A null result after stop is thrown as ClosedChannelException.
	 */
	public Object getReturnValue(String callId, int timeout) throws InterruptedException, ClosedChannelException {
		Thread thread=Thread.currentThread();
		Object returnValue=null;
		long remaindTime=0;
		synchronized (waitingThreadList) {
			waitingThreadList.add(thread);
			remaindTime=timeout;
		}
		try {
			while (stop==false) {
				if (exception!=null) {
					returnValue=exception;
					break;
				}
				synchronized (waitingThreadList) {
					if (waitingThreadList.contains(thread)==false) {
						if (stop==false) {
							returnValue=new EnCanceledException();
						}
						break;
					}
				}
				synchronized (returnValueMap) {
					if (returnValueMap.containsKey(callId)==false) {
						returnValue=new Null();
						break;
					}
					returnValue=returnValueMap.get(callId);
					if (returnValue==null) {
						if (timeout>0) {
							long time=System.currentTimeMillis();
							// The remaining time shrinks by each wait's elapsed time. With a
							// timeout of 5000, a wake after 3000 ms caused by another call's
							// notify leaves 2000 ms.
							returnValueMap.wait(remaindTime);
							time=System.currentTimeMillis()-time;
							remaindTime-=time;
							if (remaindTime<=0) {
								break;
							}
						} else {
							returnValueMap.wait();
						}
					} else {
						break;
					}
				}
			}
		} finally {
			// The finally block removes the map entry and the list slot on every exit, including
			// an interrupt.
			synchronized (returnValueMap) {
				returnValueMap.remove(callId);
			}
			synchronized (waitingThreadList) {
				waitingThreadList.remove(thread);
			}
		}
		if (returnValue==null && stop==true) {
			throw new ClosedChannelException();
		}
		return returnValue;
	}
	
	void addNotificationElement(NotificationElement notiElement) {
		synchronized (notiElementList) {
			notiElementList.add(notiElement);
		}
	}
	
	/**
	 * Removes only entries that match both the name and the listener id, so entries with a null
	 * listenerId are never removed here. Matches are collected first so the list is not changed
	 * while it is being iterated.
	 */
	void removeNotificationElement(ObjectName name, String listenerId) {
		synchronized (notiElementList) {
			LinkedList temp=new LinkedList();
			Iterator iter=notiElementList.iterator();
			while (iter.hasNext()) {
				NotificationElement element=(NotificationElement)iter.next();
				if (element.objectName!=null && element.objectName.equals(name)) {
					if (element.listenerId!=null && element.listenerId.equals(listenerId)) {
						temp.add(element);
					}
				}
			}
			iter=temp.iterator();
			while (iter.hasNext()) {
				NotificationElement element=(NotificationElement)iter.next();
				notiElementList.remove(element);
			}
		}
	}
	
	/**
	 * @return Returns the lastReadTime.
	 */
	public long getLastReadTime() {
		return lastReadTime;
	}
}
