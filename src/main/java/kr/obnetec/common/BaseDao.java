/*
 * Attaches this DAO to a BaseDto, or to each BaseDto inside an Object array; returns the argument
 * unchanged.
 */
package kr.obnetec.common;

public class BaseDao {
	public Object setDao(Object data){
		if(data instanceof BaseDto){
			((BaseDto)data).dao = this;
		} else if(data instanceof Object[]){
			for(Object o : (Object[])data){
				if(o instanceof BaseDto){
					((BaseDto)o).dao = this;
				}
			}
			return data;
		}
		return data;
	}
}
