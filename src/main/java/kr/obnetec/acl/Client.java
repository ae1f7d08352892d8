package kr.obnetec.acl;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kr.obnetec.common.Closable;
import kr.obnetec.util.EnUtility;

/**
 * <pre>
 * public levelof <code>Id</code>.
 *
 * Client.getThreadLocalData() 메소드를 사용하면 쓰레드 수준의 지역 변수를 설정/리턴 할 수 있습니다.
 * id를 생성할 때, 해당 쓰레드의 id를 보유할 수 있습니다.
 *
 * </pre>
 *
 */
public class Client extends Role {

    private static final long serialVersionUID = -4002951208045081117L;

    /** client address */
    public String clientAddress;

    /** client type */
    public String clientType;

    /** client role */
    public String clientRole;

    /** session 시작 시간 */
    public long started;

    /** last io time */
    public long lastIOTime;

    /** secret value */
    protected String secret;

    /** closable list */
    public List<Closable> closableList = new LinkedList<Closable>();

    /** client session table. */
    public final Map<String, Object> session = Collections.synchronizedMap(new HashMap<String, Object>());

    /**
     * get thread local data.
     * @return
     */
    public static Client getThreadLocalData() {
        // Never null on a thread's first call, because initialValue supplies a new empty Client
        // for each thread.
        return (Client) threadLocal.get();
    }

    /**
     * Each thread sees its own Client. A value set in one thread is not visible in another.
     */
    protected static ThreadLocal threadLocal = new ThreadLocal() {
        @Override
        protected Object initialValue() {
            return new Client();
        }
    };

    /**
     * constructor.
     */
    public Client() {
    }

    /**
     * constructor.
     * @param id
     */
    public Client(String id) {
        this(id, null);
    }

    /**
     * constructor.
     * @param id not null
     * @param secret
     */
    public Client(String id, String secret) {
        this.id = id;
        this.secret = secret;
    }

    /**
     * to string.
     * @param separator
     * @return
     */
    public String toString(String separator) {
        // Example: id "kim", secret "pw" and separator "/" give "kim/pw". Without a secret the
        // result is only "kim", and if both are null it is an empty string.
        return (id != null ? id : "") + (secret != null ? separator + secret : "");
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return "[" + toString("/") + "]";
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // A null id or secret adds 0 to the sum.
        return (id != null ? id.hashCode() : 0) + (secret != null ? secret.hashCode() : 0);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Client)) {
            return false;
        }
        Client target = (Client) obj;
        String id = this.id != null ? this.id : "";
        String secret = this.secret != null ? this.secret : "";
        if (id.equals(target.id != null ? target.id : "") && secret.equals(target.secret != null ? target.secret : "")) {
            return true;
        } else {
            return false;
        }
    }

    /*
     * (non-Javadoc)
     * @see kr.obnetec.acl.Role#clear()
     */
    public void clear() {
        super.clear();
        clientAddress = null;
        secret = null;
        started = 0L;
        clientType = null;
        clientRole = null;
        // After clear the closable list is gone, so addClosable and removeClosable silently do
        // nothing.
        closableList = null;
    }

    /*
     * (non-Javadoc)
     * @see kr.obnetec.acl.Role#copyFrom(kr.obnetec.acl.Role)
     */
    public void copyFrom(Role src) {
        super.copyFrom(src);
        if (src instanceof Client) {
            Client client = (Client) src;
            clientAddress = client.clientAddress;
            secret = client.secret;
            started = client.started;
            clientType = client.clientType;
            clientRole = client.clientRole;
            // The list object is shared, not copied, so closables added through either client
            // appear in both.
            closableList = client.closableList;
        }
    }

    /**
     * add closable.
     * @param closable
     */
    public void addClosable(Closable closable) {
        List list = this.closableList;
        if (list == null || closable == null) {
            return;
        }
        // Locks on the list itself, since LinkedList is not thread safe.
        synchronized (list) {
            list.add(closable);
        }
    }

    /**
     * remove closable.
     * @param closable
     */
    public void removeClosable(Closable closable) {
        List list = this.closableList;
        if (list == null || closable == null) {
            return;
        }
        synchronized (list) {
            list.remove(closable);
        }
    }

    /**
     * <pre>
     * get client ip address.
     *
     * &#64;return ip address if defined. other null.
     * </pre>
     */
    public String getClientIp() {
        String str = clientAddress;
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
     * get user message.
     * @return
     */
    public String getUser() {
        // Examples: name "Kim" with id "k1" gives "Kim(k1)". A blank name gives the id, which may
        // be null, and a blank id gives the name.
        if (EnUtility.isBlank(name)) {
            return id;
        } else {
            if (EnUtility.isBlank(id)) {
                return name;
            } else {
                return name + "(" + id + ")";
            }
        }
    }

    public String getSecret() {
        return this.secret;
    }

    /**
     * @param secret
     */
    public void setSecret(String secret) {
        this.secret = secret;
    }

}
