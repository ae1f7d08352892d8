/*
 * Describes one typed, named column of open MBean data and turns an array of such columns into a
 * CompositeType, which makeTabularType can then wrap with index column names into a TabularType.
 */
package kr.obnetec.management.mbean;

import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularType;

public class ColumnType{
	public SimpleType type;
	public String name;
	public String desc;
	public ColumnType(SimpleType type, String name, String desc){
		this.type = type;
		this.name = name;
		this.desc = desc;
	}
	
	public static CompositeType makeCompositeType(
								String name
								, String desc
								, ColumnType[] valueTypes)
	throws OpenDataException{
		// Null name or array gives null instead of an exception; a null element in the array still
		// throws NullPointerException in the loop.
		if (name == null || valueTypes==null) return null;
		
		SimpleType[] itemTypes = new SimpleType[valueTypes.length];
		String[] itemNames = new String[valueTypes.length];
		String[] itemDescs = new String[valueTypes.length];		
		// The three arrays share index order, so item i of the composite joins the type, name and
		// desc of valueTypes[i].
		for(int i=0; i<valueTypes.length; i++){
			itemTypes[i] = valueTypes[i].type;
			itemNames[i] = valueTypes[i].name;
			itemDescs[i] = valueTypes[i].desc;
		}
		
		CompositeType compositeType = new CompositeType(name,
				desc,
	  			itemNames,
	  			itemDescs,
	  			itemTypes);
		
		return compositeType;
	}
	
	public static TabularType makeTabularType(
									String name
									, String desc
									, CompositeType compositeType
									, String[] indexColumnNames)
	throws OpenDataException{
		// indexColumnNames is not checked here; TabularType itself rejects names that are not
		// items of compositeType.
		if (name == null || compositeType==null) return null;
		return new TabularType(name, desc, compositeType, indexColumnNames);
	}
}
