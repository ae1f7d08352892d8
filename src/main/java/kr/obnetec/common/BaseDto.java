package kr.obnetec.common;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kr.obnetec.sql.SQLUtility;
import kr.obnetec.util.EnUtility;
import kr.obnetec.xml.XMLUtility;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 단순한 데이터형 DTO 클래스를 정의한다. 데이터 저장을 public형 멤버변수로 한다.
 * Database연동시 테이블 컬럼 이름과 멤버변수 이름을 동일하게 하면
 * 특정 프레임웍을 상속받지 않아도 데이터를 조회하거나 객체를 생성할 수 있다. 
 */
public class BaseDto implements Serializable {
	/**
	 * 데이터 직렬화를 위한 UID를 정의한다.
	 */
	private static final long serialVersionUID = 301007580763279016L;
	
	/**
	 * Transient, so it is left out of serialization and out of getFieldNames. It is therefore
	 * never backed up, copied or written to DOM.
	 */
	public transient BaseDao dao;

	/**
	 * 이 멤버변수에 이전에 백업된 데이터 값들을 저장시킨다.
	 */
	private transient Map<String, Object> dataBackup;

	/**
	 * Same as the two-argument form with no metadata supplied.
	 */
	public BaseDto setData(ResultSet rset) throws Exception {
		return this.setData(rset, null);
	}

	public BaseDto setData(ResultSet rset, ResultSetMetaData meta) throws Exception {
		SQLUtility.setData(this, rset, meta);
		return this;
	}
	
	/**
	 * UUID를 생성한다.
	 * 
	 * @param prefix	ID 앞에 붙이는 접두어. 예를들어 "MEK" 같은 코드
	 * @return
	 */
	public static String makeUUID(String prefix){
		// Yields 32 uppercase hex characters once the dashes are removed; with prefix "MEK" the
		// result is 35 characters.
		String id = UUID.randomUUID().toString().toUpperCase();
		id = id.replace("-", "");
		if(prefix != null) id = prefix + id;

		return id;
	}

	/**
	 * 이 객체의 모든 public 멤버변수 이름들을 반환한다.
	 * @return
	 */
	public String[] getFieldNames(){
		return BaseDto.getFieldNames(this.getClass());
	}

	/**
	 * 이 객체의 특정 멤버변수가 존재하는지 여부를 반환한다.
	 * @param name  멤버변수 이름
	 */
	public boolean existField(String name){
		if(name == null) return false;
		String[] list = this.getFieldNames();
		if(list != null){
			for(int i = 0; i < list.length; i++){
				if(name.equals(list[i])) return true;
			}
			return false;
		} else return false;
	}

	/**
	 * 특정 클래스의 모든 public 멤버변수 이름들을 반환한다.
	 */
	public static String[] getFieldNames(Class<?> clazz){
		// getFields also returns public fields inherited from superclasses.
		Field[] fields = clazz.getFields();
		if(fields == null) return null;

		ArrayList<String> nameList = new ArrayList<String>();
		for(Field f : fields){
			int mod = f.getModifiers();
			// Transient and static fields are excluded, so dao never appears in the list.
			if(Modifier.isTransient(mod)) continue;
			if(Modifier.isStatic(mod)) continue;
			if(Modifier.isPublic(mod)) nameList.add(f.getName());
		}

		return nameList.toArray(new String[nameList.size()]);
	}

	/**
	 * 이 객체의 멤버변수 값들을 멤버변수 이름과 함께 전부 백업한다.
	 * 이 백업정보를 기준으로 이후에 값이 변경되었는지 여부를 확인할 수 있다.
	 */
	public void backupFieldData(){
		// The previous backup is replaced as a whole, and a field that cannot be read is stored as
		// null.
		Map<String, Object> newBackup = new HashMap<String, Object>();
		String[] names = this.getFieldNames();
		if(names != null){
			Class<?> clazz = this.getClass();
			for(String f : names){
				Object o = null;
				try {
					o = this.get(clazz, f);
				} catch(Throwable t1) {
				}
				newBackup.put(f, o);
			}
		}
		dataBackup = newBackup;
	}

	/**
	 * 멤버변수 값들의 백업 정보를 삭제한다.
	 */
	public void clearBackupFieldData(){
		dataBackup = null;
	}

	/**
	 * 멤버변수 수 값을 반환한다.
	 */
	private Object get(Class<?> clazz, String fieldName) throws Exception {
		// getField throws NoSuchFieldException for an unknown or non-public name rather than
		// returning null.
		Field f = clazz.getField(fieldName);
		if(f != null){
			return f.get(this);
		} else return null;
	}

	/**
	 * 멤버변수 수 값을 반환한다.
	 */
	public Object get(String fieldName) throws Exception {
		return this.get(this.getClass(), fieldName);
	}

	/**
	 * 멤버변수에 값을 설정한다.
	 */
	private void set(Class<?> clazz, String fieldName, Object val) throws Exception {
		Field f = clazz.getField(fieldName);
		if(f != null){
			f.set(this, val);
		}
	}

	/**
	 * 멤버변수에 값을 설정한다.
	 */
	public void set(String fieldName, Object val) throws Exception {
		this.set(this.getClass(), fieldName, val);
	}

	/**
	 * 특정 멤버변수 이름을 대상으로 문자열 형태의 데이터를 이용해 값을 설정한다.
	 */
	public void setByString(String fieldName, String val) throws Exception {
		// 멤버변수의 유형을 확인한다.
		// String형은 바로 값을 설정한다.
		Field f = this.getClass().getField(fieldName);
		Class<?> clazz = f.getType();
		// String fields take the value as given, even when it is blank.
		if(String.class.equals(clazz)){
			this.set(fieldName, val);
			return;
		}

		// String형 이외는 EnUtility.string2Object 방식으로 값을 설정한다.
		Object objVal = null;
		// For other types a blank string becomes null, and a primitive field then rejects that
		// null with IllegalArgumentException.
		if(!EnUtility.isBlank(val)) objVal = EnUtility.string2Object(val, clazz);
		this.set(fieldName, objVal);
	}

	/**
	 * 최초 또는 백업을 다시한 이후부터 값이 바뀌었는지 여부를 반환한다.
	 */
	public boolean isDataUpdated(){
		// With no backup taken, the object always counts as changed.
		if(dataBackup == null) return true;

		// 멤버변수 값들을 하나하나 비교한다.
		// 하나라도 값이 다르면 true를 반환한다.
		String[] names = this.getFieldNames();
		if(names != null){
			Class<?> clazz = this.getClass();
			for(String f : names){
				Object oldVal = dataBackup.get(f);
				Object newVal = null;
				try {
					newVal = this.get(clazz, f);
				} catch(Throwable t1) {
					// A field that cannot be read counts as a change.
					return true;
				}

				// 양쪽 값이 null이면 패스한다.
				if(oldVal != null && newVal == null) return true;
				if(oldVal == null && newVal != null) return true;

				// 양쪽 값이 null이 아니면 동일객체를 비교한다. 동일해야 한다.
				if(oldVal != null || newVal != null){
					// Compared by equals, so arrays differ unless they are the same instance.
					if(!oldVal.equals(newVal)) return true;
				}
			}
			return false;
		} else return false;
	}

	/**
	 * 최초 또는 백업을 다시한 이후부터 특정 멤버변수의 값이 바뀌었는지 여부를 반환한다.
	 */
	public boolean isDataUpdated(String fieldName){
		if(dataBackup == null) return true;

		// A name missing from the backup reads as null here.
		Object oldVal = dataBackup.get(fieldName);
		Object newVal = null;
		try {
			newVal = this.get(fieldName);
		} catch(Throwable t1) {
			return true;
		}

		if(oldVal != null && newVal == null) return true;
		if(oldVal == null && newVal != null) return true;
		if(oldVal == null && newVal == null) return false;
		if(!oldVal.equals(newVal)) return true;

		return false;
	}

	/**
	 * 현재 객체의 복사본을 만든다. 객체의 내부값을 모두 복사하여 새로운 객체를 반환한다.
	 */
	public BaseDto copy() throws Exception {
		// 객체를 새로 생성한다.
		Class<?> clazz = this.getClass();
		// The concrete class needs a public no-argument constructor.
		Constructor<?> c = clazz.getConstructor();
		BaseDto newObj = (BaseDto)c.newInstance();

		// 현재 객체의 멤버변수 값을 모두 새로운 객체에 설정한다.
		// Deep-copy는 아니다.
		String[] names = this.getFieldNames();
		if(names != null){
			for(String f : names){
				// Shallow copy: referenced objects are shared, and the backup and dao are not
				// carried over.
				newObj.set(clazz, f, this.get(clazz, f));
			}
			return newObj;
		} else return newObj;
	}

	/**
	 * 현재 객체에 저장된 데이터를 DOM형태로 변환한다.
	 * @param header	수정할 DOM 객체. null이면 그대로 null이 반환된다.
	 * @return
	 * @throws Exception
	 */
	public Element toDom(Element header) throws Exception {
		if(header == null) return header;

		// 멤버변수를 하나씩 순회하면서 요소의 속성으로 이름/값을 추가한다.
		String[] names = this.getFieldNames();
		if(names != null){
			Class<?> clazz = this.getClass();
			for(String f : names){
				Object val = get(clazz, f);
				// A null field produces neither an attribute nor a child element.
				if(val != null){
					String strVal = val.toString();
					// Values containing a newline go into a child element as CDATA, because line
					// breaks in an attribute are normalized to spaces when parsed.
					boolean multiLine = strVal.indexOf('\n') != -1;
					if(!multiLine){
						header.setAttribute(f, strVal);
					} else {
						Document doc = header.getOwnerDocument();
						Element sub = doc.createElement(f);
						sub.appendChild(doc.createCDATASection(strVal));
						header.appendChild(sub);
					}
				}
			}

			return header;
		} else return header;
	}

	/**
	 * DOM 요소에 저장된 데이터를 현재 객체의 멤버변수에 설정한다.
	 * 다른 어떤 DOM 정보도 필요하지 않기 때문에 Document 객체는 별도로 받지 않는다.
	 * @param header	데이터를 읽을 DOM 요소. null이면 그대로 null이 반환된다.
	 * @return
	 * @throws Exception
	 */
	public Element fromDom(Element header) throws Exception {
		if(header == null) return header;

		// header에서 멤버변수 이름으로 된 속성값을 검색한다.
		// 속성값이 없으면 멤버변수 이름으로 된 요소를 검색하고 해당 요소의 텍스트를 검색한다.
		String[] names = this.getFieldNames();
		if(names != null){
			Class<?> clazz = this.getClass();
			for(String f : names){
				// 속성에서 멤버변수 이름으로 검색한다.
				String val = header.getAttribute(f);

				// 멤버변수 이름으로 못찾았으면 자식 요소에서 검색한다.
				if(val == null || val.length() == 0){
					// getAttribute returns an empty string for a missing attribute. An empty
					// attribute therefore also falls back to a child element of the same name.
					Element e = XMLUtility.findChildElement(header, f);
					if(e != null) val = e.getTextContent();
				}

				// Every public field is assigned, including ones the element does not mention.
				Field field = clazz.getField(f);
				Object val2 = EnUtility.string2Object(val, field.getType());
				set(clazz, f, val2);
			}
			return header;
		} else return header;
	}
}
