/*
 * Static entry point that picks the JVM runtime helper when the class loads. It also creates,
 * registers and removes MBeans, resolves paths against a home directory and sends notifications.
 * Creation goes through EnResourceMBean, while registration and removal go through the shared
 * mbeanFactory. These helpers treat a null factory, logger or MBean as disabled and skip that
 * work. The home directory is the branding's product home or, when that is null, the folder of the
 * jar containing this class.
 */
package kr.obnetec.framework;

import java.io.File;
import java.util.Map;

import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;

import kr.obnetec.log.Logger;
import kr.obnetec.management.mbean.EnMBean;
import kr.obnetec.management.mbean.EnMBeanFactory;
import kr.obnetec.management.mbean.EnResourceMBean;
import kr.obnetec.management.mbean.MBeanAttributeMethod;
import kr.obnetec.management.mbean.MBeanNotification;
import kr.obnetec.util.EnUtility;

public class Framework extends Base {
    /**
     * Set by the static initializer and non-null after class load, because getRuntime falls back
     * to a new EnRuntime15.
     */
    public static EnRuntime runtime;

    public static EnMBean mBean;

    public static Logger logger;

    public static Logger mbeanLogger;

    public static EnMBeanFactory mbeanFactory;

    public static final String mBeanTypeName = "Instance";

    public static final String MESSAGE_CODE_ERROR = "E";

    public static final String MESSAGE_CODE_WARN = "W";

    public static final String MESSAGE_CODE_MESSAGE = "M";

    public static final String MODE_DEVELOPMENT = "D";

    public static final String MODE_PRODUCTION = "P";

    static {
        // The system property is set just before each initRuntime call, so initRuntime never falls
        // back to the manifest here, and any value given on the command line is overwritten. The
        // 1.6 class is tried first, then the 1.5 one.
        ClassLoader cl = Framework.class.getClassLoader();

        System.setProperty(EnRuntimeManager.PROPS_NAME, EnRuntimeManager.JAVA16_RUNTIME_NAME);

        if (EnRuntimeManager.initRuntime(cl) == null) {
            System.setProperty(EnRuntimeManager.PROPS_NAME, EnRuntimeManager.JAVA15_RUNTIME_NAME);

            EnRuntimeManager.initRuntime(cl);
        }

        runtime = EnRuntimeManager.getRuntime();
    }

    public static EnMBean makeMBean(Object obj, String name, String desc) throws Exception {
        return makeMBean(obj, name, null, desc);
    }

    public static EnMBean makeMBean(Object obj, String name, Map<String, String> nameKeyValue, String desc) throws Exception {

        // This anonymous subclass sends the MBean's internal log messages to mbeanLogger at info
        // level, and drops them when that logger is null or info is off.
        return new EnResourceMBean(obj, mBeanTypeName, name, nameKeyValue, desc) {
            protected void printLog(String message, Throwable e) {
                if (mbeanLogger != null) {
                    if (mbeanLogger.isInfo()) {
                        mbeanLogger.info(message, e, false);
                    }
                }
            }
        };
    }

    /**
     * Returns the instance the factory hands back, which callers should keep instead of the
     * argument; returns null when the bean or the factory is missing.
     */
    public static EnMBean registerMBean(EnMBean mBean) throws Exception {
        if (mBean == null || mbeanFactory == null) {
            return null;
        }

        mBean = mbeanFactory.registerMBean(mBean);

        if (logger != null) {
            if (logger.isDebug()) {
                logger.debug(Messages.getString("EnJavaagent.addMBean", new Object[]{mBean.getObjectName(), EnUtility.getObjectID(mBean)}));
            }
        }
        return mBean;
    }

    public static void deRegisterMBean(EnMBean mBean) {
        if (mBean == null || mbeanFactory == null) {
            return;
        }

        try {
            // The object name is read before deregistration so the debug message can still show
            // it.
            ObjectName on = mBean.getObjectName();

            mbeanFactory.deRegisterMBean(mBean);

            if (logger != null) {
                if (logger.isDebug()) {
                    logger.debug(Messages.getString("EnJavaagent.removeMBean", new Object[]{on, EnUtility.getObjectID(mBean)}));
                }
            }
        } catch (InstanceNotFoundException e) {
            // NOOP
        } catch (Exception e) {
            // A bean that is already gone counts as removed and is ignored above; other failures
            // are logged only when a logger exists.
            if (logger != null) {
                logger.error(Messages.getString("EnJavaagent.removeMBeanFail", new Object[]{mBean.getObjectName()}), e);
            }
        }
    }

    /**
     * Resolves path against getHomeFile through EnUtility.makeAbsolutePath; returns null when that
     * yields null.
     */
    public static String getRealPath(String path) {
        File file = EnUtility.makeAbsolutePath(getHomeFile(), path);

        if (file == null) {
            return null;
        }

        return file.getAbsolutePath();
    }

    public static File getHomeFile() {
        String home = branding.getProductHome();

        if (home != null) {
            return new File(home);
        }

        // Falls back to the directory of the jar that contains Framework.
        return new File(EnUtility.findJarPath(null, Framework.class.getName().replace('.', '/') + ".class")).getParentFile();
    }

    @MBeanAttributeMethod
    public static String getHome() {
        String home = branding.getProductHome();

        if (home != null) {
            return home;
        }

        // Same fallback as getHomeFile, returned as a string path.
        return new File(EnUtility.findJarPath(null, Framework.class.getName().replace('.', '/') + ".class")).getParent();
    }

    @MBeanNotification()
    public static void sendMessage(String type, String message, String from) {
        // Does nothing when mBean is null.
        if (mBean != null) {
            mBean.sendNotification(type, message, from);
        }
    }
}
