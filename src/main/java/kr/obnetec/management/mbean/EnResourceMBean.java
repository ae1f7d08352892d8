package kr.obnetec.management.mbean;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;

import kr.obnetec.management.MBeanUtility;
import kr.obnetec.util.EnBeanUtility;
import kr.obnetec.util.EnUtility;

/**
 * EnResourceMBean is a base class of EnMBean.<br>
 * Use annotations to make MBeanInfo. (@MBeanOperation, @MBeanNotification,
 * @MBeanAttribute, @MBeanAttributeMethod)<br>
 * This implements NotificationBroadcaster using NotificationBroadcasterSupport.
 * 
 * @see EnMBean
 * @see MBeanOperation
 * @see MBeanNotification
 * @see MBeanAttribute
 * @see MBeanAttributeMethod
 *
 */
public abstract class EnResourceMBean extends NotificationBroadcasterSupport implements EnMBean {

	/**
	 * Built-once metadata per bean class, shared by every instance of that class and never
	 * removed. The description and member lists come from the first instance constructed for a
	 * class; later instances reuse them and their own desc is ignored. All access is guarded by
	 * locking on this map.
	 */
	private static final LinkedHashMap<Class, BeanInfo> MBEAN_INFO_POOL = new LinkedHashMap<Class, BeanInfo>();

	private ObjectName objectName;
	private Class beanClass;
	private Object bean;
	private String type;
	private String name;
	private Map<String, String> nameKeyValue;
	private MBeanInfo mBeanInfo;
	private BeanInfo beanInfo;

	private _NotificationSender notificationSender;

	private boolean isNotiAdded = false;

	/**
	 * Make a MBean itself.
	 * 
	 * @param name
	 *            This is used to make objectName.
	 * @param desc
	 *            This is a description for this MBean.
	 * @throws MBeanException
	 *             If cannot make mBeanInfo
	 */
	public EnResourceMBean(String name, String desc) throws MBeanException {
		// A null bean makes this MBean's own public annotated members the management interface.
		this(null, null, name, null, desc);
	}

	/**
	 * Make a MBean that has a bean.
	 * 
	 * @param bean
	 *            MBeanAttribute, MBeanAttributeMethod, MBeanOperation,
	 *            MBeanNotification annotations will be analyzed. If bean is
	 *            null, use this MBean itself.
	 * @param name
	 *            This is used to make objectName.
	 * @param desc
	 *            This is a description for this MBean.
	 * @throws MBeanException
	 *             If cannot make mBeanInfo
	 */
	public EnResourceMBean(Object bean, String name, String desc) throws MBeanException {
		this(bean, null, name, null, desc);
	}

	/**
	 * Make a MBean that has a bean.
	 * 
	 * @param bean
	 *            MBeanAttribute, MBeanAttributeMethod, MBeanOperation,
	 *            MBeanNotification annotations will be analyzed. If bean is
	 *            null, use this MBean itself.
	 * @param type
	 *            This is used to make objectName.
	 * @param name
	 *            This is used to make objectName.
	 * @param desc
	 *            This is a description for this MBean.
	 * @throws MBeanException
	 *             If cannot make mBeanInfo
	 */
	public EnResourceMBean(Object bean, String type, String name, String desc) throws MBeanException {
		this(bean, type, name, null, desc);
	}

	/**
	 * Make a MBean that has a bean.
	 * 
	 * @param bean
	 *            MBeanAttribute, MBeanAttributeMethod, MBeanOperation,
	 *            MBeanNotification annotations will be analyzed. If bean is
	 *            null, use this MBean itself. If bean is a Class, only its
	 *            static methods and fields are analyzed.
	 * @param type
	 *            This is used to make objectName.
	 * @param name
	 *            This is used to make objectName.
	 * @param nameKeyValue
	 *            You can add more properties in objectName.
	 * @param desc
	 *            This is a description for this MBean.
	 * @throws MBeanException
	 *             If cannot make mBeanInfo
	 */
	public EnResourceMBean(Object bean, String type, String name, Map<String, String> nameKeyValue, String desc)
					throws MBeanException {
		super();

		// initialize variables
		bean = bean != null ? bean : this;
		// A Class argument means there is no target instance. Only static methods and fields are
		// scanned, and reflective calls later run with a null target, which Method.invoke accepts
		// for static methods.
		if (bean instanceof Class) {
			this.bean = null;
			this.beanClass = (Class) bean;
		} else {
			this.bean = bean;
			this.beanClass = bean.getClass();
		}

		this.type = type;
		this.name = name;
		this.nameKeyValue = nameKeyValue;

		// new notification _NotificationSender implements NotificationSender
		this.notificationSender = new _NotificationSender();

		try {
			// make MBeanInfo, reusing the pooled beanInfo of the bean class
			synchronized (MBEAN_INFO_POOL) {
				// A pool hit skips the whole annotation scan, so annotation changes on an
				// already-pooled class are not seen until the class is loaded again.
				beanInfo = MBEAN_INFO_POOL.get(beanClass);
				if (beanInfo == null) { // if not exist, make beanInfo
					beanInfo = new BeanInfo();
					beanInfo.name = beanClass.getName();
					beanInfo.desc = desc;

					// MBeanAttributeMethod, MBeanOperation, MBeanNotification
					Method[] methods = beanClass.getMethods();
					// getMethods() returns public methods only, including inherited ones.
					// Non-public annotated methods are never exposed. The iteration order is
					// unspecified.
					for (Method method : methods) {
						boolean isStatic = Modifier.isStatic(method.getModifiers());

						// If there is no target bean, only static methods are used.
						if (this.bean == null && isStatic == false) continue;

						// find MBeanAttributeMethod annotation
						MBeanAttributeMethod attrMethodAnnotation = method
										.getAnnotation(MBeanAttributeMethod.class);
						// One method may carry several of these annotations; each is processed on
						// its own.
						if (attrMethodAnnotation != null) { // MBeanAttributeMethod
							makeAttributeInfo(beanInfo, method, attrMethodAnnotation);
						}

						// find MBeanOperation annotation
						MBeanOperation methodAnnotation = method.getAnnotation(MBeanOperation.class);
						if (methodAnnotation != null) { // MBeanOperation
							makeOperationInfo(beanInfo, method, methodAnnotation);
						}

						// find MBeanNotification annotation
						MBeanNotification notiAnnotation = method
										.getAnnotation(MBeanNotification.class);
						if (notiAnnotation != null) {
							makeNotificationInfo(beanInfo, method, notiAnnotation);
						}
					}

					// MBeanAttribute
					Field[] fields = beanClass.getFields();
					// Fields are scanned after methods. A field whose name exactly equals a
					// method-derived attribute name (such as a field named "Count" next to
					// getCount) is therefore ignored, because the method entry is already
					// registered.
					for (Field field : fields) {
						// If there is no target bean, only static fields are used.
						if (this.bean == null && Modifier.isStatic(field.getModifiers()) == false) continue;

						// find MBeanAttribute annotation
						MBeanAttribute fieldAnnotation = field.getAnnotation(MBeanAttribute.class);
						if (fieldAnnotation != null) {
							makeAttributeInfo(beanInfo, field, fieldAnnotation);
						}
					}

					// put in bean pool for reuse
					MBEAN_INFO_POOL.put(beanClass, beanInfo);
				}

				// add NotificationSender to bean if notifications are declared and bean is NotificationSource
				isNotiAdded = !beanInfo.notifications.isEmpty();
				// The sender is attached only when at least one notification is declared.
				// mBeanDeregistered relies on isNotiAdded to detach it again.
				if (isNotiAdded && bean instanceof NotificationSource) {
					((NotificationSource) bean).addNotificationSender(notificationSender);
				}

				// generate MBeanInfo itself.
				mBeanInfo = beanInfo.makeMBeanInfo();
			}
		} catch (Exception e) {
			// Non-open attribute types, invalid attribute methods and reflection failures all end
			// here. The pool put is skipped on failure, so the next construction for the same
			// class scans again.
			throw new MBeanException(e, Messages.getString("EnResourceMBean.cannotMakeMBean")); //$NON-NLS-1$
		}
	}

	/**
	 * This is for MBean log. This function is called in every fail operation.
	 * 
	 * @param msg
	 *            Log msg
	 */
	protected void printLog(String msg) {
		this.printLog(msg, null);
	}

	/**
	 * This is for MBean log. This function is called in every fail operation.
	 * 
	 * @param msg
	 *            Log msg.
	 * @param e
	 *            The cause; may be null.
	 */
	protected abstract void printLog(String msg, Throwable e);

	/**
	 * NotificationSender implementation.
	 * 
	 */
	private class _NotificationSender implements NotificationSender {

		private long seq;

		/**
		 * The first call returns 1. After Long.MAX_VALUE the counter restarts at 0.
		 */
		private long nextSeq() {
			if (seq >= Long.MAX_VALUE) seq = 0;
			else seq++;
			return seq;
		}

		/**
		 * just forwarding notification to super's sendNotification
		 * 
		 * @see javax.management.NotificationBroadcasterSupport#sendNotification(Notification)
		 */
		public void sendNotification(Notification notification) {
			// Failures are logged, never thrown, so code in the bean that emits notifications is
			// not disturbed by broadcast problems.
			try {
				EnResourceMBean.this.sendNotification(notification);
			} catch (Exception e) {
				EnResourceMBean.this.printLog(
								Messages.getString("EnResourceMBean.cannotSendNoti"), e); //$NON-NLS-1$
			}
		}

		/**
		 * make notification and then sendNotification(notification)
		 * 
		 * @see EnMBean#sendNotification(String, String, Object)
		 */
		public void sendNotification(String type, String msg, Object data) {
			try {
				// The source is the registered ObjectName. Before registration or after
				// deregistration it is null, and Notification (an EventObject) rejects a null
				// source. The notification is then dropped and only logged.
				Notification notification = new Notification(type, getObjectName(), nextSeq(),
								System.currentTimeMillis(), msg);
				notification.setUserData(data);
				this.sendNotification(notification);
			} catch (Exception e) {
				EnResourceMBean.this.printLog(
								Messages.getString("EnResourceMBean.cannotSendNoti"), e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * MBeanInfo container
	 * 
	 */
	private static class BeanInfo {
		private String name;
		private String desc;

		private final LinkedHashMap<String, AttributeInfo> attributes = new LinkedHashMap<String, AttributeInfo>();
		private final LinkedList<OperationInfo> operations = new LinkedList<OperationInfo>();
		private final LinkedHashMap<String, NotificationInfo> notifications = new LinkedHashMap<String, NotificationInfo>();

		private MBeanInfo mBeanInfo;

		/**
		 * make MBeanInfo and return
		 * 
		 * @return MBeanInfo
		 */
		private synchronized MBeanInfo makeMBeanInfo() {
			// Built once and cached. Since the BeanInfo is pooled, every instance of the class
			// returns the same MBeanInfo object.
			if (mBeanInfo == null) {
				// make attributes info
				MBeanAttributeInfo[] attrInfos = new MBeanAttributeInfo[attributes.size()];
				// Attributes keep LinkedHashMap insertion order: method-derived ones first, then
				// fields.
				String[] names = attributes.keySet().toArray(new String[0]);
				for (int i = 0; i < names.length; i++) {
					AttributeInfo info = attributes.get(names[i]);
					attrInfos[i] = info.makeMBeanInfo();
				}

				// make Operation info
				MBeanOperationInfo[] operationInfos = new MBeanOperationInfo[operations.size()];
				for (int i = 0; i < operationInfos.length; i++) {
					operationInfos[i] = operations.get(i).makeMBeanInfo();
				}

				// make notification info
				MBeanNotificationInfo[] notificationInfos = new MBeanNotificationInfo[notifications
								.size()];
				Set<String> notiNameSet = notifications.keySet();
				int i = 0;
				for (String name : notiNameSet) {
					NotificationInfo notiInfo = notifications.get(name);
					notificationInfos[i++] = notiInfo.makeMBeanInfo();
				}

				// new MBeanInfo
				mBeanInfo = new MBeanInfo(name, desc, attrInfos, new MBeanConstructorInfo[0],
								operationInfos, notificationInfos);
			}
			return mBeanInfo;
		}

		/**
		 * find operation info
		 * 
		 * @param actionName
		 *            action method name
		 * @param signature
		 *            parameter types
		 * @return matching operation info, or null
		 */
		private OperationInfo findOperationInfo(String actionName, String[] signature) {
			// Overloads are told apart by the exact signature. Type names use Class.getName()
			// form, for example "int", "java.lang.String" or "[I". The first match in
			// declaration-scan order wins.
			for (OperationInfo info : operations) {
				if (info.method != null && info.method.getName().equals(actionName)
								&& info.paramTypes.length == signature.length) {
					boolean isMatched = true;
					for (int i = 0; i < signature.length; i++) {
						if (signature[i].equals(info.paramTypes[i]) == false) {
							isMatched = false;
							break;
						}
					}

					if (isMatched) {
						return info;
					}
				}
			}
			return null;
		}
	}

	/**
	 * notification info container
	 * 
	 * @MBeanNotification associated info
	 * 
	 */
	private static class NotificationInfo {
		/**
		 * A HashSet, so repeated types collapse and the exported type order is unspecified.
		 */
		HashSet<String> types = new HashSet<String>();
		String name;
		String desc;
		MBeanNotificationInfo mbInfo;

		/**
		 * make and return MBeanNotificationInfo
		 */
		synchronized MBeanNotificationInfo makeMBeanInfo() {
			if (mbInfo == null) {
				mbInfo = new MBeanNotificationInfo(types.toArray(new String[0]), name, desc);
			}
			return mbInfo;
		}
	}

	/**
	 * make NotificationInfo
	 * 
	 * @param info
	 *            container of BeanInfo
	 * @param method
	 *            method with annotation
	 * @param annotation
	 *            MBeanNotification annotation
	 */
	private void makeNotificationInfo(BeanInfo info, Method method,
					MBeanNotification annotation) {
		NotificationInfo notiInfo = null;

		// find from BeanInfo
		String name = method.getDeclaringClass().getCanonicalName();
		notiInfo = info.notifications.get(name);
		if (notiInfo == null) {
			// new NotificationInfo when there is no registered notification
			// information
			notiInfo = new NotificationInfo();
			info.notifications.put(name, notiInfo);

			notiInfo.name = method.getDeclaringClass().getCanonicalName();
			notiInfo.desc = annotation.desc();
			notiInfo.desc = EnUtility.isBlank(notiInfo.desc) ?
							method.getName() : notiInfo.desc;
		}

		// add type
		String type = annotation.type();
		notiInfo.types.add(type);
	}

	/**
	 * Bean attribute information container
	 * 
	 */
	private static class AttributeInfo {
		String name;
		String desc;
		String type;
		boolean isIs;

		MBeanAttributeInfo mbInfo;
		Field field;

		private AttributeInfo() {
			super();
		}

		synchronized MBeanAttributeInfo makeMBeanInfo() {
			if (mbInfo == null) {
				// Field attributes are always exported as both readable and writable.
				mbInfo = new MBeanAttributeInfo(name, type, desc, true, true, isIs);
			}
			return mbInfo;
		}
	}

	/**
	 * make AttributeInfo in BeanInfo
	 * 
	 * 
	 * @param beanInfo
	 * @param field
	 * @param annotation
	 * @return the existing or new AttributeInfo
	 * @throws ReflectionException
	 */
	private static AttributeInfo makeAttributeInfo(BeanInfo beanInfo, Field field,
					MBeanAttribute annotation) throws ReflectionException {
		AttributeInfo attrInfo = null;
		String type = field.getType().getName();

		// The type check runs before the duplicate check, so a non-open field type fails the whole
		// MBean even if its name is already taken.
		if (MBeanUtility.isOpenType(type) == false) {
			// if cannot be transfer, throw to upper
			throw new ReflectionException(null, Messages.getString(
							"EnResourceMBean.isNotAccessType", EnBeanUtility.toClassName(type)));
		}

		// find or make AttributeInfo
		String attrName = field.getName();
		attrInfo = beanInfo.attributes.get(attrName);
		if (attrInfo != null) { // if already exist, do nothing
			return attrInfo;
		}

		attrInfo = new AttributeInfo();
		beanInfo.attributes.put(attrName, attrInfo);

		attrInfo.name = attrName;
		attrInfo.desc = annotation.desc();
		// A blank description falls back to the attribute name.
		attrInfo.desc = EnUtility.isBlank(attrInfo.desc) ? attrInfo.name : attrInfo.desc;
		attrInfo.type = type;
		attrInfo.field = field;
		// isIs is true only for boolean or Boolean, which MBeanAttributeInfo requires when isIs is
		// set.
		attrInfo.isIs = type.equals(boolean.class.getName())
						|| type.equals(Boolean.class.getName());

		return attrInfo;
	}

	/**
	 * MBeanAttributeInfo container for Method
	 * 
	 */
	private static class AttributeMethodInfo extends AttributeInfo {
		Method setterMethod;
		Method getterMethod;

		private AttributeMethodInfo() {
			super();
		}

		synchronized MBeanAttributeInfo makeMBeanInfo() {
			if (mbInfo == null) {
				boolean canRead = getterMethod != null;
				boolean canWrite = setterMethod != null;
				// isIs is forced to false when there is no getter, because MBeanAttributeInfo
				// rejects an "is" flag on a non-readable attribute.
				mbInfo = new MBeanAttributeInfo(name, type, desc, canRead, canWrite,
								canRead ? isIs : false);
			}
			return mbInfo;
		}
	}

	/**
	 * make AttributeMethodInfo in BeanInfo
	 * 
	 * @param beanInfo
	 * @param method
	 * @param annotation
	 * @throws ReflectionException
	 */
	private void makeAttributeInfo(BeanInfo beanInfo, Method method,
					MBeanAttributeMethod annotation) throws ReflectionException {
		AttributeMethodInfo attrInfo = null; // AttributeMethodInfo
		boolean isAttr = false; //fit in with JMX setter/getter rule ?
		String attrName = null; // attribute name
		boolean isSetter = false; // setter or getter ?
		String type = null; // Attribute type

		// check setter/getter and set properties value
		String mName = method.getName();
		// The prefix is stripped without further checks and the rest is kept as written. getCount
		// gives "Count", isActive gives "Active", and "settle" gives "tle". Prefixes are tested in
		// the order set, get, is.
		if (mName.startsWith("set")) { //$NON-NLS-1$
			isAttr = true;
			attrName = mName.substring(3);
			isSetter = true;

			// A set-prefixed method with no parameters fails here. The constructor reports this as
			// MBeanException.
			type = method.getParameterTypes()[0].getName();
		} else if (mName.startsWith("get")) { //$NON-NLS-1$
			isAttr = true;
			attrName = mName.substring(3);
			isSetter = false;

			type = method.getReturnType().getName();
		} else if (mName.startsWith("is")) { // using Boolean //$NON-NLS-1$
			isAttr = true;
			attrName = mName.substring(2);
			isSetter = false;

			type = method.getReturnType().getName();
		}

		if (isAttr) {
			// check type
			if (type == null || type.equals(Void.class.getName())) {
				throw new ReflectionException(null, Messages.getString(
								"EnResourceMBean.invalidAttrType", type));
			}

			// type must be an open type
			if (MBeanUtility.isOpenType(type) == false) {
				throw new ReflectionException(null, Messages.getString(
								"EnResourceMBean.isNotAccessType", EnBeanUtility.toClassName(type)));
			}

			// find or make AttributeInfo in BeanInfo
			AttributeInfo temp = beanInfo.attributes.get(attrName);
			// The getter and setter of one name share a single AttributeMethodInfo. Whichever is
			// processed last sets desc, type and isIs.
			if (temp == null) { // make
				attrInfo = new AttributeMethodInfo();
				beanInfo.attributes.put(attrName, attrInfo);
			} else if (temp instanceof AttributeMethodInfo) { // use
				attrInfo = (AttributeMethodInfo) temp;
			} else { // do nothing, already processed MBeanAttribute
				// A name already registered by a field keeps its field-based access.
				return;
			}

			// common properties value
			attrInfo.name = attrName;
			attrInfo.desc = annotation.desc();
			attrInfo.desc = EnUtility.isBlank(attrInfo.desc) ? attrInfo.name
							: attrInfo.desc;
			attrInfo.type = type;
			attrInfo.isIs = type.equals(boolean.class.getName())
							|| type.equals(Boolean.class.getName());

			// setter/getter properties value
			if (isSetter) {
				attrInfo.setterMethod = method;
			} else {
				attrInfo.getterMethod = method;
			}
		}
	}

	/**
	 * MBean operation(method) info container
	 * 
	 */
	private static class OperationInfo {
		String desc;
		String returnType;
		String[] paramTypes;

		MBeanOperationInfo mbInfo;
		Method method;

		/**
		 * make MBeanOperationInfo
		 * 
		 * @return MBeanOperationInfo
		 */
		synchronized MBeanOperationInfo makeMBeanInfo() {
			if (mbInfo == null) {
				MBeanParameterInfo[] paramInfos = new MBeanParameterInfo[paramTypes.length];
				for (int i = 0; i < paramInfos.length; i++) {
					// Parameters are exported as p1..pN; for example, two parameters give "p1" and
					// "p2". The impact is always ACTION.
					paramInfos[i] = new MBeanParameterInfo("p" + (i + 1), //$NON-NLS-1$
									paramTypes[i], "p" + (i + 1)); //$NON-NLS-1$
				}

				mbInfo = new MBeanOperationInfo(method.getName(), desc, paramInfos,
								returnType, MBeanOperationInfo.ACTION);
			}

			return mbInfo;
		}
	}

	/**
	 * make OperationInfo in BeanInfo
	 * 
	 * @param beanInfo
	 * @param method
	 * @param annotation
	 */
	private void makeOperationInfo(BeanInfo beanInfo, Method method,
					MBeanOperation annotation) {
		OperationInfo actionInfo = new OperationInfo();

		actionInfo.desc = annotation.desc();
		actionInfo.desc = EnUtility.isBlank(actionInfo.desc) ? method.getName()
						: actionInfo.desc; // if desc is blank then use method name.

		actionInfo.method = method;

		actionInfo.returnType = method.getReturnType().getName();

		Class[] paramTypeClasses = method.getParameterTypes();
		actionInfo.paramTypes = new String[paramTypeClasses.length];
		for (int i = 0; i < paramTypeClasses.length; i++) {
			actionInfo.paramTypes[i] = paramTypeClasses[i].getName();
		}

		// add OperationInfo
		beanInfo.operations.add(actionInfo);
	}

	/**
	 * @see EnMBean#mBeanRegistered(EnMBeanFactory, ObjectName)
	 */
	public void mBeanRegistered(EnMBeanFactory factory, ObjectName name) {
		// registered time, store objectName
		this.objectName = name;
	}

	/**
	 * @see EnMBean#mBeanDeregistered()
	 */
	public void mBeanDeregistered() {
		// remove NotificationSender from bean and clear objectName
		if (isNotiAdded && bean instanceof NotificationSource) {
			((NotificationSource) bean).removeNotificationSender(notificationSender);
		}
		this.objectName = null;
	}

	/**
	 * @see EnMBean#getName()
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the same map passed to the constructor, possibly null.
	 */
	public Map<String, String> getObjectNameKeyValue() {
		return nameKeyValue;
	}

	/**
	 * @see EnMBean#getType()
	 */
	public String getType() {
		return type;
	}

	/**
	 * @see DynamicMBean#getMBeanInfo()
	 */
	public MBeanInfo getMBeanInfo() {
		return mBeanInfo;
	}

	/**
	 * find getter or @MBeanAttribute property, call it and return result !
	 * 
	 * @see DynamicMBean#getAttribute(String)
	 */
	public Object getAttribute(String attribute)
					throws AttributeNotFoundException, MBeanException,
					ReflectionException {
		if (attribute == null) {
			throw new RuntimeOperationsException(
							new IllegalArgumentException(
											Messages.getString("EnResourceMBean.attrNameCannotBeNull")), //$NON-NLS-1$
							Messages.getString("EnResourceMBean.cannotCallgetAttrMethod")); //$NON-NLS-1$
		}

		// find attribute info
		final AttributeInfo info = beanInfo.attributes.get(attribute);
		if (info == null) {
			throw new AttributeNotFoundException(
							Messages.getString("EnResourceMBean.cannotFinrAttr", attribute));
		}

		Object result = null;
		if (info instanceof AttributeMethodInfo) { // MBeanAttributeMethod
			try {
				final Method method = ((AttributeMethodInfo) info).getterMethod; // get method
				if (method == null) {
					// This exception is caught by the generic handler below, so callers receive it
					// wrapped in a ReflectionException.
					throw new RuntimeOperationsException(
									new IllegalArgumentException(Messages.getString(
													"EnResourceMBean.isNotReadable", attribute)),
									Messages.getString("EnResourceMBean.cannotCallGetAttr"));
				} else {
					// With a Class as the bean the target is null, which works for the static
					// getters that the scan restricts to.
					result = method.invoke(bean); // call method
				}
			} catch (InvocationTargetException e) {
				this.printLog(
								Messages.getString("EnResourceMBean.cannotGetMBeanAttr",
												getObjectName(), attribute), e.getCause());
				// The bean's own exception is unwrapped so the caller sees the real cause, not
				// InvocationTargetException.
				Throwable c = e.getCause();
				throw new ReflectionException(c instanceof Exception ? (Exception) c : new RuntimeException(c));
			} catch (Exception e) {
				this.printLog(Messages.getString("EnResourceMBean.cannotGetMBeanAttr",
								getObjectName(), attribute), e);
				throw new ReflectionException(e);
			}
		} else { // MBeanAttribute
			try {
				final Field field = info.field; // get field
				if (field == null) {
					throw new RuntimeOperationsException(
									new IllegalArgumentException(Messages.getString(
													"EnResourceMBean.attrIsNotReadable", attribute)),
									Messages.getString("EnResourceMBean.cannotCallGetAttr"));
				} else {
					// A null bean works only for static fields.
					result = field.get(bean); // get
				}
			} catch (Exception e) {
				this.printLog(Messages.getString("EnResourceMBean.cannotGetMBeanAttr",
								getObjectName(), attribute), e);
				throw new ReflectionException(e);
			}
		}
		return result; // result !
	}

	/**
	 * find setter or @MBeanAttribute property and set the value
	 * 
	 * @see DynamicMBean#setAttribute(Attribute)
	 */
	public void setAttribute(Attribute attribute) throws AttributeNotFoundException,
					InvalidAttributeValueException, MBeanException,
					ReflectionException {
		if (attribute == null) {
			throw new RuntimeOperationsException(
							new IllegalArgumentException(Messages.getString(
											"EnResourceMBean.attrCannotBeNull")), //$NON-NLS-1$
							Messages.getString("EnResourceMBean.cannotCallSetAttrWithNullValue")); //$NON-NLS-1$
		}

		// get attribute name
		String attributeName = attribute.getName();
		if (attributeName == null) {
			throw new RuntimeOperationsException(
							new IllegalArgumentException(Messages.getString(
											"EnResourceMBean.attrNameCannotBeNull")), //$NON-NLS-1$
							Messages.getString("EnResourceMBean.cannotCallSetAttrWithNull")); //$NON-NLS-1$
		}

		// find AttributeInfo
		AttributeInfo info = beanInfo.attributes.get(attributeName);
		if (info == null) {
			throw new AttributeNotFoundException(Messages.getString(
							"EnResourceMBean.cannotFindAttr", attributeName));
		}

		// get value from attribute
		Object value = attribute.getValue();

		if (info instanceof AttributeMethodInfo) { // MBeanAttributeMethod
			try {
				Method method = ((AttributeMethodInfo) info).setterMethod;
				if (method == null) {
					throw new RuntimeOperationsException(
									new IllegalArgumentException(Messages.getString(
													"EnResourceMBean.attrIsNotWritable", attributeName)),
									Messages.getString("EnResourceMBean.cannotCallSetAttr"));
				} else {
					// Method.invoke unboxes the value for primitive setters. A null or mismatched
					// value raises IllegalArgumentException, which is reported as
					// ReflectionException.
					method.invoke(bean, value);
				}
			} catch (InvocationTargetException e) {
				this.printLog(
								Messages.getString("EnResourceMBean.cannotSetMbeanAttr",
												getObjectName(), attributeName), e.getCause());
				Throwable c = e.getCause();
				throw new ReflectionException(c instanceof Exception ? (Exception) c : new RuntimeException(c));
			} catch (Exception e) {
				this.printLog(Messages.getString("EnResourceMBean.cannotSetMbeanAttr",
								getObjectName(), attributeName), e);
				throw new ReflectionException(e);
			}
		} else { // MBeanAttribute
			try {
				Field field = info.field;
				if (field == null) {
					throw new RuntimeOperationsException(
									new IllegalArgumentException(Messages.getString(
													"EnResourceMBean.attrIsNotWratable", attributeName)),
									Messages.getString("EnResourceMBean.cannotCallSetAttr"));
				} else {
					// Field.set applies the same unboxing rules. A null value for a primitive
					// field fails and is reported as ReflectionException.
					field.set(bean, value);
				}
			} catch (Exception e) {
				this.printLog(Messages.getString("EnResourceMBean.cannotSetMbeanAttr",
								getObjectName(), attributeName), e); //$NON-NLS-1$
				throw new ReflectionException(e);
			}
		}
	}

	/**
	 * @see DynamicMBean#getAttributes(String[])
	 */
	public AttributeList getAttributes(String[] attributes) {
		try {
			// Only RuntimeOperationsException is logged here before being rethrown unchanged.
			return MBeanUtility.getAttributes(attributes, this);
		} catch (RuntimeOperationsException e) {
			printLog(Messages.getString("EnResourceMBean.cannotGetAttr",
							getObjectName()), e); //$NON-NLS-1$
			throw e;
		}
	}

	/**
	 * @see DynamicMBean#setAttributes(AttributeList)
	 */
	public AttributeList setAttributes(AttributeList attributes) {
		try {
			return MBeanUtility.setAttributes(attributes, this);
		} catch (RuntimeOperationsException e) {
			printLog(Messages.getString("EnResourceMBean.cannotSetAttr",
							getObjectName()), e); //$NON-NLS-1$
			throw e;
		}
	}

	/**
	 * @see DynamicMBean#invoke(String, Object[], String[])
	 */
	public Object invoke(String actionName, Object[] params, String[] signature)
					throws MBeanException, ReflectionException {
		if (actionName == null) {
			throw new RuntimeOperationsException(
							new IllegalArgumentException(Messages.getString(
											"EnResourceMBean.opNameCannotBeNull")), //$NON-NLS-1$
							Messages.getString("EnResourceMBean.opNameIsNull")); //$NON-NLS-1$
		}

		// JMX allows null params and signature for an operation without arguments
		if (signature == null) signature = new String[0];
		if (params == null) params = new Object[0];

		// find operation info
		final OperationInfo info = beanInfo.findOperationInfo(actionName, signature);
		if (info == null) {
			throw new ReflectionException(new NoSuchMethodException(actionName),
							Messages.getString("EnResourceMBean.cannotFindOp", actionName));
		}

		Object result = null;
		try {
			// get method
			final Method method = info.method;
			if (method == null) {
				// Caught by the generic handler below and rethrown wrapped in ReflectionException.
				throw new RuntimeOperationsException(
								new IllegalArgumentException(Messages.getString(
												"EnResourceMBean.opNotCallable", actionName)),
								Messages.getString("EnResourceMBean.cannotInvoke"));
			} else {
				// prepare call parameter
				Object[] paramObjs = new Object[params.length];
				// The arguments are copied into a fresh array before the reflective call.
				for (int i = 0; i < params.length; i++) {
					paramObjs[i] = params[i];
				}

				result = method.invoke(bean, paramObjs); // call method
				return result;
			}
		} catch (InvocationTargetException e) {
			this.printLog(Messages.getString("EnResourceMBean.cannotCallOpName",
							getObjectName(), actionName), e.getCause());

			Throwable c = e.getCause(); // Errors are wrapped in RuntimeException
			if (c instanceof Exception) {
				throw new ReflectionException((Exception) c);
			} else {
				// ReflectionException accepts only Exception, so an Error thrown by the operation
				// is wrapped in RuntimeException instead.
				throw new RuntimeException(c);
			}
		} catch (Exception e) {
			this.printLog(Messages.getString("EnResourceMBean.cannotCallOpName",
							getObjectName(), actionName), e);
			throw new ReflectionException(e);
		}
	}

	/**
	 * @see EnMBean#getObjectName()
	 */
	public ObjectName getObjectName() {
		return objectName;
	}

	/**
	 * @see EnMBean#sendNotification(String, String, Object)
	 */
	public void sendNotification(String type, String msg, Object data) {
		this.notificationSender.sendNotification(type, msg, data);
	}
}
