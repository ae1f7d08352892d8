/*
 * Event passed to a FileModifiedListener. Its source is the watched File and its type is one of
 * the three constants. removeListener unregisters a listener from the FileMonitorThread that sent
 * the event.
 */
package kr.obnetec.config;

import java.io.File;
import java.util.EventObject;

public class FileModifiedEvent extends EventObject {

	public static final int EVENT_TYPE_MODITIED = 1;

	public static final int EVENT_TYPE_DELETED  = 2;

	public static final int EVENT_TYPE_CREATED  = 3;

	private int type;

	private FileMonitorThread checker;

	FileModifiedEvent(FileMonitorThread checker, Object source, int type) {
		super(source);
		this.checker = checker;
		this.type = type;
	}

	public int getType() {
		return type;
	}

	void setType(int type) {
		this.type = type;
	}

	public File getSourceFile() {
		return (File)source;
	}

	public void removeListener(FileModifiedListener listener) {
		this.checker.removeConfigModifiedListener(listener);
	}
}
