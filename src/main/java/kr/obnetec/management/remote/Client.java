/*
 * Holds one remote client's connection and user details. Each thread gets its own instance through
 * a thread-local that starts the thread with an empty Client. copy fills the instance from another
 * Client, and copyTo pushes its fields into an access-control client. Both hand over the same
 * closable list object rather than a new one.
 */
package kr.obnetec.management.remote;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kr.obnetec.common.Closable;
import kr.obnetec.util.EnUtility;

public class Client {
	public String clientAddress;
	public String clientName;
	public String clientType;
	public String clientRole;
	public String userId;
	public String userName;
	public long started;
	public long lastIOTime;
	protected List<Closable> closableList = new LinkedList<Closable>();
	public final Map<String, Object> session = Collections.synchronizedMap(new HashMap<String, Object>());

	public static Client getThreadLocalData() {
		return (Client) threadLocal.get();
	}

	protected static ThreadLocal threadLocal = new ThreadLocal() {
		@Override
		protected Object initialValue() {
			return new Client();
		}
	};

	/**
	 * A null source clears the fields and sets the closable list to null, after which addClosable
	 * and removeClosable do nothing; lastIOTime and session are left as they are in both branches.
	 */
	public void copy(Client s) {
		if (s == null) {
			this.clientAddress = null;
			this.userId = null;
			this.userName = null;
			this.started = 0;
			this.clientName = null;
			this.clientType = null;
			this.clientRole = null;
			this.closableList = null;
		} else {
			this.clientAddress = s.clientAddress;
			this.userId = s.userId;
			this.userName = s.userName;
			this.started = s.started;
			this.clientName = s.clientName;
			this.clientType = s.clientType;
			this.clientRole = s.clientRole;
			this.closableList = s.closableList;
		}
	}

	void copyTo(kr.obnetec.acl.Client s) {
		if (s == null)
			return;
		s.clientAddress = this.clientAddress;
		s.setId(this.userId);
		// The target has one name: the user's, or the client's when the user has none.
		s.setName(this.userName != null ? this.userName : this.clientName);
		s.started = this.started;
		s.clientType = this.clientType;
		s.clientRole = this.clientRole;
		s.closableList = this.closableList;
	}

	public void addClosable(Closable closable) {
		// The field is read once, so the null check and the lock use the same list even if copy
		// replaces it meanwhile.
		List list = this.closableList;
		if (list == null || closable == null) {
			return;
		}
		synchronized (list) {
			list.add(closable);
		}
	}

	public void removeClosable(Closable closable) {
		List list = this.closableList;
		if (list == null || closable == null) {
			return;
		}
		synchronized (list) {
			list.remove(closable);
		}
	}

	public String getClientIp() {
		String str = this.clientAddress;
		if (EnUtility.isBlank(str)) {
			return null;
		}
		int idx = str.lastIndexOf(':');
		if (idx != -1) {
			str = str.substring(0, idx);
		}
		if (str.startsWith("/")) {
			str = str.substring(1);
		}
		return str;
	}

	/**
	 * A blank name gives the id, a blank id gives the name, and when both are present the result
	 * is "name(id)".
	 */
	public String getUser() {
		if (EnUtility.isBlank(this.userName)) {
			return this.userId;
		} else if (EnUtility.isBlank(this.userId)) {
			return this.userName;
		} else {
			return this.userName + '(' + this.userId + ')';
		}
	}
}
