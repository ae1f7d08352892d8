/*
 * Implements MBeanServerConnection by turning each call into one operation invoked, through
 * another MBeanServerConnection, on a single delegate MBean whose ObjectName is held in on. The
 * target name, attribute names and other arguments travel as operation parameters with JMX
 * signature strings, so the delegate receives the same arguments a direct call would carry.
 * makeInstance caches one wrapper per connection object and delegate name. The constructor probes
 * the delegate for operations with a 2 suffix, and when one exists the matching attribute or
 * invoke method calls it with wrapperId as an extra last argument. Checked exceptions a method may
 * not declare, and every IOException, are wrapped in ExceptionWrapper with the where label, while
 * local proxies kept in listenerMap bridge listener objects.
 */
package kr.obnetec.management.mbean;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServerConnection;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;

/*
 * MBean 서버를 원격에서 접근 하기 위해 MBeanServerConnection인터페이스를 Dynamic MBean이 위임형태로 구성된 다른 Java VM에서 접근하기 위한 위임
 * 객체
 * 
 */
public class MBeanServerConnectionWrapper implements MBeanServerConnection {

    /**
     * Class names used as the signature strings of the forwarded invoke calls. Class.getName gives
     * java.lang.String for STRING and [Ljava.lang.String; for STRINGS, so each signature entry
     * names the declared parameter type and not the runtime class of the argument.
     */
    static final public String STRING = String.class.getName(), STRINGS = String[].class.getName(),
            OBJECTNAME = ObjectName.class.getName(), OBJECT = Object.class.getName(),
            OBJECTS = Object[].class.getName(), ATTRIBUTE = Attribute.class.getName(),
            ATTRIBUTELIST = AttributeList.class.getName(), NOTIFILTER = NotificationFilter.class.getName(),
            QUERY = QueryExp.class.getName();

    /**
     * Raw, unsynchronized map of cached wrappers keyed by the string built in makeInstance; the
     * synchronized static makeInstance methods serialize access, and nothing in this class removes
     * entries.
     */
    static protected HashMap instancePool = new HashMap();

    static public synchronized MBeanServerConnectionWrapper makeInstance(MBeanServerConnection connection,
            ObjectName on) {
        // Same cached lookup, with a null where label.
        return makeInstance(connection, on, null);
    }

    static public synchronized MBeanServerConnectionWrapper makeInstance(MBeanServerConnection connection,
            ObjectName on, String name) {
        // The key is the hex identity hash of the connection object, an underscore and the
        // delegate name, e.g. identity hash 255 with name d:type=R gives ff_d:type=R; equals on
        // the connection is never consulted, so two equal but distinct connection objects get
        // separate wrappers.
        String normalizedName = new StringBuilder(Integer.toHexString(System.identityHashCode(connection))).append("_")
                .append(on).toString();
        MBeanServerConnectionWrapper instance = (MBeanServerConnectionWrapper) instancePool.get(normalizedName);
        // Only the first call for a key builds a wrapper, so a later call with a different name
        // argument gets the cached instance with its original where label.
        if (instance == null) {
            instance = new MBeanServerConnectionWrapper(connection, on, name);
            instancePool.put(normalizedName, instance);
        }
        return instance;
    }

    /**
     * Maps each caller's listener and ObjectName to the proxy registered for it. Adding the same
     * listener twice for one name keeps only the newer proxy here.
     */
    private final HashMap listenerMap = new HashMap();

    /**
     * A two-element list compares element by element with equals, so two keys match when both the
     * ObjectName and the listener are equal; null elements are allowed.
     */
    private static Object listenerKey(ObjectName name, NotificationListener listener) {
        return Arrays.asList(name, listener);
    }

    /**
     * Connection that carries every forwarded call, and the delegate name that every call targets.
     */
    protected MBeanServerConnection connection;
    protected ObjectName on;
    /**
     * wrapperId is fixed at construction from toString; where is only handed to each
     * ExceptionWrapper.
     */
    protected String wrapperId, where;
    /**
     * Each flag is set by the constructor when the delegate lists an operation of exactly that
     * name and selects the 2-suffixed form in the matching attribute or invoke method.
     */
    protected boolean getAttribute2Exist, getAttributes2Exist, setAttribute2Exist, setAttributes2Exist, invoke2Exist;

    public MBeanServerConnectionWrapper(MBeanServerConnection connection, ObjectName on) {
        this(connection, on, null);
    }

    public MBeanServerConnectionWrapper(MBeanServerConnection connection, ObjectName on, String where) {
        super();
        this.connection = connection;
        this.on = on;
        // toString reads connection and on, so this line must follow both assignments; its result
        // is the id sent with the 2-suffixed operations.
        this.wrapperId = this.toString();
        this.where = where;

        try {
            // One getMBeanInfo round trip per construction; only operation names are compared, so
            // overloads are not told apart.
            MBeanInfo info = connection.getMBeanInfo(on);
            MBeanOperationInfo[] mInfos = info.getOperations();
            for (int i = 0; i < mInfos.length; i++) {
                final String mName = mInfos[i].getName();
                if ("getAttribute2".equals(mName)) {
                    getAttribute2Exist = true;
                } else if ("getAttributes2".equals(mName)) {
                    getAttributes2Exist = true;
                } else if ("setAttribute2".equals(mName)) {
                    setAttribute2Exist = true;
                } else if ("setAttributes2".equals(mName)) {
                    setAttributes2Exist = true;
                } else if ("invoke2".equals(mName)) {
                    invoke2Exist = true;
                }
            }
        } catch (Throwable th) {
            // Any failure, such as a missing delegate or an IO error, aborts construction as an
            // unchecked exception, so makeInstance caches nothing for that key.
            throw new RuntimeException(th);
        }
    }

    /**
     * Gives the connection's own text, an arrow and the delegate name, e.g. conn->d:type=R.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(connection);
        buffer.append("->");
        buffer.append(on);
        return buffer.toString();
    }

    @Override
    public ObjectInstance createMBean(String className, ObjectName name) throws ReflectionException,
            InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException,
            IOException {
        try {
            // This overload does not declare InstanceNotFoundException, so it is wrapped; an
            // ExceptionWrapper raised by the call is rethrown unchanged ahead of the IOException
            // clause, and the declared JMX exceptions propagate as they are.
            return (ObjectInstance) connection.invoke(on, "createMBean", new Object[] {
                    className, name }, new String[] {
                    STRING, OBJECTNAME });
        } catch (InstanceNotFoundException e) {
            throw new ExceptionWrapper(where, e);
        } catch (ExceptionWrapper e) {
            throw e;
        } catch (IOException e) {
            throw new ExceptionWrapper(where, e);
        }
    }

    @Override
    public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName)
            throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException,
            NotCompliantMBeanException, InstanceNotFoundException, IOException {
        try {
            // This overload declares InstanceNotFoundException, so it reaches the caller unchanged
            // and only IOException is wrapped.
            return (ObjectInstance) connection.invoke(on, "createMBean", new Object[] {
                    className, name, loaderName }, new String[] {
                    STRING, OBJECTNAME, OBJECTNAME });
        } catch (InstanceNotFoundException e) {
            throw e;
        } catch (ExceptionWrapper e) {
            throw e;
        } catch (IOException e) {
            throw new ExceptionWrapper(where, e);
        }
    }

    @Override
    public ObjectInstance createMBean(String className, ObjectName name, Object[] params, String[] signature)
            throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException,
            NotCompliantMBeanException, IOException {
        try {
            // The constructor parameters and their signature travel as two array arguments, typed
            // Object[] and String[] in the outer signature.
            return (ObjectInstance) connection.invoke(on, "createMBean", new Object[] {
                    className, name, params, signature }, new String[] {
                    STRING, OBJECTNAME, OBJECTS, STRINGS });
        } catch (InstanceNotFoundException e) {
            throw new ExceptionWrapper(where, e);
        } catch (ExceptionWrapper e) {
            throw e;
        } catch (IOException e) {
            throw new ExceptionWrapper(where, e);
        }
    }

    @Override
    public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName, Object[] params,
            String[] signature) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException,
            MBeanException, NotCompliantMBeanException, InstanceNotFoundException, IOException {
        try {
            return (ObjectInstance) connection.invoke(on, "createMBean", new Object[] {
                    className, name, loaderName, params, signature }, new String[] {
                    STRING, OBJECTNAME, OBJECTNAME, OBJECTS, STRINGS });
        } catch (InstanceNotFoundException e) {
            throw e;
        } catch (ExceptionWrapper e) {
            throw e;
        } catch (IOException e) {
            throw new ExceptionWrapper(where, e);
        }
    }

    @Override
    public void unregisterMBean(ObjectName name) throws InstanceNotFoundException, MBeanRegistrationException,
            IOException {
        try {
            // The reply is discarded; MBeanException and ReflectionException are not in this
            // method's throws clause and are wrapped.
            connection.invoke(on, "unregisterMBean", new Object[] {
                name }, new String[] {
                OBJECTNAME });
        } catch (MBeanException e) {
            throw new ExceptionWrapper(where, e);
        } catch (ReflectionException e) {
            throw new ExceptionWrapper(where, e);
        } catch (ExceptionWrapper e) {
            throw e;
        } catch (IOException e) {
            throw new ExceptionWrapper(where, e);
        }
    }

    @Override
    public ObjectInstance getObjectInstance(ObjectName name) throws InstanceNotFoundException, IOException {
        try {
            return (ObjectInstance) connection.invoke(on, "getObjectInstance", new Object[] {
                name }, new String[] {
                OBJECTNAME });
        } catch (MBeanException e) {
            throw new ExceptionWrapper(where, e);
        } catch (ReflectionException e) {
            throw new ExceptionWrapper(where, e);
        } catch (ExceptionWrapper e) {
            throw e;
        } catch (IOException e) {
            throw new ExceptionWrapper(where, e);
        }
    }

    @Override
    public boolean isRegistered(ObjectName name) throws IOException {
        try {
            Boolean value = (Boolean) connection.invoke(on, "isRegistered", new Object[] {
                name }, new String[] {
                OBJECTNAME });
            // A null reply is read as not registered rather than unboxed, which would throw
            // NullPointerException.
            if (value == null) {
                return false;
            } else {
                return value;
            }
        } catch (InstanceNotFoundException e) {
            throw new ExceptionWrapper(where, e);
        } catch (MBeanException e) {
            throw new ExceptionWrapper(where, e);
        } catch (ReflectionException e) {
            throw new ExceptionWrapper(where, e);
        } catch (ExceptionWrapper e) {
            throw e;
        } catch (IOException e) {
            throw new ExceptionWrapper(where, e);
        }
    }

    @Override
    public Integer getMBeanCount() throws IOException {
        try {
            // No arguments, so empty parameter and signature arrays are sent; a reply of another
            // type fails the Integer cast with ClassCastException.
            return (Integer) connection.invoke(on, "getMBeanCount", new Object[0], new String[0]);
        } catch (InstanceNotFoundException e) {
            throw new ExceptionWrapper(where, e);
        } catch (MBeanException e) {
            throw new ExceptionWrapper(where, e);
        } catch (ReflectionException e) {
            throw new ExceptionWrapper(where, e);
        } catch (ExceptionWrapper e) {
            throw e;
        } catch (IOException e) {
            throw new ExceptionWrapper(where, e);
        }
    }

    @Override
    public Object getAttribute(ObjectName name, String attribute) throws MBeanException, AttributeNotFoundException,
            InstanceNotFoundException, ReflectionException, IOException {
        try {
            // With getAttribute2 the wrapperId goes as a third String argument, otherwise the
            // standard two-argument form is sent; every checked exception here is declared, so
            // only IOException is wrapped.
            if (getAttribute2Exist) {
                return connection.invoke(on, "getAttribute2", new Object[] {
                        name, attribute, wrapperId }, new String[] {
                        OBJECTNAME, STRING, STRING });
            } else {
                return connection.invoke(on, "getAttribute", new Object[] {
                        name, attribute }, new String[] {
                        OBJECTNAME, STRING });
            }
        } catch (ExceptionWrapper e) {
            throw e;
        } catch (IOException e) {
            throw new ExceptionWrapper(where, e);
        }
    }

    @Override
    public AttributeList getAttributes(ObjectName name, String[] attributes) throws InstanceNotFoundException,
            ReflectionException, IOException {
        try {
            // Same branch as getAttribute; MBeanException is not declared by this method, so it is
            // wrapped.
            if (getAttributes2Exist) {
                return (AttributeList) connection.invoke(on, "getAttributes2", new Object[] {
                        name, attributes, wrapperId }, new String[] {
                        OBJECTNAME, STRINGS, STRING });
            } else {
                return (AttributeList) connection.invoke(on, "getAttributes", new Object[] {
                        name, attributes }, new String[] {
                        OBJECTNAME, STRINGS });
            }
        } catch (MBeanException e) {
            throw new ExceptionWrapper(where, e);
        } catch (ExceptionWrapper e) {
            throw e;
        } catch (IOException e) {
            throw new ExceptionWrapper(where, e);
        }
    }

    @Override
    public void setAttribute(ObjectName name, Attribute attribute) throws InstanceNotFoundException,
            AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException,
            IOException {
        try {
            // Uses setAttribute2 with wrapperId when the delegate offers it; the reply of either
            // form is discarded.
            if (setAttribute2Exist) {
                connection.invoke(on, "setAttribute2", new Object[] {
                        name, attribute, wrapperId }, new String[] {
                        OBJECTNAME, ATTRIBUTE, STRING });
            } else {
                connection.invoke(on, "setAttribute", new Object[] {
                        name, attribute }, new String[] {
                        OBJECTNAME, ATTRIBUTE });
            }
        } catch (ExceptionWrapper e) {
            throw e;
        } catch (IOException e) {
            throw new ExceptionWrapper(where, e);
        }
    }

    @Override
    public AttributeList setAttributes(ObjectName name, AttributeList attributes) throws InstanceNotFoundException,
            ReflectionException, IOException {
        try {
            // Same branch on setAttributes2Exist; MBeanException is wrapped because this method
            // does not declare it.
            if (setAttributes2Exist) {
                return (AttributeList) connection.invoke(on, "setAttributes2", new Object[] {
                        name, attributes, wrapperId }, new String[] {
                        OBJECTNAME, ATTRIBUTELIST, STRING });
            } else {
                return (AttributeList) connection.invoke(on, "setAttributes", new Object[] {
                        name, attributes }, new String[] {
                        OBJECTNAME, ATTRIBUTELIST });
            }
        } catch (MBeanException e) {
            throw new ExceptionWrapper(where, e);
        } catch (ExceptionWrapper e) {
            throw e;
        } catch (IOException e) {
            throw new ExceptionWrapper(where, e);
        }
    }

    @Override
    public Object invoke(ObjectName name, String operationName, Object[] params, String[] signature)
            throws InstanceNotFoundException, MBeanException, ReflectionException, IOException {
        try {
            // The operation name with its own parameter and signature arrays, plus wrapperId for
            // invoke2, become arguments of a single outer invoke, e.g. invoke(x, reset, [], []) is
            // sent as invoke2(x, reset, [], [], wrapperId) on the delegate.
            if (invoke2Exist) {
                return connection.invoke(on, "invoke2", new Object[] {
                        name, operationName, params, signature, wrapperId }, new String[] {
                        OBJECTNAME, STRING, OBJECTS, STRINGS, STRING });
            } else {
                return connection.invoke(on, "invoke", new Object[] {
                        name, operationName, params, signature }, new String[] {
                        OBJECTNAME, STRING, OBJECTS, STRINGS });
            }
        } catch (ExceptionWrapper e) {
            throw e;
        } catch (IOException e) {
            throw new ExceptionWrapper(where, e);
        }
    }

    @Override
    public String getDefaultDomain() throws IOException {
        try {
            // Empty argument arrays as in getMBeanCount; a null reply is returned as null.
            return (String) connection.invoke(on, "getDefaultDomain", new Object[0], new String[0]);
        } catch (InstanceNotFoundException e) {
            throw new ExceptionWrapper(where, e);
        } catch (MBeanException e) {
            throw new ExceptionWrapper(where, e);
        } catch (ReflectionException e) {
            throw new ExceptionWrapper(where, e);
        } catch (ExceptionWrapper e) {
            throw e;
        } catch (IOException e) {
            throw new ExceptionWrapper(where, e);
        }
    }

    @Override
    public String[] getDomains() throws IOException {
        try {
            return (String[]) connection.invoke(on, "getDomains", new Object[0], new String[0]);
        } catch (InstanceNotFoundException e) {
            throw new ExceptionWrapper(where, e);
        } catch (MBeanException e) {
            throw new ExceptionWrapper(where, e);
        } catch (ReflectionException e) {
            throw new ExceptionWrapper(where, e);
        } catch (ExceptionWrapper e) {
            throw e;
        } catch (IOException e) {
            throw new ExceptionWrapper(where, e);
        }
    }

    @Override
    public void addNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter,
            Object handback) throws InstanceNotFoundException, IOException {
        // When the caller's listener is itself a proxy made by a wrapper, its id is kept so the
        // new id can be chained to it.
        String paretId = null;
        if (listener instanceof NotificationListenerProxy) {
            paretId = ((NotificationListenerProxy) listener).getId();
        }
        // The id names the delegate and the target, then a fresh part from makeNewListenerId, e.g.
        // delegate d:type=R, target x:type=A and fresh part 7 give (d:type=R)(x:type=A)7.
        String thisId = new StringBuilder("(").append(on).append(")").append("(").append(name).append(")").append(
                NotificationListenerProxy.makeNewListenerId()).toString();

        // The chained form appends a bar and the parent id, e.g. (d:type=R)(x:type=A)7|p for
        // parent id p, so an id built through several wrappers carries every level.
        thisId = paretId == null ? thisId : new StringBuilder(thisId).append("|").append(paretId).toString();
        NotificationListenerProxy listenerProxy = new NotificationListenerProxy(thisId) {
            @Override
            public void handleNotification(Notification notification, Object handback) {
                Object userObject = notification.getUserData();
                // Only user data that isInternalUserData accepts is unpacked; any other
                // notification goes to the caller's listener untouched.
                if (isInternalUserData(userObject)) {
                    // internal data: [?, source, listenerId, realData]
                    Object[] array = (Object[]) userObject;
                    // Each slot is read only if the array is long enough, so a short array yields
                    // a null source, id or data instead of an index error.
                    Object source = (array.length > 1 ? array[1] : null);
                    String listenerId = (String)(array.length > 2 ? array[2] : null);
                    Object realData = (array.length > 3 ? array[3] : null);
                    // Delivery needs the source to equal the target this listener was added for
                    // and the id to be absent or this proxy's own, so notifications for other
                    // targets or other listeners sharing the delegate are dropped; a null source
                    // never matches.
                    if (name.equals(source) && (listenerId == null || getId().equals(listenerId))) {
                        // Source and user data are replaced in the same Notification object before
                        // the caller's listener sees it.
                        notification.setSource(source);
                        notification.setUserData(realData);
                        // The handback passed to handleNotification is forwarded, not the one
                        // captured when the listener was added.
                        listener.handleNotification(notification, handback);
                    }
                } else {
                    listener.handleNotification(notification, handback);
                }
            }
        };
        // The proxy is registered on the delegate before the delegate is asked to forward, so it
        // is already listening; the caller's filter and handback are attached to this local
        // registration too.
        connection.addNotificationListener(on, listenerProxy, filter, handback);
        // Stored before the remote step so the proxy can be found for cleanup; the map is guarded
        // by its own monitor.
        Object key = listenerKey(name, listener);
        synchronized (listenerMap) {
            listenerMap.put(key, listenerProxy);
        }
        // Stays false on every exit except a normal return from the invoke, including a declared
        // InstanceNotFoundException or an unchecked exception, and that triggers the cleanup in
        // finally.
        boolean added = false;
        try {
            // The delegate receives the id string in place of the listener object, plus the
            // caller's filter and handback.
            connection.invoke(on, "addNotificationListener", new Object[] {
                    name, thisId, filter, handback }, new String[] {
                    OBJECTNAME, STRING, NOTIFILTER, OBJECT });
            added = true;
        } catch (MBeanException e) {
            throw new ExceptionWrapper(where, e);
        } catch (ReflectionException e) {
            throw new ExceptionWrapper(where, e);
        } catch (ExceptionWrapper e) {
            throw e;
        } catch (IOException e) {
            throw new ExceptionWrapper(where, e);
        } finally {
            if (!added) {
                synchronized (listenerMap) {
                    // Removes the entry only if it still holds this proxy, so a concurrent add for
                    // the same key that replaced it is left in place.
                    if (listenerMap.get(key) == listenerProxy) {
                        listenerMap.remove(key);
                    }
                }
                try {
                    // Undoes the local registration from the start; any error here is swallowed so
                    // the exception from the remote step is the one that propagates.
                    connection.removeNotificationListener(on, listenerProxy, filter, handback);
                } catch (Exception ignored) {
                    // the original failure is reported to the caller
                }
            }
        }
    }

    @Override
    public void removeNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter,
            Object handback) throws InstanceNotFoundException, ListenerNotFoundException, IOException {
        try {
            NotificationListener proxy = null;
            synchronized (listenerMap) {
                // Removing the entry first means a later failure in this method still leaves no
                // entry, and a second remove for the same pair finds nothing.
                proxy = (NotificationListener) listenerMap.remove(listenerKey(name, listener));
            }
            // With no proxy recorded for this name and listener, the method returns without
            // contacting the connection and without ListenerNotFoundException.
            if (proxy != null) {
                // The local proxy is unregistered from the delegate first, with the filter and
                // handback given here, and then the delegate is told by id to stop forwarding.
                connection.removeNotificationListener(on, proxy, filter, handback);
                String listenerId = null;
                if (proxy instanceof NotificationListenerProxy) {
                    listenerId = ((NotificationListenerProxy) proxy).getId();
                }
                // Every map value is a NotificationListenerProxy built by addNotificationListener,
                // so the remote call is skipped only when getId returns null.
                if (listenerId != null) {
                    connection.invoke(on, "removeNotificationListener", new Object[] {
                            name, listenerId, filter, handback }, new String[] {
                            OBJECTNAME, STRING, NOTIFILTER, OBJECT });
                }
            }
        } catch (MBeanException e) {
            throw new ExceptionWrapper(where, e);
        } catch (ReflectionException e) {
            throw new ExceptionWrapper(where, e);
        } catch (ExceptionWrapper e) {
            throw e;
        } catch (IOException e) {
            throw new ExceptionWrapper(where, e);
        }
    }

    @Override
    public void removeNotificationListener(ObjectName name, NotificationListener listener)
            throws InstanceNotFoundException, ListenerNotFoundException, IOException {
        // Delegates to the four-argument form with null filter and handback, which are then also
        // used for the local proxy removal.
        removeNotificationListener(name, listener, null, null);
    }

    @Override
    public void addNotificationListener(ObjectName name, ObjectName listenerName, NotificationFilter filter,
            Object handback) throws InstanceNotFoundException, IOException {
        try {
            // A listener given by ObjectName needs no local proxy or map entry, so the call goes
            // to the delegate as is.
            connection.invoke(on, "addNotificationListener", new Object[] {
                    name, listenerName, filter, handback }, new String[] {
                    OBJECTNAME, OBJECTNAME, NOTIFILTER, OBJECT });
        } catch (MBeanException e) {
            throw new ExceptionWrapper(where, e);
        } catch (ReflectionException e) {
            throw new ExceptionWrapper(where, e);
        } catch (ExceptionWrapper e) {
            throw e;
        } catch (IOException e) {
            throw new ExceptionWrapper(where, e);
        }
    }

    @Override
    public void removeNotificationListener(ObjectName name, ObjectName listenerName) throws InstanceNotFoundException,
            ListenerNotFoundException, IOException {
        try {
            // No listenerMap entry exists for ObjectName listeners, so removal is a single remote
            // call.
            connection.invoke(on, "removeNotificationListener", new Object[] {
                    name, listenerName }, new String[] {
                    OBJECTNAME, OBJECTNAME });
        } catch (MBeanException e) {
            throw new ExceptionWrapper(where, e);
        } catch (ReflectionException e) {
            throw new ExceptionWrapper(where, e);
        } catch (ExceptionWrapper e) {
            throw e;
        } catch (IOException e) {
            throw new ExceptionWrapper(where, e);
        }
    }

    @Override
    public void removeNotificationListener(ObjectName name, ObjectName listenerName, NotificationFilter filter,
            Object handback) throws InstanceNotFoundException, ListenerNotFoundException, IOException {
        try {
            connection.invoke(on, "removeNotificationListener", new Object[] {
                    name, listenerName, filter, handback }, new String[] {
                    OBJECTNAME, OBJECTNAME, NOTIFILTER, OBJECT });
        } catch (MBeanException e) {
            throw new ExceptionWrapper(where, e);
        } catch (ReflectionException e) {
            throw new ExceptionWrapper(where, e);
        } catch (ExceptionWrapper e) {
            throw e;
        } catch (IOException e) {
            throw new ExceptionWrapper(where, e);
        }
    }

    @Override
    public MBeanInfo getMBeanInfo(ObjectName name) throws InstanceNotFoundException, IntrospectionException,
            ReflectionException, IOException {
        try {
            // The target name is sent as a parameter, unlike the constructor's direct getMBeanInfo
            // on the delegate itself; IntrospectionException and ReflectionException are declared
            // and pass through.
            return (MBeanInfo) connection.invoke(on, "getMBeanInfo", new Object[] {
                name }, new String[] {
                OBJECTNAME });
        } catch (MBeanException e) {
            throw new ExceptionWrapper(where, e);
        } catch (ExceptionWrapper e) {
            throw e;
        } catch (IOException e) {
            throw new ExceptionWrapper(where, e);
        }
    }

    @Override
    public boolean isInstanceOf(ObjectName name, String className) throws InstanceNotFoundException, IOException {
        try {
            Boolean value = (Boolean) connection.invoke(on, "isInstanceOf", new Object[] {
                    name, className }, new String[] {
                    OBJECTNAME, STRING });
            // A null reply is read as false, as in isRegistered.
            if (value == null) {
                return false;
            } else {
                return value;
            }
        } catch (MBeanException e) {
            throw new ExceptionWrapper(where, e);
        } catch (ReflectionException e) {
            throw new ExceptionWrapper(where, e);
        } catch (ExceptionWrapper e) {
            throw e;
        } catch (IOException e) {
            throw new ExceptionWrapper(where, e);
        }
    }

    @Override
    public Set queryMBeans(ObjectName name, QueryExp query) throws IOException {
        try {
            // The raw Set is cast as returned; its element types are not checked here.
            return (Set) connection.invoke(on, "queryMBeans", new Object[] {
                    name, query }, new String[] {
                    OBJECTNAME, QUERY });
        } catch (InstanceNotFoundException e) {
            throw new ExceptionWrapper(where, e);
        } catch (MBeanException e) {
            throw new ExceptionWrapper(where, e);
        } catch (ReflectionException e) {
            throw new ExceptionWrapper(where, e);
        } catch (ExceptionWrapper e) {
            throw e;
        } catch (IOException e) {
            throw new ExceptionWrapper(where, e);
        }
    }

    @Override
    public Set queryNames(ObjectName name, QueryExp query) throws IOException {
        try {
            // Same as queryMBeans with the queryNames operation; the raw Set is cast without
            // checking its elements.
            return (Set) connection.invoke(on, "queryNames", new Object[] {
                    name, query }, new String[] {
                    OBJECTNAME, QUERY });
        } catch (InstanceNotFoundException e) {
            throw new ExceptionWrapper(where, e);
        } catch (MBeanException e) {
            throw new ExceptionWrapper(where, e);
        } catch (ReflectionException e) {
            throw new ExceptionWrapper(where, e);
        } catch (ExceptionWrapper e) {
            throw e;
        } catch (IOException e) {
            throw new ExceptionWrapper(where, e);
        }
    }

}
