/*
 * Holds an ordered, named list of components, drives their life cycle and exposes them for
 * management. init registers an optional MBean and then initialises every component with the
 * logger; destroy tears components down before deregistering the MBean. Every list change goes
 * through a synchronized method that fixes the component's container link and calls dirty(), so
 * getAllComponents can rebuild its cached array lazily. The action and statistics flags and the
 * class path are pushed down to components or to the reloadable class loader, and each change is
 * recorded through printModifyLog. Components can be created by class name, reordered by a name
 * list or hot-swapped from a fresh class loader.
 */
package kr.obnetec.framework;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import javax.management.ObjectName;

import kr.obnetec.acl.Client;
import kr.obnetec.classloader.ExternalClassLoader;
import kr.obnetec.classloader.ReloadClassFactory;
import kr.obnetec.log.Logger;
import kr.obnetec.management.mbean.EnMBean;
import kr.obnetec.management.mbean.MBeanAttributeMethod;
import kr.obnetec.management.mbean.MBeanOperation;
import kr.obnetec.util.EnUtility;

public abstract class Container {

    private String                   componentType;

    protected Logger                 logger;

    protected EnMBean mBean;

    protected BaseConfig             config;

    protected boolean                action     = true;

    protected boolean                statistics = true;

    private String                   classPath;
    protected ReloadClassFactory     classLoader;

    /**
     * Authoritative component order; all structural changes must go through the synchronized
     * methods below so the cached array stays in step.
     */
    protected final List<Component>  componentList = Collections.synchronizedList(new ArrayList<Component>());

    /**
     * Cached snapshot of componentList; null means it must be rebuilt on the next getAllComponents
     * call.
     */
    protected Component[]            components;

    protected Container(String componentType, BaseConfig config) {
        this.componentType = componentType;
        this.config = config;
    }

    /**
     * The MBean is registered under the key type1 set to the component type before any component
     * is initialised, so components see the container's MBean already in place.
     */
    public void init(Logger logger, boolean useMBean) throws Exception {
        this.logger = logger;

        if (useMBean) {
            LinkedHashMap<String, String> nameKeyMap = new LinkedHashMap<String, String>();
            nameKeyMap.put("type1", getComponentType());
            this.mBean = Framework.registerMBean(Framework.makeMBean(this, null, nameKeyMap, Messages.getString("Container.ContainerMBeanName", new Object[] { getComponentType() })));
        }

        Component[] components = this.getAllComponents();

        if (components != null && components.length > 0) {
            for (int i = 0; i < components.length; i++) {
                components[i].init(logger);
            }
        }
    }

    /**
     * Components are destroyed first; the MBean field is cleared afterwards so a second destroy
     * call does not deregister it again.
     */
    public void destroy() {
        Component[] components = this.getAllComponents();

        if (components != null && components.length > 0) {
            for (int i = 0; i < components.length; i++) {
                components[i].destroy();
            }
        }

        if (this.mBean != null) {
            Framework.deRegisterMBean(this.mBean);
            this.mBean = null;
        }
    }

    /**
     * Does nothing when no config was supplied; otherwise the source label is built from the
     * capitalised type, e.g. "order" gives "Order@Container".
     */
    protected void printModifyLog(String name, Object oldValue, Object newValue) {
        if (this.config != null) {
            this.config.printModifyLog(this.getComponentType2() + "@Container", name, oldValue, newValue);
        }
    }

    @MBeanAttributeMethod
    public boolean isAction() {
        return action;
    }

    /**
     * Sets only the container's own flag, without logging and without touching the components.
     */
    public void _setAction(boolean active) {
        this.action = active;
    }

    /**
     * Only a real change is logged and pushed to each component through its _setAction, so
     * components are not logged individually.
     */
    @MBeanAttributeMethod
    public void setAction(boolean b) {
        boolean old = this.action;

        if (b != old) {
            this._setAction(b);

            this.printModifyLog("Action", old, b);

            Component[] components = this.getAllComponents();

            if (components != null) {
                for (int i = 0; i < components.length; i++) {
                    components[i]._setAction(b);
                }
            }
        }
    }

    public String getComponentType() {
        return componentType;
    }

    private String getComponentType2() {
        return EnUtility.toCapitalCase(getComponentType());
    }

    @MBeanAttributeMethod
    public boolean isStatistics() {
        return statistics;
    }

    /**
     * Unlike _setAction, this also pushes the value to every current component.
     */
    public void _setStatistics(boolean statistics) {
        this.statistics = statistics;

        Component[] components = this.getAllComponents();

        if (components != null) {
            for (int i = 0; i < components.length; i++) {
                components[i]._setStatistics(statistics);
            }
        }
    }

    @MBeanAttributeMethod
    public void setStatistics(boolean b) {
        boolean old = this.statistics;

        if (b != old) {
            this._setStatistics(b);

            this.printModifyLog("Statistics", old, b);
        }
    }

    @MBeanAttributeMethod
    public String getClassPath() {
        return classPath;
    }

    @MBeanAttributeMethod
    public void setClassPath(String classPath) {
        String old = this.classPath;

        // Null-safe inequality check: null to null counts as unchanged, null to a value or a value
        // to null counts as changed.
        if (classPath == null ? old != null : !classPath.equals(old)) {
            this.classPath = classPath;

            // An existing loader is updated in place; if initClassLoader has not run yet, only the
            // field is stored.
            if (this.classLoader != null) {
                this.classLoader.setClassPath(EnUtility.getRealString(classPath));
            }

            this.printModifyLog("Classpath", old, classPath);
        }
    }

    @MBeanAttributeMethod
    public boolean isAutoReload() {
        // Reports false when no class loader exists, and setAutoReload is then ignored.
        return this.classLoader == null ? false : classLoader.isReload();
    }

    @MBeanAttributeMethod
    public void setAutoReload(boolean autoReload) {
        if (this.classLoader != null) {
            boolean old = this.classLoader.isReload();

            if (autoReload != old) {
                this.classLoader.setReload(autoReload);

                this.printModifyLog("Autoreload", old, autoReload);
            }
        }
    }

    /**
     * Replaces the loader outright with a new one built from the path resolved against parentFile.
     */
    public void initClassLoader(String classPath, File parentFile) {
        this.classPath = classPath;
        this.classLoader = makeClassLoader(classPath, parentFile);
    }

    protected void dirty() {
        this.components = null;
    }

    public synchronized boolean addComponent(Component component) {
        return this.addComponent(-1, component);
    }

    /**
     * An index of -1 or one at or beyond the current size appends; any other negative index
     * reaches List.add and throws IndexOutOfBoundsException. A null component is rejected with
     * false.
     */
    public synchronized boolean addComponent(int index, Component component) {
        if (component != null) {
            if (index != -1 && index < this.componentList.size()) {
                this.componentList.add(index, component);
            } else {
                this.componentList.add(component);
            }

            component.setContainer(this);

            this.dirty();

            return true;
        }

        return false;
    }

    /**
     * Compares with equals via indexOf; the new component takes the old one's position and the old
     * one loses its container link.
     */
    public synchronized boolean replaceComponent(Component oldObj, Component newObj) {
        if (oldObj != null && newObj != null) {
            int idx = this.componentList.indexOf(oldObj);

            if (idx != -1) {
                this.componentList.set(idx, newObj);

                newObj.setContainer(this);
                oldObj.setContainer(null);

                this.dirty();

                return true;
            }
        }

        return false;
    }

    /**
     * Existing components are dropped without clearing their container link, unlike
     * clearComponent; a null array leaves the container empty.
     */
    public synchronized void setComponents(Component[] components) {
        this.componentList.clear();

        if (components != null) {
            for (int i = 0; i < components.length; i++) {
                this.componentList.add(components[i]);
                components[i].setContainer(this);
            }
        }

        this.dirty();
    }

    public synchronized int indexOfComponent(Component component) {
        return this.componentList.indexOf(component);
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside the list; a null component returns
     * null without changing anything.
     */
    public synchronized Component setComponent(int index, Component component) {
        if (component != null) {
            Component old = this.componentList.set(index, component);
            component.setContainer(this);

            if (old != null) {
                old.setContainer(null);
            }

            this.dirty();

            return old;
        }

        return null;
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside the list.
     */
    public synchronized Component removeComponent(int index) {

        Component component = this.componentList.remove(index);

        if (component != null) {
            component.setContainer(null);

            this.dirty();

            return component;
        }

        return null;
    }

    /**
     * Looks the component up by name and removes the first match only.
     */
    public synchronized Component removeComponent(String name) {
        Component component = this.getComponent(name);

        if (component != null) {
            if (this.removeComponent(component)) {
                return component;
            }
        }

        return null;
    }

    public synchronized boolean removeComponent(Component component) {

        if (component != null) {
            boolean re = this.componentList.remove(component);

            if (re) {
                component.setContainer(null);
                this.dirty();
            }

            return re;
        }

        return false;
    }

    /**
     * Each component is detached before the list is emptied, so no component keeps pointing at
     * this container.
     */
    public synchronized void clearComponent() {
        Iterator<?> iter = this.componentList.iterator();

        while (iter.hasNext()) {
            Component component = (Component) iter.next();

            component.setContainer(null);
        }

        this.componentList.clear();

        this.dirty();
    }

    public synchronized Component getComponent(int index) {
        return this.componentList.get(index);
    }

    /**
     * Linear scan returning the first component whose name equals the argument; a null name
     * returns null.
     */
    public synchronized Component getComponent(String name) {
        if (name == null) {
            return null;
        }

        Iterator<?> iter = this.componentList.iterator();

        while (iter.hasNext()) {
            Component component = (Component) iter.next();

            if (name.equals(component.getName())) {
                return component;
            }
        }

        return null;
    }

    public synchronized boolean existComponent(Component component) {
        return this.componentList.contains(component);
    }

    public synchronized int getComponentCount() {
        return this.componentList.size();
    }

    public synchronized boolean isEmpty() {
        return this.componentList.isEmpty();
    }

    public synchronized String getComponentLineText() {
        return this.getComponentLineText("->");
    }

    public synchronized String getComponentLineText(String sepa) {
        return getComponentLineStr(this.componentList, sepa);
    }

    private static String getComponentLineStr(List<Component> componentList, String sepa) {
        StringBuffer buffer = new StringBuffer();

        Iterator<Component> iter = componentList.iterator();

        while (iter.hasNext()) {
            Component component = iter.next();

            if (component.isInternal()) {
                continue;
            }

            if (buffer.length() > 0) {
                buffer.append(sepa);
            }

            buffer.append("[").append(component.getName());

            if (!component.action) {
                buffer.append("(D)");
            }

            buffer.append("]");
        }

        return buffer.toString();
    }

    /**
     * Returns null, not an empty array, when the list is empty, so callers must null-check; the
     * same array is returned until the next dirty() call.
     */
    public synchronized Component[] getAllComponents() {
        if (this.components == null && !this.componentList.isEmpty()) {
            this.components = this.componentList.toArray(new Component[this.componentList.size()]);
        }

        return this.components;
    }

    /**
     * Returns null for an empty list but an empty array when every component is internal.
     */
    public synchronized String[] getComponentNames() {
        if (componentList.isEmpty()) {
            return null;
        }

        ArrayList<String> list = new ArrayList<String>(this.componentList.size());

        for (int i = 0; i < this.componentList.size(); i++) {
            Component component = this.componentList.get(i);

            if (!component.isInternal()) {
                list.add(component.getName());
            }
        }

        return list.toArray(new String[list.size()]);
    }

    public Component makeComponent(String name, String classname) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        return makeComponent(name, classname, getClassLoader());
    }

    /**
     * Returns null when the name or class name is blank; the class must have an accessible
     * no-argument constructor and be a Component, or newInstance or the cast fails.
     */
    public static Component makeComponent(String name, String classname, ReloadClassFactory loader) throws ClassNotFoundException, InstantiationException, IllegalAccessException {

        if (!EnUtility.isBlank(name) && !EnUtility.isBlank(classname)) {
            Class<?> c = null;

            if (loader != null) {
                c = loader.loadClass(classname);
            } else {
                c = Container.class.getClassLoader().loadClass(classname);
            }

            Component component = (Component) c.newInstance();
            component.setName(name);
            return component;
        }

        return null;
    }

    /**
     * Blank paths yield a factory with an empty class path; each token is resolved against
     * parentFile and tokens that resolve to null are dropped.
     */
    public static ReloadClassFactory makeClassLoader(String classPath, File parentFile) {

        LinkedList<String> pathList = new LinkedList<String>();

        if (!EnUtility.isBlank(classPath)) {
            // Splits on the platform path separator, ':' on Unix-like systems and ';' on Windows.
            String[] tokens = EnUtility.splitString(EnUtility.getRealString(classPath), File.pathSeparatorChar);

            for (int i = 0; i < tokens.length; i++) {
                String token = tokens[i];
                File f = EnUtility.makeAbsolutePath(parentFile, token);

                if (f != null) {
                    pathList.add(f.getAbsolutePath());
                }
            }
        }

        ReloadClassFactory factory = new ReloadClassFactory(findClassLoader());
        factory.setClassPath(pathList.toArray(new String[pathList.size()]));

        return factory;
    }

    /**
     * Prefers the loader that loaded Container, then the thread's context loader, then the system
     * loader.
     */
    public final static ClassLoader findClassLoader() {
        ClassLoader classLoader = null;

        classLoader = Container.class.getClassLoader();

        if (classLoader != null) {
            return classLoader;
        }

        classLoader = Thread.currentThread().getContextClassLoader();

        if (classLoader != null) {
            return classLoader;
        }

        return ClassLoader.getSystemClassLoader();
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * Returns the live list; changes made through it bypass dirty(), so getAllComponents may keep
     * returning a stale array.
     */
    public List<Component> getComponentList() {
        return componentList;
    }

    @MBeanOperation
    public void clearStatisticsData() {
        Component[] components = this.getAllComponents();

        if (components != null) {
            for (int i = 0; i < components.length; i++) {
                components[i].clearStatisticsData();
            }
        }
    }

    public ReloadClassFactory getClassLoader() {
        return classLoader;
    }

    /**
     * Loads the component's class again through a new ExternalClassLoader over the current class
     * path; if that yields the very same Class object, nothing changed and false is returned.
     */
    public boolean reloadComponent(String componentName) throws Exception {

        if (EnUtility.isBlank(componentName)) {
            return false;
        }

        Component component = this.getComponent(componentName);

        if (component == null) {
            return false;
        }

        String classPath = this.classLoader.getClassPath();

        ExternalClassLoader classLoader = new ExternalClassLoader(findClassLoader(), classPath);

        Class<?> clazz = classLoader.loadClass(component.getClass().getName());

        if (clazz.equals(component.getClass())) {
            return false;
        }

        // The new instance copies the old one's state and counts the reload, then replaces it in
        // the same list position; only after a successful swap is the old one destroyed and the
        // new one initialised.
        Component componentNew = (Component) clazz.newInstance();
        componentNew.copyFrom(component);
        componentNew.incReloadedCount();

        boolean re = this.replaceComponent(component, componentNew);

        if (re) {
            component.destroy();
            componentNew.init(logger);

            if (logger.isInfo()) {
                logger.info(Messages.getString("Container.reloaded", new Object[] { this.getComponentType2(), componentName, EnUtility.getObjectID(component), EnUtility.getObjectID(componentNew) }));
            }
        }

        return re;
    }

    /**
     * Rebuilds the order from a comma-separated name list; blank and unknown names are ignored and
     * each name is used once. E.g. A,B,C,D with order "C, A, X" gives [C, A], then the leftovers B
     * and D are placed first: B,D,C,A. Fewer than two components returns false without change.
     */
    public synchronized boolean reorderComponent(String order) throws Exception {
        Component[] components = this.getAllComponents();

        if (components != null && components.length > 1) {
            String oldLine = this.getComponentLineText();

            LinkedHashMap<String, Component> map = new LinkedHashMap<String, Component>();

            for (int i = 0; i < components.length; i++) {
                map.put(components[i].getName(), components[i]);
            }

            LinkedList<Component> list = new LinkedList<Component>();

            String[] names = EnUtility.splitString(order, ',');

            for (int i = 0; i < names.length; i++) {
                String name = names[i];

                if (!EnUtility.isBlank(name)) {
                    Component component = map.remove(name.trim());

                    if (component != null) {
                        list.add(component);
                    }
                }
            }

            // components not named in the order keep their relative order and go first
            if (!map.isEmpty()) {
                names = map.keySet().toArray(new String[map.size()]);
                LinkedList<Component> temp = new LinkedList<Component>();

                for (int i = 0; i < names.length; i++) {
                    String name = names[i];

                    Component component = map.get(name.trim());

                    if (component != null) {
                        temp.add(component);
                    }
                }

                list.addAll(0, temp);
            }

            // setComponents re-links every component and calls dirty(), so the cached array
            // reflects the new order.
            this.setComponents(list.toArray(new Component[list.size()]));

            if (logger.isOn()) {
                String newLine = this.getComponentLineText();
                this.printModifyLog("Order", oldLine, newLine);
            }

            return true;
        }

        return false;
    }

    /**
     * Rejects a blank name, a blank class name or a name already in use, each with an exception;
     * the class is loaded through this container's class loader.
     */
    public ObjectName addComponent(int index, String name, String classname, boolean init) throws Exception {
        if (EnUtility.isBlank(name)) {
            throw new Exception(Messages.getString("Container.nameValueIsNull"));
        }

        if (EnUtility.isBlank(classname)) {
            throw new Exception(Messages.getString("Container.classnameIsNull"));
        }

        Component oldComp = this.getComponent(name);

        if (oldComp != null) {
            throw new Exception(Messages.getString("Container.componentAlreadyExist", new Object[] { name }));
        }

        Component component = makeComponent(name, classname);
        boolean re = this.addComponent(index, component);

        if (re) {
            // The container's current action and statistics flags are copied onto the new
            // component before init so it starts in the same mode as its siblings.
            if (init) {
                component._setAction(this.isAction());
                component._setStatistics(this.isStatistics());
                component.init(logger);
            }

            ObjectName on = component.getObjectName();

            if (logger != null && logger.isInfo()) {
                // The client address and user id come from thread-local request data and go only
                // into the info log.
                Client clientInfo = Client.getThreadLocalData();
                String client = clientInfo.clientAddress;
                String user = clientInfo.getId();
                logger.info(Messages.getString("Container.addedName", new Object[] { this.getComponentType2(), name, classname, on, client, user }));
            }

            return on;
        }

        return null;
    }

    /**
     * The component is removed from the list before destroy runs, so a failure in destroy still
     * leaves it out of the container.
     */
    public boolean deleteComponent(String name) {
        if (EnUtility.isBlank(name)) {
            return false;
        }

        Component processor = this.removeComponent(name);

        if (processor != null) {
            processor.destroy();

            if (this.config != null) {
                this.config.printModifyLog(this.getComponentType2() + "@Container", name, "-", Messages.getString("Container.removedLog"), null);
            }

            if (this.logger.isOn()) {
                Client clientInfo = Client.getThreadLocalData();
                String client = clientInfo.clientAddress;
                String user = clientInfo.getId();
                this.logger.info(Messages.getString("Container.removed", new Object[] { this.getComponentType2(), name, client, user }));
            }

            return true;
        }

        return false;
    }

    public BaseConfig getConfig() {
        return config;
    }

}
