package kr.obnetec.template.tag;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import kr.obnetec.sql.RowSet;
import kr.obnetec.template.TemplateData;
import kr.obnetec.template.TemplateException;

/**
 * 데이터를 표로 출력하기 위한 태그
 * <p><b>Example</b></p>
 * <pre>
 * [.SQL:query/]
 * select * from employee order by SNO ASC
 * [./SQL]
 * [?tabletitle var="titleSet" value="query"]
 * 	[?iteration]
 * 		(Name: [?print value="name" /?]/
 * 		Label: [?print value="label" /?]/
 * 		TypeName: [?print value="typeName" /?]/
 * 		ReadOnly: [?print value="readonly" /?]/
 * 		ClassName: [?print value="className" /?]/
 * 		Null: [?print value="nullable" /?]/
 * 		Size: [?print value="size" /?]
 * 		)
 * 	[?/iteration]
 * [?/tabletitle]
 * ----------------------------
 * Row Count : [?print value="query.rowCount" /?]<br />
 * === Column Set === [?print value="titleSet" /?]<br />
 * Column Count : [?print value="titleSet.columnCount" /?]<br />
 * Row Count : [?print value="titleSet.rowCount" /?]
 * ----------------------------
 * </pre>
 * @see AbstractTag
 * @see RowSet
 */
public class TableTitleTag extends TableTag {
    /** TableTitleTag 객체 생성자 */
	public TableTitleTag() {
		control = true;
		topLevel = true;
	}
	
	/** ResultSet의 컬럼 메타 정보를 RowSet으로 만들어 반환 */
	protected Object getTagValue(TemplateData dataMap) throws TemplateException {
		// The variable must hold a ResultSet. The returned RowSet has one row per column, and
		// TableTag iterates it directly, so fetchsize, skipcount and getcount have no effect here.
		Object value = super.getTagValue(dataMap);
        if(value == null)
            return null;
        if(!(value instanceof ResultSet))
            throw new TemplateException("[" + name + "] is invalid table! - Varibale:  " + value.getClass().getName(), this);
        
        try {
            ResultSet rset = (ResultSet)value;
            ResultSetMetaData metaData = rset.getMetaData();

            //Column 별 정보를 저장해 놓기 위한 객체
            RowSet columnSet = new RowSet(new String[] {
                    "index", "label", "name",
                    "type", "typeName", "className",
                    "size", "searchable", "currency",
                    "displaySize", "readonly", "nullable",
                    "number"
                });
            //결과 Set의 메타 정보에서 제공되는 유용한 값을 RowSet 객체에 저장
            for(int i = 1; i <= metaData.getColumnCount(); i++) {
                // Moving past the last row before inserting appends each column in order. index is
                // 1-based.
                columnSet.afterLast();
                columnSet.insertRow();
                columnSet.updateInt("index", i);
                columnSet.updateString("name", metaData.getColumnName(i));
                columnSet.updateString("label", metaData.getColumnLabel(i));
                columnSet.updateInt("type", metaData.getColumnType(i));
                columnSet.updateString("typeName", metaData.getColumnTypeName(i));

                // size and displaySize both hold getColumnDisplaySize.
                columnSet.updateInt("size", metaData.getColumnDisplaySize(i));
                columnSet.updateString("className", metaData.getColumnClassName(i));

                columnSet.updateBoolean("currency", metaData.isCurrency(i));
                columnSet.updateBoolean("searchable", metaData.isSearchable(i));
                columnSet.updateInt("displaySize", metaData.getColumnDisplaySize(i));

                columnSet.updateBoolean("readonly", metaData.isReadOnly(i));
                // nullable holds the JDBC integer code, not a boolean.
                columnSet.updateInt("nullable", metaData.isNullable(i));
                
                String className = metaData.getColumnClassName(i);
                // number is true only when the class loads and is a subtype of Number. For
                // example, java.math.BigDecimal gives true and java.lang.String gives false. An
                // unloadable or null class name counts as non-numeric.
                if(className != null) {
                    try {
                        if(Number.class.isAssignableFrom(Class.forName(className)))
                            columnSet.updateBoolean("number", true);
                        else
                            columnSet.updateBoolean("number", false);
                    } catch(Exception e) {
                        columnSet.updateBoolean("number", false);
                    }
                } else {
                    columnSet.updateBoolean("number", false);
                }
            }
            // The cursor is rewound so that TableTag's first next() lands on the first column row.
            columnSet.beforeFirst();
            return columnSet;
        } catch(Exception e) {
            throw new TemplateException("Unknown error!", e, this);
        }
	}
}
