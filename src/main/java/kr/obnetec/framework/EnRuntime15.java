/*
 * Reports facts about the running JVM through the standard java.lang.management beans: CPU count
 * and time, heap and non-heap usage, host name, process id, JVM input arguments and thread state.
 * A static initializer fetches the platform beans once and parses the process id and host out of
 * the runtime name, so every instance shares those statics. Thread reporting starts from one
 * ThreadInfo snapshot per thread. getCallStack and getThreadDump render it as text. getThreadInfo
 * instead converts it through createEnThreadInfo and decorateThreadInfo, links lock owners to
 * their waiters, and bundles the result with process-wide figures.
 */
package kr.obnetec.framework;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

import kr.obnetec.framework.dao.EnHeapHistogram;
import kr.obnetec.framework.dao.EnPerThreadAllocation;
import kr.obnetec.framework.dao.EnThreadCpuTime;
import kr.obnetec.framework.dao.EnThreadInfo;
import kr.obnetec.framework.dao.EnThreadInfoCollection;
import kr.obnetec.util.EnUtility;
import kr.obnetec.util.ResourceUtility;

public class EnRuntime15 implements EnRuntime {
    /**
     * The bean fields below are filled once in the static initializer and shared by all instances;
     * nothing in this class reassigns them afterwards.
     */
    protected static MBeanServer mBeanServer;

    protected static ThreadMXBean threadMXBean;

    protected static OperatingSystemMXBean operatingSystemMXBean;

    protected static MemoryMXBean memoryMXBean;

    protected static RuntimeMXBean runtimeMXBean;

    /**
     * Host part of the runtime name, replaced by EnUtility.getHostName when that part is
     * "localhost"; null when the name has no '@'.
     */
    protected static String hostName;

    /**
     * Process id text before the '@'; null when the runtime name has no '@'.
     */
    protected static String pid;

    /**
     * Numeric form of pid; stays 0 when pid is null or not a valid integer, and getProcessId and
     * getNativeMemoryUsage then use that 0.
     */
    protected static int pidNumber;

    static {
        mBeanServer = ManagementFactory.getPlatformMBeanServer();

        threadMXBean = ManagementFactory.getThreadMXBean();

        operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();

        memoryMXBean = ManagementFactory.getMemoryMXBean();

        runtimeMXBean = ManagementFactory.getRuntimeMXBean();

        // Runtime name has the form "pid@host", optionally wrapped in brackets
        String name = runtimeMXBean.getName();

        // Example: "4312@build01" gives pid "4312" and host "build01"; a bracketed
        // "[4312@build01]" is first cut down to the text between the brackets.
        if (name != null) {
            int idx = name.indexOf('[');
            int idx2 = name.indexOf(']');

            if (idx != -1 && idx2 != -1) {
                name = name.substring(idx + 1, idx2);
            }

            int sIdx = name.indexOf('@');

            if (sIdx != -1) {
                pid = name.substring(0, sIdx);

                hostName = name.substring(sIdx + 1);
            }
        }

        // A loopback name does not identify the machine, so it is replaced by the host name
        // EnUtility reports.
        if ("localhost".equals(hostName)) {
            hostName = EnUtility.getHostName();
        }

        if (pid != null) {
            // A non-numeric pid leaves pidNumber at its default 0 instead of failing class
            // initialization.
            try {
                pidNumber = Integer.parseInt(pid);
            } catch (Exception e) {

            }
        }
    }

    public int getCPUCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Approximates process CPU time in nanoseconds as the sum over the threads alive now. Time
     * used by threads that have already ended is not counted, so the total can drop between calls.
     */
    public long getCPUTime() {
        long nowProcessCpuTime = 0L;

        long[] ids = threadMXBean.getAllThreadIds();

        for (long id : ids) {
            long threadCpuTime = threadMXBean.getThreadCpuTime(id);

            // getThreadCpuTime gives -1 when the thread died after the id list was taken or CPU
            // time measurement is disabled; such threads are skipped rather than subtracting 1
            // from the sum.
            if (threadCpuTime != -1L) {
                nowProcessCpuTime += threadCpuTime;
            }
        }

        return nowProcessCpuTime;
    }

    /**
     * Returns {init, used, committed, max} in bytes, where init and max may be -1 when undefined;
     * null is returned if the bean throws IllegalArgumentException.
     */
    public long[] getHeapMemoryUsage() {
        try {
            MemoryUsage usage = memoryMXBean.getHeapMemoryUsage();

            return new long[]{usage.getInit(), usage.getUsed(), usage.getCommitted(), usage.getMax()};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Same four-element layout and null rule as getHeapMemoryUsage, for non-heap memory.
     */
    public long[] getNonHeapMemoryUsage() {
        try {
            MemoryUsage usage = memoryMXBean.getNonHeapMemoryUsage();

            return new long[]{usage.getInit(), usage.getUsed(), usage.getCommitted(), usage.getMax()};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String getHostName() {
        return hostName;
    }

    public String getPID() {
        return pid;
    }

    /**
     * Thread id in lower-case hex, e.g. id 26 gives "1a"; null for a null thread.
     */
    public String getTID(Thread t) {
        if (t == null) {
            return null;
        }

        return Long.toHexString(t.getId());
    }

    /**
     * Enum constant name of the state, such as "RUNNABLE" or "TIMED_WAITING".
     */
    public String getThreadStatus(Thread t) {
        return t.getState() + "";
    }

    /**
     * Asks for the full stack depth. Returns null when the bean has no info for the thread, which
     * it reports for threads that are no longer alive.
     */
    public String getCallStack(Thread t) {
        ThreadInfo tInfo = threadMXBean.getThreadInfo(t.getId(), Integer.MAX_VALUE);

        if (tInfo == null) {
            return null;
        }

        return getCallStack(tInfo);
    }

    /**
     * Header example: "\"main\" RUNNABLE id=1 block=0 wait=3". A count gets "(ms)" after it only
     * when the matching time is not -1, which requires thread contention monitoring to be enabled.
     * An optional indented call stack and an optional lock section follow. The text always ends
     * with a newline, so the extra newline that getThreadDump puts between entries leaves a blank
     * line.
     */
    private String getCallStack(ThreadInfo tInfo) {
        StringBuffer buffer = new StringBuffer();

        buffer.append("\"").append(tInfo.getThreadName()).append("\"");

        buffer.append(" ").append(tInfo.getThreadState());

        buffer.append(" id=").append(tInfo.getThreadId());

        if (tInfo.getBlockedCount() != -1L) {
            buffer.append(" block=").append(tInfo.getBlockedCount());

            if (tInfo.getBlockedTime() != -1L) {
                buffer.append("(").append(tInfo.getBlockedTime()).append(")");
            }
        }

        if (tInfo.getWaitedCount() != -1L) {
            buffer.append(" wait=").append(tInfo.getWaitedCount());

            if (tInfo.getWaitedTime() != -1L) {
                buffer.append("(").append(tInfo.getWaitedTime()).append(")");
            }
        }

        StackTraceElement[] elements = tInfo.getStackTrace();

        if (elements != null && elements.length > 0) {
            buffer.append("\n");

            buffer.append("\tCall stack: \n");

            for (int j = 0; j < elements.length; j++) {
                if (j > 0) {
                    buffer.append("\n");
                }

                // Frame form is class.method followed by "(Native method)", by "(Unknown)" when no
                // source file is recorded, or by "(File.java:42)".
                buffer.append("\t\t").append(elements[j].getClassName()).append(".").append(elements[j].getMethodName());

                if (elements[j].isNativeMethod()) {
                    buffer.append("(Native method)");
                } else if (elements[j].getFileName() == null) {
                    buffer.append("(Unknown)");
                } else {
                    buffer.append("(").append(elements[j].getFileName()).append(":").append(elements[j].getLineNumber()).append(")");
                }
            }
        }

        // The lock section appears only while the thread is blocked or waiting on an object; the
        // owner is added only when getLockOwnerId is not -1, meaning some thread holds the lock.
        if (tInfo.getLockName() != null) {
            buffer.append("\n");

            buffer.append("\tLockWait state: \n");

            buffer.append("\t\tLock=").append(tInfo.getLockName());

            if (tInfo.getLockOwnerId() != -1L) {
                buffer.append(" Owner=").append(tInfo.getLockOwnerName()).append("(").append(tInfo.getLockOwnerId()).append(")");
            }
        }

        buffer.append("\n");

        return buffer.toString();
    }

    public MBeanServer getMBeanServer() {
        return mBeanServer;
    }

    /**
     * Merges every server known to MBeanServerFactory with the platform server, adding the
     * platform one only if missing so it appears once. Returns null only when findMBeanServer
     * gives null and the platform server could not be obtained.
     */
    public MBeanServer[] getAllMBeanServer() {
        List<MBeanServer> list = MBeanServerFactory.findMBeanServer(null);

        MBeanServer pBeanServer = null;
        try {
            pBeanServer = ManagementFactory.getPlatformMBeanServer();
        } catch (NoClassDefFoundError e) {

        }

        if (list != null) {
            if (pBeanServer != null) {
                if (!list.contains(pBeanServer)) {
                    list.add(pBeanServer);
                }
            }
        } else {
            if (pBeanServer != null) {
                list = new LinkedList<MBeanServer>();

                list.add(pBeanServer);
            }
        }

        if (list != null) {
            return list.toArray(new MBeanServer[list.size()]);
        }

        return null;
    }

    public int getProcessId() {
        return pidNumber;
    }

    /**
     * Returns the JVM launch arguments minus two groups: any that splitString2 cuts into several
     * pieces at spaces, and any that mention one of the listed path, launcher, dump or VM-internal
     * settings. A null list gives an empty array.
     */
    public String[] getInputArgs() {
        List<String> list = runtimeMXBean.getInputArguments();

        if (list == null) {
            return new String[0];
        }

        String[] strs = list.toArray(new String[list.size()]);

        LinkedList<String> temp = new LinkedList<String>();

        for (String str : strs) {
            if (EnUtility.splitString2(str, ' ').length > 1) {
                continue;
            }

            // Each test is a substring match anywhere in the argument, so "-Djava.class.path=x"
            // and "-Djava.class.path.extra=y" are both dropped.
            if (str.indexOf("com.ibm.oti.vm.bootstrap.library.path") != -1 || str.indexOf("sun.boot.library.path") != -1 || str.indexOf("java.library.path") != -1 || str.indexOf("java.home") != -1 || str.indexOf("java.ext.dirs") != -1 || str.indexOf("java.class.path") != -1 || str.indexOf("user.dir") != -1 || str.indexOf("_j2se_j9") != -1 || str.indexOf("console.encoding") != -1 || str.indexOf("vfprintf") != -1 || str.indexOf("invokedviajava") != -1 || str.indexOf("_port_library") != -1 || str.indexOf("Xdump") != -1 || str.indexOf("Xjcl") != -1 || str.indexOf("sun.java.command") != -1 || str.indexOf("sun.java.launcher") != -1 || str.indexOf("java.runtime.version") != -1 || str.indexOf("_org.apache.harmony.vmi.portlib") != -1) {
                continue;
            }

            temp.add(str);
        }

        return temp.toArray(new String[temp.size()]);
    }

    /**
     * Joins getCallStack output for every thread whose name starts with namePrefix, or for all
     * threads when namePrefix is null. Returns "" when nothing matches.
     */
    public String getThreadDump(String namePrefix) {
        StringBuffer buffer = new StringBuffer();

        long[] ids = threadMXBean.getAllThreadIds();

        if (ids != null && ids.length > 0) {
            for (int i = 0; i < ids.length; i++) {
                ThreadInfo tInfo = threadMXBean.getThreadInfo(ids[i], Integer.MAX_VALUE);

                if (tInfo != null) {
                    String tName = tInfo.getThreadName();

                    if (namePrefix == null || (tName != null && tName.startsWith(namePrefix))) {
                        // The separator depends on the position in the id array, not on the match
                        // count, so a newline goes before every matched thread except the one at
                        // index 0.
                        if (i > 0) {
                            buffer.append("\n");
                        }

                        buffer.append(getCallStack(tInfo));
                    }
                }
            }
        }

        return buffer.toString();
    }

    /**
     * Nanoseconds of CPU used by the thread: 0 for null, -1 when the bean cannot measure it.
     */
    public long getThreadCPUTime(Thread t) {
        if (t == null) {
            return 0;
        }

        return threadMXBean.getThreadCpuTime(t.getId());
    }

    public long getThreadCPUTime() {
        return threadMXBean.getCurrentThreadCpuTime();
    }

    /**
     * Pairs with getNowUnit, since ticks are nanoseconds: elapsed seconds = (now() - start) /
     * getNowUnit(), e.g. 2,500,000,000 / 1,000,000,000 = 2.5 s. Only differences taken within one
     * JVM are meaningful.
     */
    public long now() {
        return System.nanoTime();
    }

    public int getNowUnit() {
        return 1000000000;
    }

    /**
     * Passes pidNumber, so the lookup receives 0 when the pid could not be parsed.
     */
    public long getNativeMemoryUsage() {
        return ResourceUtility.getNativeMemorySize(getProcessId());
    }

    /**
     * A fresh counter starting at 0 on each call; the two makers below do the same for int 0 and
     * false.
     */
    public AtomicLong makeAtomicLong() {
        return new AtomicLong();
    }

    public AtomicInteger makeAtomicInteger() {
        return new AtomicInteger();
    }

    public AtomicBoolean makeAtomicBoolean() {
        return new AtomicBoolean();
    }

    /**
     * Builds a snapshot in two passes. The first converts each thread and records, for each
     * lock-owner id, the ids of the threads waiting on it. The second attaches each waiting set to
     * its owner's entry. Any Throwable is printed and the method returns null.
     */
    public EnThreadInfoCollection getThreadInfo() {
        EnThreadInfoCollection threadInfoCollection = null;

        try {
            Map<Long, EnThreadInfo> threadInfoMap = new HashMap<Long, EnThreadInfo>();

            Map<Long, Set<Long>> waitingThreadInfoMap = new HashMap<Long, Set<Long>>();

            long[] ids = threadMXBean.getAllThreadIds();

            if (ids != null && ids.length > 0) {
                for (int i = 0; i < ids.length; i++) {
                    ThreadInfo threadInfo = threadMXBean.getThreadInfo(ids[i], Integer.MAX_VALUE);

                    if (threadInfo != null) {
                        EnThreadInfo info = decorateThreadInfo(threadInfoMap, waitingThreadInfoMap, threadInfo);

                        threadInfoMap.put(info.threadId, info);
                    }
                }
            }

            Set<Long> keyset = waitingThreadInfoMap.keySet();

            Iterator<Long> iter = keyset.iterator();

            while (iter.hasNext()) {
                Long key = iter.next();

                // The owner may have ended, or may not have been captured before its waiters were
                // read; in that case the waiter set is dropped.
                EnThreadInfo info = threadInfoMap.get(key);

                Set<Long> valueSet = waitingThreadInfoMap.get(key);

                if (info != null) {
                    info.waitingThreadSet = valueSet;
                }
            }

            threadInfoCollection = new EnThreadInfoCollection();

            threadInfoCollection.cpuCount = getCPUCount();
            threadInfoCollection.cpuTime = getCPUTime();
            threadInfoCollection.dumpTime = System.currentTimeMillis();
            threadInfoCollection.heapMemoryUsage = getHeapMemoryUsage();
            threadInfoCollection.host = getHostName();
            threadInfoCollection.noneHeapMemoryUsage = getNonHeapMemoryUsage();
            threadInfoCollection.pid = getPID();
            // The array order follows HashMap iteration, not thread id order.
            threadInfoCollection.threadInfoArray = new EnThreadInfo[threadInfoMap.size()];
            threadInfoMap.values().toArray(threadInfoCollection.threadInfoArray);
            // CPU time, memory and arguments are read after the thread loop, so they describe a
            // slightly later moment than the thread states.
            threadInfoCollection.vmArgs = getInputArgs();

            return threadInfoCollection;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Protected hook for subclasses; it must return a non-null EnThreadInfo because the caller
     * reads its threadId. It registers the thread under its lock owner's id, sets depth to the
     * stack length and builds brief from the top frame, e.g. "pkg.Worker.read (in native)" or
     * "pkg.Worker.run - suspended".
     */
    protected EnThreadInfo decorateThreadInfo(Map<Long, EnThreadInfo> threadInfoMap, Map<Long, Set<Long>> waitingThreadInfoMap, ThreadInfo threadInfo) {
        EnThreadInfo info = createEnThreadInfo(threadInfo);

        if (info.lockOwnerId != -1L) {
            Set<Long> waitingThreadSet = waitingThreadInfoMap.get(info.lockOwnerId);

            if (waitingThreadSet == null) {
                waitingThreadSet = new HashSet<Long>();

                waitingThreadInfoMap.put(info.lockOwnerId, waitingThreadSet);
            }

            waitingThreadSet.add(info.threadId);
        }

        if (info.stackTrace != null) {
            info.depth = info.stackTrace.length;

            if (info.stackTrace.length > 0) {
                StringBuffer buffer = new StringBuffer();

                StackTraceElement element = info.stackTrace[0];

                buffer.setLength(0);

                buffer.append(element.getClassName() + ".");
                buffer.append(element.getMethodName());

                if (info.inNative) {
                    buffer.append(" (in native)");
                }

                if (info.suspended) {
                    buffer.append(" - suspended");
                }

                info.brief = buffer.toString();
            }
        }

        return info;
    }

    /**
     * Copies the ThreadInfo fields one to one and stores the stack trace array as the bean returns
     * it. depth, brief and waitingThreadSet are not set here; decorateThreadInfo and getThreadInfo
     * fill them.
     */
    protected final EnThreadInfo createEnThreadInfo(ThreadInfo threadInfo) {
        EnThreadInfo info = new EnThreadInfo();

        info.threadName = threadInfo.getThreadName();

        info.threadId = threadInfo.getThreadId();

        info.threadState = threadInfo.getThreadState().name();

        info.blockedCount = threadInfo.getBlockedCount();

        info.blockedTime = threadInfo.getBlockedTime();

        info.waitedCount = threadInfo.getWaitedCount();

        info.waitedTime = threadInfo.getWaitedTime();

        info.lockName = threadInfo.getLockName();

        info.lockOwnerId = threadInfo.getLockOwnerId();

        info.lockOwnerName = threadInfo.getLockOwnerName();

        info.inNative = threadInfo.isInNative();

        info.suspended = threadInfo.isSuspended();

        info.stackTrace = threadInfo.getStackTrace();

        return info;
    }

    /**
     * Converts element by element, keeping order and length; a null array yields an empty array.
     */
    protected final EnThreadInfo[] createEnThreadInfo(ThreadInfo[] threadInfo) {
        if (threadInfo == null) {
            return new EnThreadInfo[0];
        }

        EnThreadInfo[] info = new EnThreadInfo[threadInfo.length];

        for (int i = 0; i < threadInfo.length; i++) {
            info[i] = createEnThreadInfo(threadInfo[i]);
        }

        return info;
    }

    /**
     * This getter and the two below all return null in this class, so callers must handle a null
     * result.
     */
    public EnPerThreadAllocation getPerThreadAllocation() {
        return null;
    }

    public EnHeapHistogram getHeapHistogram() {
        return null;
    }

    public EnThreadCpuTime getThreadCpuTime() {
        return null;
    }

}
