package kr.obnetec.logic;

import java.util.LinkedHashMap;
import java.util.Map;

import kr.obnetec.properties.PropertyInfomation;
import kr.obnetec.util.EnUtility;

/**
 * 로직의 시작 엘리먼트를 표현
 */
public class StartLogicElement extends NextableLogicElement {
	/** default id */
	public static final String DEFAULT_ID = "start";
	/** 로직 입력 정보 속성 관리 데이터 맵 */
	private Map<String, PropertyInfomation> propsInfoMap;

	/**
	 * StartLogicElement 기본 생성자
	 */
	public StartLogicElement() {
		super(null, null, null);
	}

	/**
	 * StartLogicElement 생성자
	 * 
	 * @param elementId
	 *            로직 엘리먼트 ID - LogicElement.getId() 참고
	 * @param description
	 *            로직 엘리먼트 설명 - LogicElement.getDescription() 참고
	 * @param nextId
	 *            다음 로직 엘리먼트 ID - NextableLogicElement.getNextId() 참고
	 */
	public StartLogicElement(String elementId, String description, String nextId) {
		super(elementId, description, nextId);
	}

	/**
	 * 새로운 속성에 대한 관리 정보(PropertyInfomation) 추가
	 * 
	 * @param propInfo
	 *            PropertyInfomation 정보
	 * @return 이전 PropertyInfomation 정보
	 */
	public PropertyInfomation addPropertyInfomation(
			PropertyInfomation propInfo) {
		if (propInfo == null) {
			return null;
		}

		if (propsInfoMap == null) {
			propsInfoMap = new LinkedHashMap<String, PropertyInfomation>();
		}

		// A repeated name replaces the entry and returns the old one. LinkedHashMap keeps the
		// position of the first insertion.
		return propsInfoMap.put(propInfo.getName(), propInfo);
	}

	/**
	 * 기존 속성에 대한 관리 정보(PropertyInfomation)를 삭제
	 * 
	 * @param name
	 *            삭제할 PropertyInfomation 이름
	 * @return 삭제한 PropertyInfomation
	 */
	public PropertyInfomation removePropertyInfomation(String name) {
		if (propsInfoMap == null || name == null) {
			return null;
		}

		return propsInfoMap.remove(name);
	}

	/**
	 * 기존 속성에 대한 관리 정보(PropertyInfomation)를 반환
	 * 
	 * @param name
	 *            대상 PropertyInfomation 이름
	 * @return 대상 PropertyInfomation
	 */
	public PropertyInfomation getPropertyInfomation(String name) {
		if (propsInfoMap == null || name == null) {
			return null;
		}

		return propsInfoMap.get(name);
	}

	/**
	 * 관리하고 있는 모든 PropertyInfomation을 배열로 반환
	 * 
	 * @return PropertyInfomation 배열
	 */
	public PropertyInfomation[] getPropertyInfomations() {
		// Returns null, not an empty array, when nothing was added. checkInput treats null as
		// nothing to check.
		if (propsInfoMap == null) {
			return null;
		}

		Object[] keys = propsInfoMap.keySet().toArray();
		PropertyInfomation[] ret = new PropertyInfomation[keys.length];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = propsInfoMap.get(keys[i]);
		}
		return ret;
	}

	/**
	 * 변수 데이터와 해당 로직에서 사용하는 속성 정보 유효성 검증
	 * 
	 * @param variableMap
	 *            변수 데이터 맵
	 * @throws LogicException
	 *             필수 입력 정보 누락시 예외 발생
	 */
	public void checkInput(Map<String, Object> variableMap) throws LogicException {
		checkInput(variableMap, getPropertyInfomations());
	}

	/**
	 * 변수 데이터와 속성 정보 유효성 검증
	 * 
	 * @param variableMap
	 *            변수 데이터 맵
	 * @param propInfoArray
	 *            로직에서 사용하는 PropertyInfomation 배열
	 * @throws LogicException
	 *             필수 입력 정보 누락시 예외 발생
	 */
	public static void checkInput(Map<String, Object> variableMap,
			PropertyInfomation[] propInfoArray) throws LogicException {
		// variableMap must not be null once there is anything to check.
		if (propInfoArray == null) {
			return;
		}

		for (int i = 0; i < propInfoArray.length; i++) {
			PropertyInfomation propInfomation = propInfoArray[i];
			if (propInfomation != null) {
				String key = propInfomation.getName();
				Object value = variableMap.get(key);
				Class type = propInfomation.getType();
				// A value that fails the class check is converted and written back, so the
				// caller's map is changed. Runtime exceptions pass through; checked ones become a
				// LogicException carrying only the message.
				if (type != null && !type.equals(Object.class) && value != null
						&& !(type.isAssignableFrom(value.getClass()))) {
					try {
						value = EnUtility.object2Object(value, type);
						variableMap.put(key, value);
					} catch (RuntimeException rte) {
						throw rte;
					} catch (Exception e) {
						throw new LogicException(e.getMessage());
					}
				}
				boolean nullable = propInfomation.isNullable();
				boolean hasValue = (value != null);
				// An empty string counts as missing: "" fails a required input and is replaced by
				// the default of a nullable one.
				if (hasValue && value instanceof String) {
					hasValue = ((String) value).length() > 0;
				}
				if (!nullable && !hasValue) {
					throw new LogicException(Messages.getString(
							"StartLogicElement.cannotFoundInput",
							propInfomation.getName()));
				}
				// Defaults apply only to nullable inputs, because a required input with no value
				// has already thrown.
				if (nullable && !hasValue && propInfomation.getDefaultValue() != null) {
					// default
					variableMap.put(key, propInfomation.getDefaultValue());
				}
			}
		}
	}
}
