/*
 * Holds one thread's name, state, counters, lock details and stack, and renders them as a
 * dump-style text block in getThreadInfoText. Counters and the lock owner id use -1 to mean
 * unavailable, and the text builder checks for it to leave those parts out. The depth, brief and
 * waitingThreadSet fields are carried but do not appear in the text.
 */
package kr.obnetec.framework.dao;

import java.util.Set;

import kr.obnetec.common.BaseDto;

public class EnThreadInfo extends BaseDto {
	static final long serialVersionUID = -347794449961519603L;

	public String threadName;

	public long threadId;

	public long blockedTime;

	public long blockedCount;

	public long waitedTime;

	public long waitedCount;

	public String lockName;

	public long lockOwnerId;

	public String lockOwnerName;

	public boolean inNative;

	public boolean suspended;

	public String threadState;

	public String brief;

	public int depth;
	public StackTraceElement[] stackTrace;

	public Set<Long> waitingThreadSet;

	public String getThreadInfoText() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("\"").append(threadName).append("\"");
		buffer.append(" ").append(threadState);
		buffer.append(" id=").append(threadId);
		// A time is shown in parentheses only when its count is shown, e.g. block=3(120), or just
		// block=3 when the time is -1.
		if (blockedCount != -1) {
			buffer.append(" block=").append(blockedCount);
			if (blockedTime != -1) {
				buffer.append("(").append(blockedTime).append(")");
			}
		}
		if (waitedCount != -1) {
			buffer.append(" wait=").append(waitedCount);
			if (waitedTime != -1) {
				buffer.append("(").append(waitedTime).append(")");
			}
		}
		if (stackTrace != null && stackTrace.length > 0) {
			buffer.append("\n");
			buffer.append("\tCall stack: \n");
			for (int j = 0; j < stackTrace.length; j++) {
				// Frames are joined by newlines, and the single newline at the end follows the
				// last frame or the lock section.
				if (j > 0)
					buffer.append("\n");
				buffer.append("\t\t").append(stackTrace[j].getClassName())
						.append(".").append(stackTrace[j].getMethodName());
				// Native frames say Native method, frames with no file name say Unknown, and the
				// rest show file:line.
				if (stackTrace[j].isNativeMethod()) {
					buffer.append("(Native method)");
				} else if (stackTrace[j].getFileName() == null) {
					buffer.append("(Unknown)");
				} else {
					buffer.append("(").append(stackTrace[j].getFileName())
							.append(":").append(stackTrace[j].getLineNumber())
							.append(")");

				}
			}
		}
		// The lock section appears whenever a lock name is set; the owner is added only when its
		// id is not -1.
		if (lockName != null) {
			buffer.append("\n");
			buffer.append("\tLockWait state: \n");
			buffer.append("\t\tLock=").append(lockName);
			if (lockOwnerId != -1) {
				buffer.append(" Owner=").append(lockOwnerName).append("(")
						.append(lockOwnerId).append(")");
			}
		}
		buffer.append("\n");
		return buffer.toString();
	}

}
