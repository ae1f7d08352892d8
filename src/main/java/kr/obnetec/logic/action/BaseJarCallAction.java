/*
 * Runs a class from a JAR file named at call time, either through its static main(String[]) or as
 * a nested Action, depending on what the subclass's getType returns. init captures the path, class
 * and argument settings plus any actionProperty.* entries. executeAction resolves them against the
 * call's variables, then reuses or rebuilds a URLClassLoader per JAR path and, for the action
 * form, a cached Action instance per JAR path and class. Both caches are keyed to the JAR's
 * last-modified time, so any change to that time makes the next call close the old loader or
 * destroy the old action and build new ones. destroy releases whatever is still cached.
 */
package kr.obnetec.logic.action;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kr.obnetec.common.Substitution;
import kr.obnetec.logic.Action;
import kr.obnetec.logic.BaseAction;
import kr.obnetec.logic.ExceptionInfo;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.LogicException;
import kr.obnetec.logic.LogicExecuteContext;
import kr.obnetec.logic.LogicHandler;
import kr.obnetec.util.EnUtility;

abstract public class BaseJarCallAction extends BaseAction {
    /**
     * Decides the call form: TYPE_ACTION selects the Action path in executeAction, and any other
     * value, TYPE_MAIN included, selects the main path.
     */
    abstract public String getType();
    public static final String TYPE_MAIN = "m";
    public static final String TYPE_ACTION = "a";

    public static final String PATH_PROPS_NAME = "path";
    public static final String CLASS_PROPS_NAME = "class";
    public static final String ARGS_PROPS_NAME = "arguments";
    public static final String ACTION_PROPS_PROPS_NAME = "actionProperties";

    /**
     * Settings built in init and turned into text with getText(variables) on every executeAction
     * call, so each call may target a different JAR, class or argument list.
     */
    protected Substitution path;
    protected Substitution clazz;
    protected Substitution arguments;

    /**
     * Properties handed to each nested Action's init, taken from the actionProperty.* entries with
     * that prefix stripped; null when init found none.
     */
    protected Map<String, String> actionProperties;

    /**
     * Upper bound on entries per cache; both removeEldestEntry overrides below read this field, so
     * one limit applies to both tables.
     */
    private int cacheSizeMax = 5000;

    /**
     * Class loaders keyed by the resolved JAR path. The LinkedHashMap keeps insertion order, so
     * removeEldestEntry drops the oldest inserted entry once a put pushes the size past
     * cacheSizeMax. The synchronized wrapper guards single calls, and the get-then-put sequence in
     * executeAction and the sweep in destroy also lock the map itself.
     */
    private Map<String, ClassLoaderCacheEntry> classLoaderCacheTable = Collections.synchronizedMap(new LinkedHashMap<String, ClassLoaderCacheEntry>() {
        protected boolean removeEldestEntry(Map.Entry<String, ClassLoaderCacheEntry> eldest) {
            if (size() > cacheSizeMax)
                return true;
            return false;
        }
    });
    
    /**
     * Action instances keyed by the resolved JAR path and class name.
     */
    private Map<String, ActionCacheEntry> actionCacheTable = Collections.synchronizedMap(new LinkedHashMap<String, ActionCacheEntry>() {
        // Same insertion-order eviction as the class loader table: with the limit of 5000, the put
        // that adds a 5001st distinct key drops the first key inserted.
        protected boolean removeEldestEntry(Map.Entry<String, ActionCacheEntry> eldest) {
            if (size() > cacheSizeMax)
                return true;
            return false;
        }
    });

    /**
     * Pairs a loader with the JAR's last-modified time at creation; a later call reuses the loader
     * only when the file's time still equals this value.
     */
    class ClassLoaderCacheEntry {
        URLClassLoader classLoader;
        long lastmodified;

        ClassLoaderCacheEntry(URLClassLoader classLoader, long lastmodified) {
            this.classLoader = classLoader;
            this.lastmodified = lastmodified;
        }

        /**
         * close is looked up and invoked reflectively, and every failure is ignored, so closing an
         * entry never throws to the caller.
         */
        void close() {
            if (classLoader != null) {
                try {
                    Method method = classLoader.getClass().getMethod("close");
                    method.invoke(classLoader);
                } catch(Exception e) {
                }
            }
        }
    }

    /**
     * Pairs a nested Action with the JAR time it was created for; destroy forwards to the action's
     * own destroy.
     */
    class ActionCacheEntry {
        Action action;
        long lastmodified;

        ActionCacheEntry(Action action, long lastmodified) {
            this.action = action;
            this.lastmodified = lastmodified;
        }

        void destroy() {
            if(action != null)
                action.destroy();
        }
    }

    /**
     * Builds the three Substitution settings whether or not their properties are present;
     * validateError checks path and class afterwards. Keys starting with actionProperty. are
     * copied with the prefix removed, in the iteration order of the incoming map, so
     * actionProperty.mode=fast becomes mode=fast.
     */
    @Override
    public void init(LogicHandler handler, String id, Map<String, String> properties) throws LogicException {
        super.init(handler, id, properties);

        this.path = new Substitution(properties.get(PATH_PROPS_NAME));
        this.clazz = new Substitution(properties.get(CLASS_PROPS_NAME));
        this.arguments = new Substitution(properties.get(ARGS_PROPS_NAME));

        // Stays null unless at least one key carries the prefix, so the nested action then
        // receives null rather than an empty map.
        Map<String, String> actionProps = null;
        String[] names = properties.keySet().toArray(new String[properties.size()]);
        if (names != null) {
            String prefix = "actionProperty.";
            int prefixLength = prefix.length();
            for (int i = 0; i < names.length; i++) {
                if (names[i].startsWith(prefix)) {
                    if (actionProps == null)
                        actionProps = new LinkedHashMap<String, String>();

                    String value = properties.get(names[i]);
                    actionProps.put(names[i].substring(prefixLength), value);
                }
            }
        }

        this.actionProperties = actionProps;
    }

    /**
     * Runs the base cleanup, then closes every cached class loader and destroys every cached
     * action. Keys are copied into an array and the table lock is held, so concurrent calls cannot
     * change a table during the sweep. A failure in one entry is swallowed and does not stop the
     * rest.
     */
    public void destroy() {
        super.destroy();

        synchronized(classLoaderCacheTable) {
            String[] ids = classLoaderCacheTable.keySet().toArray(new String[classLoaderCacheTable.size()]);
            for (String id : ids) {
                ClassLoaderCacheEntry entry = classLoaderCacheTable.get(id);
                if(entry != null) {
                    try{ entry.close(); }catch(Throwable e){}
                }
            }
        }

        synchronized(actionCacheTable) {
            String[] ids = actionCacheTable.keySet().toArray(new String[actionCacheTable.size()]);
            for (String id : ids) {
                ActionCacheEntry entry = actionCacheTable.get(id);
                if(entry != null) {
                    try{ entry.destroy(); }catch(Throwable e){}
                }
            }
        }
    }

    /**
     * True only for TYPE_ACTION; isMainType is its negation, so every other type string runs main.
     */
    public boolean isActionType() {
        return TYPE_ACTION.equals(getType());
    }

    public boolean isMainType() {
        return !isActionType();
    }

    /**
     * Returns the base class's message first if it has one, then rejects a blank path or class;
     * null means valid. Arguments may be blank, which gives main an empty array.
     */
    public String validateError() {
        String message = super.validateError();
        if (!EnUtility.isBlank(message)) {
            return message;
        }

        if (path.isBlank()) {
            return Messages.getString("JarCallAction.pathIsBlank");
        }
        if (clazz.isBlank()) {
            return Messages.getString("JarCallAction.classIsBlank");
        }

        return null;
    }

    /**
     * Resolves the settings, checks that the JAR exists, takes a class loader from the cache or
     * builds one, loads the class, then invokes its public static main or runs it as a cached
     * Action. The main form always returns null, and the Action form returns what the nested
     * action returns.
     */
    public String executeAction(Map<String, Object> variables, ExecuteMonitor monitor, LogicExecuteContext context) throws Exception
    {
        String pathLocal = path.getText(variables);
        // Each resolved value is logged at debug level only when existTag is true for that
        // setting.
        if (monitor != null && monitor.isLogModDebug() && path.existTag()) {
            monitor.debug(Messages.getString("JarCallAction.settingFixed", PATH_PROPS_NAME, path, pathLocal));
        }
        String classLocal = clazz.getText(variables);
        if (monitor != null && monitor.isLogModDebug() && clazz.existTag()) {
            monitor.debug(Messages.getString("JarCallAction.settingFixed", CLASS_PROPS_NAME, clazz, classLocal));
        }
        String argumentsLocal = arguments.getText(variables);
        if (monitor != null && monitor.isLogModDebug() && arguments.existTag()) {
            monitor.debug(Messages.getString("JarCallAction.settingFixed", ARGS_PROPS_NAME, arguments, argumentsLocal));
        }

        // Blank arguments leave args empty, so main then receives an empty array.
        String[] args = new String[0];
        // Non-blank text is split on the space character by EnUtility.splitString3, and the pieces
        // become main's argument array; the Action form does not use them.
        if (!EnUtility.isBlank(argumentsLocal))
            args = EnUtility.splitString3(argumentsLocal, ' ');

        // A missing file fails here with LogicException before either cache is consulted.
        File jarFile = new File(pathLocal);
        if (!jarFile.exists())
            throw new LogicException(Messages.getString("JarCallAction.jarFileNotExist", pathLocal));

        // JARファイルの最終変更日時を取得する
        long jarLastModified = jarFile.lastModified();
        // The try exists to unwrap InvocationTargetException raised by the reflective main call
        // and the fallback execute calls below.
        try {
            if (monitor != null && monitor.isLogModTrace()) {
                monitor.trace(Messages.getString("JarCallAction.jar", jarFile.getAbsolutePath()));
            }
            if (monitor != null && monitor.isLogModTrace()) {
                monitor.trace(Messages.getString("JarCallAction.arguments", argumentsLocal));
            }

            URLClassLoader cl = null;
            // Lookup, timestamp check and replacement run under one lock on the table, so two
            // threads calling with the same path cannot both build a loader.
            synchronized (classLoaderCacheTable) {
            ClassLoaderCacheEntry cacheEntry = classLoaderCacheTable.get(pathLocal);
            if(cacheEntry != null) {
                // JARファイルの最終変更日時が前回と同じ場合、キャッシュを使う
                if(cacheEntry.lastmodified == jarLastModified) {
                    cl = cacheEntry.classLoader;
                } 
                // JARファイルの最終変更日時が前回と異なる場合、
                else {
                    if(monitor != null && monitor.isLogModTrace()) {
                        monitor.trace(Messages.getString("JarCallAction.jarFileModified", pathLocal, EnUtility.getObjectID(cacheEntry.classLoader)));
                    }

                    // 前回のクラスローダをクローズして、解放する
                    cacheEntry.close();
                }
            }

            // cl is still null either on a cache miss or after the stale loader was closed; the
            // new entry then replaces the old one under the same key.
            if (cl == null) {
                // Parent loader order is the monitor's context loader, then the thread's, then the
                // system loader. URLClassLoader delegates parent-first, so a class present in the
                // parent is loaded from there rather than from the JAR.
                ClassLoader parentCl = monitor!=null? monitor.getContextClassLoader() : null;
                if (parentCl == null)
                    parentCl = Thread.currentThread().getContextClassLoader();
                if (parentCl == null)
                    parentCl = ClassLoader.getSystemClassLoader();

                cl = new URLClassLoader(new URL[]{ jarFile.toURI().toURL() }, parentCl);

                cacheEntry = new ClassLoaderCacheEntry(cl, jarFile.lastModified());
                classLoaderCacheTable.put(pathLocal, cacheEntry);

                if (monitor != null && monitor.isLogModTrace()) {
                    monitor.trace(Messages.getString("JarCallAction.cacheMiss", pathLocal, EnUtility.getObjectID(cl)));
                }
            }
            }

            // Loading runs outside the lock; ClassNotFoundException propagates unchanged and is
            // one of the types getDefaultExceptionInfos lists.
            Class c = cl.loadClass(classLocal);
            if (monitor != null && monitor.isLogModTrace()) {
                monitor.trace(Messages.getString("JarCallAction.class", c));
            }

            if(isMainType()) {
                // getMethod finds only public methods, so a non-public main fails here with
                // NoSuchMethodException; the modifier check below catches a public main that is
                // not static.
                Method m = c.getMethod("main", String[].class);
                if (monitor != null && monitor.isLogModTrace()) {
                    monitor.trace(Messages.getString("JarCallAction.method", m));
                }

                int modifier = m.getModifiers();
                if (!Modifier.isStatic(modifier) || !Modifier.isPublic(modifier)) {
                    throw new LogicException(Messages.getString("JarCallAction.invalidMainMethod",classLocal, Modifier.toString(modifier)));
                }

                // The array is wrapped in an Object[] so invoke passes it as the single String[]
                // parameter instead of spreading its elements as separate arguments.
                m.invoke(null, new Object[]{args});

                return null;
            }
            // run as action
            else {
                // A class that does not implement Action is refused with InstantiationException
                // before any instance is made or cached.
                if(!Action.class.isAssignableFrom(c)) {
                    throw new InstantiationException(Messages.getString("JarCallAction.invalidActionClass",classLocal));
                }

                Action action = null;

                // The key joins JAR path and class with !, e.g. lib/tool.jar!pkg.Task, so one JAR
                // can back several cached actions. Lookup, stale check and creation share the
                // table lock.
                synchronized (actionCacheTable) {
                ActionCacheEntry actionCacheEntry = actionCacheTable.get(pathLocal + "!" + classLocal);
                if(actionCacheEntry != null) {
                    // JARファイルの最終変更日時が前回と同じ場合、キャッシュを使う
                    if(actionCacheEntry.lastmodified == jarLastModified) {
                        action = actionCacheEntry.action;
                    } 
                    // JARファイルの最終変更日時が前回と異なる場合、
                    else {
                        if(monitor != null && monitor.isLogModTrace()) {
                            monitor.trace(Messages.getString("JarCallAction.actionClassModified",
                                classLocal, EnUtility.getObjectID(actionCacheEntry.action.getClass()), EnUtility.getObjectID(actionCacheEntry.action)));
                        }

                        // 前回のアクションを破棄する
                        actionCacheEntry.destroy();
                    }
                }

                if(action == null) {
                    // The instance comes from the no-argument constructor and is initialized with
                    // this action's handler, id and actionProperties, once, when it enters the
                    // cache.
                    action = (Action)c.newInstance();
                    action.init(handler, id, this.actionProperties);

                    actionCacheEntry = new ActionCacheEntry(action, jarLastModified);
                    actionCacheTable.put(pathLocal + "!" + classLocal, actionCacheEntry);
                }
                }

                // execute runs after the lock is released, so one cached instance may be executed
                // by several threads at once.
                try {
                    return action.execute(variables, monitor, context);
                }catch(AbstractMethodError e){
                    // fall back to executeAction(Map, ExecuteMonitor), then execute(Map, ExecuteMonitor)
                    try {
                        // The older methods are looked up by name among the loaded class's public
                        // methods; their result must be a String or null, or the cast throws
                        // ClassCastException.
                        Method oldMethod = c.getMethod("executeAction", new Class[]{ Map.class, ExecuteMonitor.class } );
                        Object result= oldMethod.invoke(action, new Object[]{ variables, monitor });
                        return (String)result;
                    }catch(NoSuchMethodException e2) {
                        Method oldMethod = c.getMethod("execute", new Class[]{ Map.class, ExecuteMonitor.class } );
                        Object result= oldMethod.invoke(action, new Object[]{ variables, monitor });
                        return (String)result;
                    }
                }

                
            }

        }catch(InvocationTargetException e) {
            // Only an Exception cause is rethrown on its own; an Error cause or a null cause lets
            // the wrapper propagate.
            Throwable cause = e.getCause();
            if(cause != null && cause instanceof Exception) {
                throw (Exception)cause;
            }

            throw e;
        }
    }

    /**
     * Adds, after the base entries, the reflection failures this action can raise, each with its
     * description text.
     */
    protected void getDefaultExceptionInfos(Set<ExceptionInfo> set) {
        super.getDefaultExceptionInfos(set);

        set.add(new ExceptionInfo(NoSuchMethodException.class, Messages.getString("JarCallAction.noSuchMethodDesc")));
        set.add(new ExceptionInfo(ClassNotFoundException.class, Messages.getString("JarCallAction.classNotFoundDesc")));
        set.add(new ExceptionInfo(IllegalAccessException.class, Messages.getString("JarCallAction.illegalAccessDesc")));
        set.add(new ExceptionInfo(InvocationTargetException.class, Messages.getString("JarCallAction.invocationTargetDesc")));
        set.add(new ExceptionInfo(InstantiationException.class, Messages.getString("JarCallAction.instantiationDesc")));
    }

    /**
     * Returns the map given to nested actions; null when init found no actionProperty.* keys.
     */
    public Map<String, String> getActionProperties() {
        return actionProperties;
    }
    /**
     * Cached instances are not re-initialized, so only actions created after this call receive the
     * new map.
     */
    public void setActionProperties(Map<String, String> actionProperties) {
        this.actionProperties = actionProperties;
    }
}
