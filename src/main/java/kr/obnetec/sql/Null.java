/*
 * A typed SQL null: each instance carries a java.sql.Types code, so a null value can still report
 * which SQL type it stands for, while always printing as "NULL". The class provides one shared
 * constant per common Types code, and the constructor can make more. Null does not override
 * equals, so two instances with the same type code are equal only if they are the same object.
 */
package kr.obnetec.sql;

import java.io.Serializable;
import java.sql.Types;

public class Null implements Serializable {
	/**
	 * A java.sql.Types code, fixed at construction because the class has no setter.
	 */
	private int dbType;

	public static Null BIT = new Null(Types.BIT);
	public static Null TINYINT = new Null(Types.TINYINT);
	public static Null SMALLINT = new Null(Types.SMALLINT);
	public static Null INTEGER = new Null(Types.INTEGER);
	public static Null BIGINT = new Null(Types.BIGINT);
	public static Null FLOAT = new Null(Types.FLOAT);
	public static Null REAL = new Null(Types.REAL);
	public static Null DOUBLE = new Null(Types.DOUBLE);
	public static Null NUMERIC = new Null(Types.NUMERIC);
	public static Null DECIMAL = new Null(Types.DECIMAL);
	public static Null CHAR = new Null(Types.CHAR);
	public static Null VARCHAR = new Null(Types.VARCHAR);
	public static Null LONGVARCHAR = new Null(Types.LONGVARCHAR);
	public static Null DATE = new Null(Types.DATE);
	public static Null TIME = new Null(Types.TIME);
	public static Null TIMESTAMP = new Null(Types.TIMESTAMP);
	public static Null BINARY = new Null(Types.BINARY);
	public static Null VARBINARY = new Null(Types.VARBINARY);
	public static Null LONGVARBINARY = new Null(Types.LONGVARBINARY);
	public static Null NULL = new Null(Types.NULL);
	public static Null OTHER = new Null(Types.OTHER);
	public static Null JAVA_OBJECT = new Null(Types.JAVA_OBJECT);
	public static Null DISTINCT = new Null(Types.DISTINCT);
	public static Null STRUCT = new Null(Types.STRUCT);
	public static Null ARRAY = new Null(Types.ARRAY);
	public static Null BLOB = new Null(Types.BLOB);
	public static Null CLOB = new Null(Types.CLOB);
	public static Null REF = new Null(Types.REF);
	public static Null DATALINK = new Null(Types.DATALINK);
	public static Null BOOLEAN = new Null(Types.BOOLEAN);

	public Null(int dbType) {
		this.dbType = dbType;
	}

	/**
	 * Package-private, so only code in kr.obnetec.sql can read the type code.
	 */
	int getDbType() {
		return dbType;
	}

	@Override
	public String toString() {
		// The text ignores dbType, so typed nulls of different types look the same in logs.
		return "NULL";
	}
}
