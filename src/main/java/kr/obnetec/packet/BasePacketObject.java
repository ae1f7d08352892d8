/*
 * A HashMap of named values that converts itself to and from byte stream, XML, DOM, JSON and form
 * data by handing the work to a PacketHandler. The handler is either set explicitly or built
 * lazily from the runtime class and the path from getPacketPath, which returns null here. With no
 * handler, every to-method returns null and every from-method returns without changing the map. A
 * parse result is merged into this map with putAll only when it is a Map. The static helpers turn
 * plain Map entries of a list into instances of a chosen subclass in place.
 */
package kr.obnetec.packet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.obnetec.util.EnUtility;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public abstract class BasePacketObject extends HashMap<String, Object> {
	/**
	 * Cached handler, read and written only under this object's lock in the setter and the lazy
	 * getter.
	 */
	private PacketHandler handler;

	public BasePacketObject() {
		super();
	}

	public BasePacketObject(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	public BasePacketObject(int initialCapacity) {
		super(initialCapacity);
	}

	public BasePacketObject(Map<? extends String, ? extends Object> m) {
		super(m);
	}

	@Override
	public String toString() {
		String path = getPacketPath();
		// With a blank path the plain map text is returned; otherwise the path and map text fill a
		// localized message pattern.
		if (EnUtility.isBlank(path)) {
			return super.toString();
		}
		return Messages.getString("BasePacketObject.toString", path, super.toString()); //$NON-NLS-1$
	}

	/**
	 * A handler set here is used as is, and no handler is built from the packet path while it is
	 * non-null.
	 */
	public synchronized void setPacketHandler(PacketHandler handler) {
		this.handler = handler;
	}

	/**
	 * Builds the handler on first use only when the path is non-blank; a blank path leaves it null
	 * and the check repeats on each call, which is why every caller tests for null.
	 */
	private synchronized PacketHandler getPacketHandler() throws IOException, SAXException {
		if (handler == null) {
			String path = getPacketPath();
			if (EnUtility.isBlank(path) == false) {
				handler = new PacketHandler(getClass(), getPacketPath());
			}
		}
		return handler;
	}

	/**
	 * Passes a null encoding and no masking; what null means is left to the handler.
	 */
	public byte[] toStream() throws Exception {
		return toStream(null, false);
	}

	public byte[] toStream(String encoding) throws Exception {
		return toStream(encoding, false);
	}

	/**
	 * Returns null instead of throwing when no handler can be obtained.
	 */
	public byte[] toStream(String encoding, boolean masking) throws Exception {
		PacketHandler handler = getPacketHandler();
		if (handler == null) {
			return null;
		}
		return handler.formatStream(this, encoding, masking);
	}

	public String toXml() throws Exception {
		return toXml(false, false);
	}

	public String toXml(boolean indent) throws Exception {
		return toXml(indent, false);
	}

	public String toXml(boolean indent, boolean masking) throws Exception {
		PacketHandler handler = getPacketHandler();
		if (handler == null) {
			return null;
		}
		return handler.formatXml(this, indent, masking);
	}

	public Object toDom() throws Exception {
		return toDom(false);
	}

	public Object toDom(boolean masking) throws Exception {
		PacketHandler handler = getPacketHandler();
		if (handler == null) {
			return null;
		}
		return handler.formatDom(this, masking);
	}

	public String toJson() throws Exception {
		return toJson(false, false);
	}

	public String toJson(boolean indent) throws Exception {
		return toJson(indent, false);
	}

	public String toJson(boolean indent, boolean masking) throws Exception {
		PacketHandler handler = getPacketHandler();
		if (handler == null) {
			return null;
		}
		return handler.formatJson(this, indent, masking);
	}

	public String toForm() throws Exception {
		return toForm(false);
	}

	public String toForm(boolean masking) throws Exception {
		PacketHandler handler = getPacketHandler();
		if (handler == null) {
			return null;
		}
		return handler.formatFormData(this, masking);
	}

	public void fromStream(byte[] data) throws Exception {
		fromStream(data, null);
	}

	@SuppressWarnings("unchecked")
	public void fromStream(byte[] data, String encoding) throws Exception {
		PacketHandler handler = getPacketHandler();
		if (handler == null) {
			return;
		}
		Object result = handler.parseStream(data, encoding);
		if (result instanceof Map) {
			this.putAll((Map) result);
		}
	}

	/**
	 * The whole stream is buffered in memory first, then parsed as bytes with the same encoding.
	 */
	public void fromStream(InputStream is, String encoding) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		EnUtility.moveStreamData(is, baos);
		this.fromStream(baos.toByteArray(), encoding);
	}

	@SuppressWarnings("unchecked")
	public void fromXml(String xml) throws Exception {
		PacketHandler handler = getPacketHandler();
		if (handler == null) {
			return;
		}
		Object result = handler.parseXml(xml);
		if (result instanceof Map) {
			this.putAll((Map) result);
		}
	}

	public void fromXml(byte[] data) throws Exception {
		fromXml(data, null);
	}

	@SuppressWarnings("unchecked")
	public void fromXml(byte[] data, String encoding) throws Exception {
		PacketHandler handler = getPacketHandler();
		if (handler == null) {
			return;
		}
		Object result = handler.parseXml(data, encoding);
		if (result instanceof Map) {
			this.putAll((Map) result);
		}
	}

	public void fromXml(InputStream is, String encoding) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		EnUtility.moveStreamData(is, baos);
		this.fromXml(baos.toByteArray(), encoding);
	}

	@SuppressWarnings("unchecked")
	public void fromDom(Document document) throws Exception {
		PacketHandler handler = getPacketHandler();
		if (handler == null) {
			return;
		}
		Object result = handler.parseDom(document);
		if (result instanceof Map) {
			this.putAll((Map) result);
		}
	}

	@SuppressWarnings("unchecked")
	public void fromJson(String json) throws Exception {
		PacketHandler handler = getPacketHandler();
		if (handler == null) {
			return;
		}
		Object result = handler.parseJson(json);
		if (result instanceof Map) {
			this.putAll((Map) result);
		}
	}

	public void fromJson(byte[] data) throws Exception {
		fromJson(data, null);
	}

	@SuppressWarnings("unchecked")
	public void fromJson(byte[] data, String encoding) throws Exception {
		PacketHandler handler = getPacketHandler();
		if (handler == null) {
			return;
		}
		Object result = handler.parseJson(data, encoding);
		if (result instanceof Map) {
			this.putAll((Map) result);
		}
	}

	public void fromJson(InputStream is, String encoding) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		EnUtility.moveStreamData(is, baos);
		this.fromJson(baos.toByteArray(), encoding);
	}

	@SuppressWarnings("unchecked")
	public void fromForm(String form) throws Exception {
		PacketHandler handler = getPacketHandler();
		if (handler == null) {
			return;
		}
		Object result = handler.parseForm(form);
		if (result instanceof Map) {
			this.putAll((Map) result);
		}
	}

	public void fromForm(byte[] data) throws Exception {
		fromForm(data, null);
	}

	@SuppressWarnings("unchecked")
	public void fromForm(byte[] data, String encoding) throws Exception {
		PacketHandler handler = getPacketHandler();
		if (handler == null) {
			return;
		}
		Object result = handler.parseForm(data, encoding);
		if (result instanceof Map) {
			this.putAll((Map) result);
		}
	}

	public void fromForm(InputStream is, String encoding) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		EnUtility.moveStreamData(is, baos);
		this.fromForm(baos.toByteArray(), encoding);
	}

	/**
	 * Replaces a plain Map at idx with a new clazz instance holding the same entries and writes it
	 * back, so later calls get that same object. Example: a HashMap at index 0 becomes a clazz
	 * object. Packet objects of any subclass and non-Map values are returned unchanged.
	 */
	public static Object getElement(List list, int idx, Class<? extends BasePacketObject> clazz) throws Exception {
		Object element = list.get(idx);
		if (element instanceof BasePacketObject) {
			return (BasePacketObject) element;
		}
		if (element instanceof Map) {
			// clazz needs an accessible no-argument constructor; failures from newInstance
			// propagate to the caller.
			BasePacketObject o = clazz.newInstance();
			o.putAll((Map) element);
			list.set(idx, o);
			element = o;

		}
		return element;
	}

	/**
	 * Converts each entry in place and returns the same list instance, not a copy.
	 */
	public static List<BasePacketObject> getList(List list, Class<? extends BasePacketObject> clazz) throws Exception {
		for (int i = 0; i < list.size(); i++) {
			getElement(list, i, clazz);
		}
		return list;
	}

	/**
	 * Null here means getPacketHandler cannot build a handler; a subclass returning a non-blank
	 * path turns the conversions on.
	 */
	public String getPacketPath() {
		return null;
	}
}
