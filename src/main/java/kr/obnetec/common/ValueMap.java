package kr.obnetec.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 별칭(Alias)과 텍스트값을 함께 관리하는 Map을 정의한다. Map의 특징은 다 가지고 있다.
 */
public class ValueMap extends LinkedHashMap<String, Object> implements Value {
	static final long serialVersionUID = -477204387589346850L;
	
	/**
	 * 별칭(Alias)과 실제 네임의 대응을 기억하기 위한 Map을 정의한다.
	 */
	private Map<String, String> aliasMap;

	/**
	 * 텍스트 형태의 값을 따로 기억하기 위한 Map을 정의한다.
	 * 숫자형태의 값을 텍스트로 변환한 결과를 여기에 저장한다.
	 */
	private Map<String, String> textValueMap;
	
	/**
	 * 부모객체 정보를 기억한다.
	 */
	private Value parent;
	
	/**
	 * 마지막 객체를 기억한다.
	 */
	private Object lastElement; 

	/**
	 * 특정 네임에 대한 Text값 구성을 설정한다.
	 * 
	 * @param name	값을 설정할 이름.
	 * @param value	텍스트 형태로 변환된 값.
	 * @return
	 */
	public String setTextValue(String name, String value) {
		if(textValueMap == null){
			// Created on first use and synchronized; null until a text value is set.
			textValueMap = Collections.synchronizedMap(new HashMap<String, String>());
		}
		// Text values are kept apart from the map entries, so setting one adds no key.
		return textValueMap.put(name, value);
	}
	
	/**
	 * 네임에 해당하는 Text값을 삭제한다.
	 * 
	 * @param name 텍스트값을 삭제할 이름. 
	 * @return	삭제한 텍스트값.
	 */
	public String removeTextValue(String name) {
		if(textValueMap != null){
			return textValueMap.remove(name);
		} else return null;
	}

	/**
	 * 네임에 해당하는 Text 값을 반환한다.
	 * 
	 * @param name 텍스트값을 조회할 이름. 
	 * @return	조회한 텍스트값.
	 */
	public String getTextValue(String name) {
		if(textValueMap != null){
			return textValueMap.get(name);
		} else return null;
	}

	/**
	 * 특정네임에 대한 별칭(Alias)을 설정하거나 변경한다.
	 * 예를들어, i값과 j값을 동시에 사용한다고 하면
	 * set(00)과 setAlias(i,00), setAlias(j,00)를 호출하면
	 * 동일한 객체를 i|j 이름으로 상호 접근할 수 있다.
	 *  
	 * @param alias 별칭
	 * @param name 네임
	 * @return	이 별칭에 이전에 설정되어 있던 네임.
	 */
	public String setAlias(String alias, String name) {
		if(aliasMap == null){
			aliasMap = Collections.synchronizedMap(new HashMap<String, String>());
		}
		// Returns the name this alias pointed to before, or null.
		return aliasMap.put(alias, name);
	}
	
	/**
	 * 특정네임에 대한 별칭(Alias)을 삭제한다.
	 * 
	 * @param alias 별칭
	 * @return	삭제한 별칭에 설정되어 있던 네임.
	 */
	public String removeAlias(String alias) {
		if(aliasMap != null){
			return aliasMap.remove(alias);
		} else return null;
	}
	
	/**
	 * 별칭이 설정된 객체의 네임을 반환한다.
	 * 
	 * @param alias 별칭.
	 * @return	어떤 객체의 네임. 
	 */
	public String getNameOfAlias(String alias){
		if(aliasMap != null){
			return aliasMap.get(alias);			
		} else return null;
	}
	
	/**
	 * 설정된 별칭을 모두 반환한다.
	 * 
	 * @return	별칭들의 배열.
	 */
	public String[] getAliases(){
		if(aliasMap != null){
			// Null rather than an empty array when no alias was ever set.
			return aliasMap.keySet().toArray(new String[aliasMap.size()]);
		} else return null;
	}
	
	/**
	 * 객체를 설정한다.
	 */
	@Override
	public Object put(String name, Object value){
		if(this.aliasMap != null){
			// An alias shadows a real key of the same name, so a put through it writes to the
			// aliased name.
			String actualName = (String)this.aliasMap.get(name);		
			if(actualName != null){
				Object result = super.put(actualName, value);
				this.setLastElement(value);
				return result;
			}			
		}
		
		Object result = super.put(name, value);
		this.setLastElement(value);
		return result;
	}

	/**
	 * 객체를 반환한다.
	 */
	@Override
	public Object get(Object name){
		if(this.aliasMap != null){
			// The alias is resolved first, so get(alias) reads the entry of its target name.
			String actualName = (String)this.aliasMap.get(name);		
			if(actualName != null){
				return super.get(actualName);
			}
		}
		
		return super.get(name);
	}

	/**
	 * 객체를 삭제한다.
	 */
	@Override
	public Object remove(Object name){
		if(this.aliasMap != null){
			String actualName = (String)this.aliasMap.get(name);		
			if(actualName != null){
				// Removing an entry also drops the stored text value for that name.
				if(this.textValueMap != null) textValueMap.remove(actualName);
				return super.remove(actualName);
			}
		}
		
		if(this.textValueMap != null) textValueMap.remove(name);
		return super.remove(name);
	}
	
	/**
	 * 모든 객체를 삭제한다.
	 */
	@Override
	public void clear(){
		// Aliases survive clear; only entries and text values are dropped.
		if(this.textValueMap != null) textValueMap.clear();
		super.clear();
	}
	
	/**
	 * 객체를 포함하고 있는지 여부를 확인한다.
	 */
	@Override
	public boolean containsKey(Object name){
		if(this.aliasMap != null){
			String actualName = aliasMap.get(name);		
			// Answers for the aliased name, not for a key spelled like the alias.
			if(actualName != null){
				return super.containsKey(actualName);
			}
		}
		
		return super.containsKey(name);
	}
	
	/**
	 * Map을 그대로 옮겨담는다.
	 * 
	 * @param m
	 */
	@Override
	public void putAll(Map<? extends String, ? extends Object> m){
		super.putAll(m);

		// Aliases and text values are copied only from another ValueMap, and existing ones with
		// the same key are overwritten.
		if(m instanceof ValueMap){
			ValueMap pm = (ValueMap)m;
			
			if(pm.aliasMap != null){
				if(this.aliasMap == null){
					this.aliasMap = Collections.synchronizedMap(new HashMap<String, String>());
				}
				this.aliasMap.putAll(pm.aliasMap);
			}
			
			if(pm.textValueMap != null){
				if(this.textValueMap == null){
					this.textValueMap = Collections.synchronizedMap(new HashMap<String, String>());
				}
				this.textValueMap.putAll(pm.textValueMap);
			}
		}
	}
	
	@Override
	public String toString(){
		return this.toString(false);
	}
	
	public String toString(boolean showText){
		StringBuffer buff = new StringBuffer();
		buff.append("{");
		Object[] keys = this.keySet().toArray();
		if(keys != null){
			// Inverted name-to-alias map; when several aliases point to one name, only one of them
			// is shown.
			HashMap<String, String> aliasMap = null;
			if(this.aliasMap != null && !this.aliasMap.isEmpty()){
				aliasMap = new HashMap<String, String>();
		
				String[] keyStrings = this.aliasMap.keySet().toArray(new String[this.aliasMap.size()]);
				for(int i = 0; i < keyStrings.length; i++){
					aliasMap.put(this.aliasMap.get(keyStrings[i]), keyStrings[i]);
				}				
			}			
			for(int i = 0; i < keys.length; i++){
				if(i > 0) buff.append(", ");
				Object value = get(keys[i]);
				String text = textValueMap != null ? textValueMap.get(keys[i]) : null;
				String alias = aliasMap != null ? (String)aliasMap.get(keys[i]) : null;
				// E.g. key "00" aliased as "i" with value 5 and text "five" prints 00(i)=5("five")
				// when showText is true.
				buff.append(keys[i]);
				buff.append(alias != null ? "(" + alias + ")" : "");
				buff.append("=").append(value);
				if(showText){
					buff.append(text != null ? "(\"" + text + "\")" : "");
				}
			}			
		}
		buff.append("}");
		return buff.toString();
	}
	
	
	/**
	 * 마지막 객체를 기억한다.
	 */
	private void setLastElement(Object element){
		this.lastElement = element;
		if(element instanceof Value){
			((Value)element).setParent(this);
		}
	}

	@Override
	public Object getLastElement() {
		return lastElement;
	}

	@Override
	public Value getParent() {
		return parent;
	}

	@Override
	public void setParent(Value parent) {
		this.parent = parent;
	}
}
