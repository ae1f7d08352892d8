package kr.obnetec.packet.format;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.ExpressionResolver;
import kr.obnetec.packet.PacketHandler;
import kr.obnetec.packet.Position;
import kr.obnetec.util.EnUtility;

import org.xml.sax.Attributes;

/**
 * 포멧 요소 정보를 담는다.
 * 
 */
public abstract class FormatElement implements Serializable {

	/**
	 * Changing this value makes stored serialized forms of every subclass unreadable. The
	 * transient expression fields are null after deserialization until init runs again.
	 */
	static final long serialVersionUID = 5111288128961970324L;

	/** TYPE_STRING: 문자열 데이터 */
	public static final int TYPE_STRING = 1;
	/** TYPE_NUMBER: 숫자 데이터 */
	public static final int TYPE_NUMBER = 2;
	/** TYPE_DATE: 날짜 데이터 */
	public static final int TYPE_DATE = 3;
	/** TYPE_PRIMITIVE: 기본 자료형(int, double 등) 데이터 */
	public static final int TYPE_PRIMITIVE = 4;
	/** TYPE_BINARY: 바이너리 데이터 */
	public static final int TYPE_BINARY = 5;
	/** TYPE_GROUP, 그룹엘리먼트를 정의한다. */
	public static final int TYPE_GROUP = 8;
	/** TYPE_TAG, 태그 엘리먼트를 정의한다. 즉 하위 엘리먼트를 가진다. */
	public static final int TYPE_TAG = 9;
	/** TYPE_INCLUDE, 다른 defs 파일을 포함한다. */
	public static final int TYPE_INCLUDE = 10;
	/** TYPE_BITMAP */
	public static final int TYPE_BITMAP = 11;
	/** TYPE_RECORD */
	public static final int TYPE_RECORD = 12;
	/** TYPE_MAP */
	public static final int TYPE_MAP = 13;
	
	
	
	
	/** TYPE_VARSTRING: 길이를 포함하는 문자열 데이터 */
	public static final int TYPE_VARSTRING = 6;
	/** TYPE_VARBINARY: 길이를 포함하는 바이너리 데이터 */
	public static final int TYPE_VARBINARY = 7;
	/** TYPE_BITMAP_CHAR */
	public static final int TYPE_BITMAP_CHAR = 14;
	/** TYPE_CHUNK, 한번에 큰 영역의 바이트배열을 읽어와서 분석하기 위한 타입 */
	public static final int TYPE_CHUNK = 15;
	

	/** TYPE_NAME_STRING */
	public static final String TYPE_NAME_STRING = "string";
	/** TYPE_NAME_NUMBER */
	public static final String TYPE_NAME_NUMBER = "number";
	/** TYPE_NAME_DATE */
	public static final String TYPE_NAME_DATE = "date";
	/** TYPE_NAME_BINARY */
	public static final String TYPE_NAME_BINARY = "binary";
	/** TYPE_NAME_BITMAP */
	public static final String TYPE_NAME_BITMAP = "bitmap";
	/** TYPE_NAME_BITMAP_CHAR */
	public static final String TYPE_NAME_BITMAP_CHAR = "bitmapChar";

	/** TYPE_NAME_PRIMITIVE */
	public static final String TYPE_NAME_PRIMITIVE = "primitive";
	/** TYPE_NAME_VARSTRING */
	public static final String TYPE_NAME_VARSTRING = "varstring";
	/** TYPE_NAME_VARBINARY */
	public static final String TYPE_NAME_VARBINARY = "varbinary";
	/** TYPE_NAME_GROUP */
	public static final String TYPE_NAME_GROUP = "group";
	/** TYPE_NAME_RECORD */
	public static final String TYPE_NAME_RECORD = "record";
	/** TYPE_NAME_MAP */
	public static final String TYPE_NAME_MAP = "map";
	/** TYPE_NAME_TAG */
	public static final String TYPE_NAME_TAG = "tag";
	/** TYPE_NAME_INCLUDE */
	public static final String TYPE_NAME_INCLUDE = "include";
	/** TYPE_NAME_CHUNK */
	public static final String TYPE_NAME_CHUNK = "chunk";
	
	/** TYPE_PRIMITIVE_BYTE */
	public static final String TYPE_PRIMITIVE_BYTE = "byte";
	/** TYPE_PRIMITIVE_SHORT */
	public static final String TYPE_PRIMITIVE_SHORT = "short";
	/** TYPE_PRIMITIVE_INT */
	public static final String TYPE_PRIMITIVE_INT = "int";
	/** TYPE_PRIMITIVE_FLOAT */
	public static final String TYPE_PRIMITIVE_FLOAT = "float";
	/** TYPE_PRIMITIVE_LONG */
	public static final String TYPE_PRIMITIVE_LONG = "long";
	/** TYPE_PRIMITIVE_DOUBLE */
	public static final String TYPE_PRIMITIVE_DOUBLE = "double";
	/** TYPE_PRIMITIVE_BOOLEAN */
	public static final String TYPE_PRIMITIVE_BOOLEAN = "boolean";
	/** TYPE_PRIMITIVE_CHAR */
	public static final String TYPE_PRIMITIVE_CHAR = "char";
	
	/** 상위 TagFormatElement. */
	public TagFormatElement parent;

	/** 현재 엘리먼트의 이름. */
	public String name;

	/** 현재 엘리먼트의 별칭. */
	public String alias;

	/** 길이. */
	public int length = -1;

	/** 길이를 나타내는 필드, 나의 길이를 위에 위치한 엘리먼트가 필드명을 통해 가지고 있다. */
	public String lengthField;

	/** 설명. */
	public String description;

	/** condition 값. */
	public String condition;

	/** position. */
	public Position position;

	/** 데이터 검증시 발생된 문제점들을 저장한다. */
	public final List<Marker> markerList = new ArrayList<Marker>();

	/** condition에 대한 파싱된 값. */
	private transient ExpressionResolver expression;

	/** lengthField 에 대한 파싱된 값. */
	private transient ExpressionResolver lengthFieldExpression;

	/**
	 * 현재 태그에 대한 TYPE_XXX을 리턴한다.
	 * 
	 * @return 현재 태그에 대한 TYPE_XXX
	 */
	public abstract int getTagType();

	/**
	 * 현재 태그에 대한 XML 태크명을 반환한다.
	 * 
	 * @return 현재 태그에 대한 XML 태크명
	 */
	public abstract String getTagName();

	/**
	 * XML에서 자신을 읽어낸다.
	 * 
	 * @param attributes
	 *            Attributes
	 * @param position
	 *            Position
	 * @param handler
	 *            PacketHandler
	 */
	public void parse(Attributes attributes, Position position, PacketHandler handler) {

		// Attributes missing from the XML come back as null. A blank length leaves the default -1,
		// meaning no fixed length.
		this.name = attributes.getValue("name");
		this.alias = attributes.getValue("alias");
		this.description = attributes.getValue("desc");
		this.condition = attributes.getValue("condition");
		String length = attributes.getValue("length");
		if (EnUtility.isBlank(length) == false) {
			parseLength(length);
		}
		this.lengthField = attributes.getValue("lengthField");

	}

	/**
	 * length 값을 파싱한다.
	 * 
	 * @param length
	 *            length 문자열
	 */
	protected void parseLength(String length) {
		if (EnUtility.isBlank(length) == false) {
			// Only the whole part before a dot is used, so "10.2" gives 10. ".5" leaves length
			// unchanged, and non-numeric text throws NumberFormatException.
			int position = length.indexOf('.');
			if (position == -1) {
				this.length = Integer.parseInt(length);
			} else {
				String str = length.substring(0, position);
				if (!EnUtility.isBlank(str)) {
					this.length = Integer.parseInt(str);
				}
			}
		} else {
			this.length = -1;
		}
	}

	/**
	 * post프로세싱. 트리구축 완료 후 호출된다.
	 * 
	 * @param handler
	 *            PacketHandler
	 */
	public void init(PacketHandler handler) {
		// Markers created through this overload carry a null position.
		this.init(null, handler);
	}

	/**
	 * post프로세싱.
	 * 
	 * @param position
	 *            position
	 * @param handler
	 *            PacketHandler
	 */
	public void init(Position position, PacketHandler handler) {
		this.position = position;

		// Markers are cleared first so that running init again does not pile up the previous run's
		// messages, including the "user" ones.
		this.clearMarkers();

		// condition을 Expression추출한다.
		if (EnUtility.isBlank(this.condition) == false) {
			try {
				// If parsing fails on a fresh element, expression stays null and evalCondition
				// then matches every time. The error marker is the only trace of the failure.
				this.expression = new ExpressionResolver(this.condition);
			} catch (Exception e) {
				this.markerList.add(new Marker(Marker.SEVERITY_ERROR, Messages.getString("FormatElement.conditionParseError", e.getMessage()),
						position, "condition"));
			}
		}

		// name, alias 중복 체크
		if (this.parent != null) {
			boolean duplicateName = false;
			boolean duplicateAlias = false;
			// Siblings are skipped by identity. A null own name never equals a sibling's name, so
			// unnamed elements are never reported as duplicates.
			FormatElement[] siblings = this.parent.getChildren();
			if (siblings != null) {
				for (FormatElement sibling : siblings) {
					if (sibling != this && sibling.name != null) {
						if (sibling.name.equals(this.name)) {
							duplicateName = true;
							break;
						}
					}
				}
				// A blank alias is never checked for duplicates.
				if (EnUtility.isBlank(this.alias) == false) {
					for (FormatElement sibling : siblings) {
						if (sibling != this && sibling.alias != null) {
							if (sibling.alias.equals(this.alias)) {
								duplicateAlias = true;
								break;
							}
						}
					}
				}
			}

			// 형제들과 이름 중복이 발생하지 않았다면 상위가 TAG인 동안 그 상위의 자식들과 중복을 조사한다.
			if (duplicateName == false) {
				// TAG elements are left out of data paths (see getDataPath), so a name must also
				// be unique among the children of the enclosing levels. The walk goes up through
				// TAG parents and checks the next level's children each time. Sibling TAG elements
				// are skipped, and that includes the TAG that holds this element.
				TagFormatElement parent = this.parent;
				while (parent.getTagType() == FormatElement.TYPE_TAG) {
					parent = parent.parent;
					if (parent == null) {
						break;
					}
					siblings = parent.getChildren();
					if (siblings != null) {
						for (FormatElement sibling : siblings) {
							// TAG가 아니고 이름이 중복이면 에러
							if (sibling.getTagType() != FormatElement.TYPE_TAG) {
								if (sibling.name != null) {
									if (sibling.name.equals(this.name)) {
										duplicateName = true;
										break;
									}
								}
							}
						}
						if (EnUtility.isBlank(this.alias) == false) {
							for (FormatElement sibling : siblings) {
								// TAG가 아니고 별칭이 중복이면 에러
								if (sibling.getTagType() != FormatElement.TYPE_TAG) {
									if (sibling.alias != null) {
										if (sibling.alias.equals(this.alias)) {
											duplicateAlias = true;
											break;
										}
									}
								}
							}
						}
					}
					// The walk stops at the first name clash. An alias clash alone does not stop
					// it.
					if (duplicateName) {
						break;
					}
				}
			}

			// Only one marker is added, and a name clash takes precedence over an alias clash.
			if (duplicateName) {
				this.markerList.add(new Marker(Marker.SEVERITY_ERROR, Messages.getString("FormatElement.nameDup", this.name), position, "name"));
			} else if (duplicateAlias) {
				this.markerList.add(new Marker(Marker.SEVERITY_ERROR, Messages.getString("FormatElement.aliasDup", this.alias), position, "alias"));
			}
		}

		// lengthField를 추출한다.
		if (this.length <= 0 && EnUtility.isBlank(this.lengthField) == false) {
			// lengthField를 파싱한다.
			try {
				// lengthField is only parsed when no positive fixed length exists. A length of 0
				// still lets lengthField apply.
				this.lengthFieldExpression = new ExpressionResolver(this.lengthField);
			} catch (Exception e) {
				this.markerList.add(new Marker(Marker.SEVERITY_ERROR, Messages.getString("FormatElement.lengthFieldParseError", e.getMessage()),
						position, "lengthField"));
			}

			// lengthField가 변수인지 체크 전용 Expression 이라면 lengthField 대상 엘리먼트가 형제들 안에 존재하는지 검증한다.
			if (this.lengthFieldExpression != null && this.lengthFieldExpression.isSingleVariableExpression() == true) {
				// Only a single-variable expression is checked. It must name an element found
				// before this one: an earlier sibling, an earlier sibling of an ancestor, or
				// something inside an include. That is where a reader would already have its
				// value. Compound expressions are not verified.
				FormatElement le = this.findBeforeSibling(this.lengthField, handler);
				if (le == null) {
					this.markerList.add(new Marker(Marker.SEVERITY_ERROR, Messages.getString("FormatElement.cannotFindLengthField", this.lengthField),
							position, "lengthField"));
				} else if (le.isLengthFieldTarget() == false) {
					this.markerList
							.add(new Marker(Marker.SEVERITY_ERROR, Messages.getString("FormatElement.invalidLengthField", this.lengthField), position, "lengthField"));
				}
			}
		}
		
		// 오타 방지를 위해서 name에 공백이 있을 경우 확인용.
		if ( this.name != null && this.name.length() != this.name.trim().length() ) {
			// SEVERITY_WORN is the warning level. Leading or trailing spaces are flagged but not
			// rejected.
			this.markerList.add(new Marker(Marker.SEVERITY_WORN, Messages.getString("FormatElement.nameWithWspace", this.name), position, "name"));
		}
	}

	/**
	 * 이 객체가 LengthField의 대상이 되는지 리턴한다.
	 * 
	 * @return 이 객체가 LengthField의 대상이 되는지
	 */
	private boolean isLengthFieldTarget() {
		// Numbers, strings, and primitives whose isLengthFormat is true can carry a length. A
		// subclass that reports TYPE_PRIMITIVE must be a PrimitiveFormatElement, or the cast below
		// throws.
		int tagType = this.getTagType();
		if (tagType == TYPE_NUMBER || tagType == TYPE_STRING) {
			return true;
		} else if (tagType == TYPE_PRIMITIVE) {
			PrimitiveFormatElement pe = (PrimitiveFormatElement) this;
			return pe.isLengthFormat();
		}
		return false;
	}

	/**
	 * length값 또는 lengthField값이 존재하는지 리턴한다.
	 * 
	 * @return length값 또는 lengthField값이 존재하는지
	 */
	public boolean existLength() {
		// This is true for a length of 0, and for lengthField text even if that text failed to
		// parse.
		if (this.lengthFieldExpression != null || EnUtility.isBlank(this.lengthField) == false || this.length >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * length를 리턴한다.
	 * 
	 * @param contextMap
	 *            contextMap
	 * @param fullMap
	 *            fullMap
	 * @return length
	 */
	public int getLength(Object contextMap, Object fullMap) {
		// The context map is tried first. If the expression yields null there, the full map is
		// tried, and after that the fixed length. Checked evaluation errors are rethrown wrapped
		// in a RuntimeException.
		if (this.lengthFieldExpression != null) {
			try {
				Object context = null;
				if (contextMap != null) {
					context = this.lengthFieldExpression.evaluate(contextMap);
					if (context != null) {
						return getInt(context);
					}
				}
				if (fullMap != null) {
					context = this.lengthFieldExpression.evaluate(fullMap);
					if (context != null) {
						return getInt(context);
					}
				}
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		// -1 means no length is known. A length of 0 is returned as 0.
		if (this.length >= 0) {
			return this.length;
		}
		return -1;
	}

	/**
	 * 객체를 int 으로 리턴한다.
	 * 
	 * @param value
	 *            Object
	 * @return int
	 */
	private static final int getInt(Object value) {
		// A Number is truncated, so 12.9 gives 12. Text is trimmed before parsing, so " 42 " gives
		// 42. Anything unparsable gives -1, the same value as "no length".
		if (value == null) {
			return -1;
		} else if (value instanceof Number) {
			return ((Number) value).intValue();
		} else {
			try {
				return Integer.parseInt(value.toString().trim());
			} catch (NumberFormatException e) {
				return -1;
			}
		}
	}

	/**
	 * condition 을 처리한다.
	 * 
	 * @param variables
	 *            변수들
	 * @return 매칭되었는지 리턴
	 * @throws ExpressionException
	 *             ExpressionException
	 */
	public boolean evalCondition(Map<String, Object> variables) throws ExpressionException {
		// An element without a parsed condition always matches.
		if (this.expression != null) {
			return this.expression.evaluateBoolean(variables);
		}
		return true;
	}

	/**
	 * name의 앞선 형제중 value를 찾아낸다.
	 * 
	 * @param name
	 *            name
	 * @param handler
	 *            packetHandler
	 * @return name의 앞선 형제중 value를 찾아낸다
	 */
	public FormatElement findBeforeSibling(String name, PacketHandler handler) {
		// Only children before this one are searched, and the loop stops when it reaches this
		// element. While the tree is still being built, the parent's temp list stands in for the
		// children array. A match is by plain name or by dotted data path.
		FormatElement retval = null;
		if (this.parent != null && EnUtility.isBlank(name) == false) {
			FormatElement[] children = null;
			if (this.parent.children != null) {
				children = this.parent.children;
			} else {
				List<FormatElement> list = this.parent.temp;
				if (list != null) {
					children = list.toArray(new FormatElement[list.size()]);
				}
			}
			if (children != null && children.length > 0) {
				for (int i = 0; i < children.length; i++) {
					if (children[i] == this) {
						break;
					}

					String childrenPath = children[i].getDataPath('.');
					if (name.equals(children[i].name) || name.equals(childrenPath)) {
						// name의 앞선 형제중 이름이 동일한 엘리먼트를 찾아냈다.
						retval = children[i];
						break;
					} else if (children[i] instanceof IncludeFormatElement) {
						// The prefix is the include's data path up to and including its last dot,
						// so path "a.b.inc" gives "a.b.". The name must start with it, and the
						// rest is looked up in the included format.
						String prefix = null;
						int pos = childrenPath.lastIndexOf('.');
						if (pos == -1) {
							prefix = "";
						} else {
							prefix = childrenPath.substring(0, pos + 1);
						}
						// include라면 하위 엘리먼트를 찾는다.
						try {
							RootFormatElement root = handler.makeFormat(((IncludeFormatElement) children[i]).path);
							if (EnUtility.isBlank(prefix) || name.startsWith(prefix)) {
								FormatElement ele = findChildren(root, EnUtility.isBlank(prefix) ? name : name.substring(prefix.length()), handler);
								if (ele != null) {
									retval = ele;
									break;
								}
							}
						} catch (Exception e) {
						}
					}

					// This descends into a tag child. For example, name "a.b" against child path
					// "a" searches for "b" below that child.
					if (children[i] instanceof TagFormatElement && (childrenPath.length() == 0 || name.startsWith(childrenPath + "."))) {
						// children[i] 의 하위 엘리먼트들을 찾는다.
						FormatElement ele = findChildren(children[i], childrenPath.length() == 0 ? name : name.substring(childrenPath.length() + 1), handler);
						if (ele != null) {
							retval = ele;
							break;
						}
					}
				}
			}
			if (retval == null) {
				// If nothing is found, the search repeats from the parent, so earlier siblings of
				// each ancestor are covered as well.
				retval = parent.findBeforeSibling(name, handler);
			}
		}
		return retval;
	}

	/**
	 * FormatElement 계층구조상에서 '.' 구분자를 통해서 FormatElement 객체를 검색해 낸다.
	 * 
	 * @param ele
	 *            FormatElement
	 * @param fieldName
	 *            fieldName
	 * @param handler
	 *            PacketHandler
	 * @return FormatElement
	 */
	private static FormatElement findChildren(FormatElement ele, String fieldName, PacketHandler handler) {
		// Blank input yields null. A leading dot is dropped, so ".x.y" and "x.y" both resolve x,
		// then y. Every step except the last must land on a TagFormatElement.
		if (EnUtility.isBlank(fieldName)) {
			return null;
		}
		if (fieldName.startsWith(".")) {
			fieldName = fieldName.substring(1);
		}
		String[] fields = EnUtility.splitString(fieldName, '.');
		FormatElement retval = ele;
		for (int i = 0; i < fields.length; i++) {
			if (retval instanceof TagFormatElement == false) {
				retval = null;
				break;
			}
			retval = findChild((TagFormatElement) retval, fields[i], handler);
			if (retval == null) {
				break;
			}
		}
		return retval;
	}

	/**
	 * tag 하위에 fieldName 이름을 가진자식을 찾는다.
	 * 
	 * @param tag
	 *            TagFormatElement
	 * @param fieldName
	 *            fieldName
	 * @param handler
	 *            handler
	 * @return FormatElement
	 */
	private static FormatElement findChild(TagFormatElement tag, String fieldName, PacketHandler handler) {
		// The first match wins. An include child is searched through its loaded root by the same
		// rule, and that recurses into nested includes. Load failures are ignored.
		if (fieldName == null) {
			return null;
		}
		FormatElement retval = null;
		int cc = tag.getChildCount();
		for (int i = 0; i < cc; i++) {
			FormatElement child = tag.getChild(i);
			if (child instanceof IncludeFormatElement) {
				// include는 include문서를 찾아서 하위를 검색한다.
				try {
					RootFormatElement root = handler.makeFormat(((IncludeFormatElement) child).path);
					FormatElement ele = findChild(root, fieldName, handler);
					if (ele != null) {
						retval = ele;
						break;
					}
				} catch (Exception e) {
				}
			} else {
				if (child != null && fieldName.equals(child.name)) {
					retval = child;
					break;
				}
			}
		}
		return retval;
	}

	/**
	 * 대표명을 반환한다.
	 * 
	 * @return the representative name
	 */
	@Override
	public String toString() {
		// This gives, for example, "amount(number)", with "-" standing in for a null name.
		return new StringBuilder((this.name == null ? "-" : this.name)).append("(").append(this.getTagName()).append(")").toString();
	}

	/**
	 * toString()값은 타입에 따라서 가변적으로 변경되기 때문에 디버깅용으로 풀패스 값을 반환한다.
	 * 
	 * @return fullpath (구분자는 '/' 사용)
	 */
	public String getPath() {
		return this.getPath('/');
	}

	/**
	 * toString()값은 타입에 따라서 가변적으로 변경되기 때문에 디버깅용으로 풀패스 값을 반환한다.
	 * 
	 * @param indicator
	 *            구분자
	 * @return fullpath (구분자는 indicator 사용)
	 */
	public String getPath(char indicator) {
		StringBuffer buffer = new StringBuffer();
		LinkedList<String> list = new LinkedList<String>();
		FormatElement ele = this;
		// The topmost element, the one with no parent, is not part of the path. Null names appear
		// as "-". For example, a/b/c.
		while (ele != null && ele.parent != null) {
			String name = ele.name;
			list.addFirst(name == null ? "-" : name);
			ele = ele.parent;
		}
		if (list.isEmpty() == false) {
			for (int i = 0; i < list.size(); i++) {
				if (i > 0) {
					buffer.append(indicator);
				}
				buffer.append(list.get(i));
			}
		}
		return buffer.toString();
	}

	/**
	 * 데이터 구조 path반환한다. 즉 TYPE_TAG 거치지 않은 path를 반환한다.
	 * 
	 * @return TYPE_TAG을 포함하지 않은 이루어진 데이터 path
	 */
	public String getDataPath() {
		return this.getDataPath('/');
	}

	/**
	 * 데이터 구조 path반환한다. 즉 TYPE_TAG 거치지 않은 path를 반환한다.
	 * 
	 * @param indicator
	 *            구분자
	 * @return TYPE_TAG을 포함하지 않은 이루어진 데이터 path
	 */
	public String getDataPath(char indicator) {
		StringBuffer buffer = new StringBuffer();
		LinkedList<String> list = new LinkedList<String>();
		FormatElement ele = this;
		// TAG elements are left out. Root > group g > tag t > string s gives "g/s".
		while (ele != null && ele.parent != null) {
			if (ele.getTagType() != FormatElement.TYPE_TAG) {
				String name = ele.name;
				list.addFirst(name == null ? "-" : name);
			}
			ele = ele.parent;
		}
		if (list.isEmpty() == false) {
			for (int i = 0; i < list.size(); i++) {
				if (i > 0) {
					buffer.append(indicator);
				}
				buffer.append(list.get(i));
			}
		}
		return buffer.toString();
	}

	/**
	 * 부모쪽으로 이동하면서 RootFormatElement를 찾는다.
	 * 
	 * @return RootFormatElement
	 */
	public RootFormatElement getRootFormatElement() {
		FormatElement ele = this;
		// This returns null when no RootFormatElement is above this element.
		while (ele != null) {
			if (ele instanceof RootFormatElement) {
				return (RootFormatElement) ele;
			}
			ele = ele.parent;
		}
		return null;
	}

	/**
	 * FormatElement객체가 지정한 객체의 조상인지 검증한다.
	 * 
	 * @param ele
	 *            검증된 대상
	 * @return FormatElement 객체가 조상이면 true
	 */
	public boolean isAncestor(FormatElement ele) {
		// This is a strict check: an element is not its own ancestor. A null ele throws
		// NullPointerException.
		TagFormatElement e = ele.parent;
		while (e != null) {
			if (e == this) {
				return true;
			}
			e = e.parent;
		}
		return false;
	}

	/**
	 * 조상들을 리턴한다.
	 * 
	 * @return 조상들을 리턴
	 */
	public TagFormatElement[] getAncestor() {
		// The array is ordered outermost first. The walk stops at the first ancestor with a blank
		// name, so the result can be empty.
		if (this.parent == null) {
			return null;
		}
		ArrayList<TagFormatElement> list = new ArrayList<TagFormatElement>();
		TagFormatElement p = this.parent;
		while (p != null && !EnUtility.isBlank(p.name)) {
			list.add(0, p);
			p = p.parent;
		}
		return list.toArray(new TagFormatElement[list.size()]);
	}

	/**
	 * 변환 데이터 타입 반환한다.
	 * 
	 * @param type
	 *            타입명
	 * @return 변환 데이터 타입
	 */
	public static Class getTypeClass(String type) {
		// A null type gives null, and any unknown name falls back to String. "number" maps to
		// BigDecimal, and "bitmap" maps to String.
		Class retval = null;
		if (type == null) {
			retval = null;
		} else if (type.equals(TYPE_NAME_STRING) || type.equals(TYPE_NAME_VARSTRING)) {
			retval = String.class;
		} else if (type.equals(TYPE_NAME_NUMBER)) {
			retval = BigDecimal.class;
		} else if (type.equals(TYPE_NAME_DATE)) {
			retval = Date.class;
		} else if (type.equals(TYPE_NAME_BINARY) || type.equals(TYPE_NAME_VARBINARY)) {
			retval = byte[].class;
		} else if (type.equals(TYPE_NAME_BITMAP)) {
			retval = String.class;
		} else if (type.equals(TYPE_PRIMITIVE_BOOLEAN)) {
			retval = Boolean.class;
		} else if (type.equals(TYPE_PRIMITIVE_INT)) {
			retval = Integer.class;
		} else if (type.equals(TYPE_PRIMITIVE_LONG)) {
			retval = Long.class;
		} else if (type.equals(TYPE_PRIMITIVE_FLOAT)) {
			retval = Float.class;
		} else if (type.equals(TYPE_PRIMITIVE_DOUBLE)) {
			retval = Double.class;
		} else if (type.equals(TYPE_PRIMITIVE_BYTE)) {
			retval = Byte.class;
		} else if (type.equals(TYPE_PRIMITIVE_SHORT)) {
			retval = Short.class;
		} else if (type.equals(TYPE_PRIMITIVE_CHAR)) {
			retval = Character.class;
		} else {
			retval = String.class;
		}
		return retval;
	}
	
	/**
	 * 새 객체를 만들어낸다.
	 * 
	 * @return 새 객체
	 */
	public abstract FormatElement newInstance();

	/**
	 * 마커를 모두 제거한다. 마커는 에러 메세지 저장용이다.
	 */
	public void clearMarkers() {
		this.markerList.clear();
	}

	/**
	 * 데이터 검증시 발생된 에러 메세지를 추가한다.
	 * 
	 * @param message
	 *            에러 메세지
	 */
	public void addInvalidErrorMessage(String message) {
		// The field "user" tells caller-added markers apart from those that init generates. The
		// next init clears both kinds.
		this.markerList.add(new Marker(Marker.SEVERITY_ERROR, message, this.position, "user"));
	}

	/**
	 * addInvalidWarningMessage 데이터 검증시 발생된 경고 메세지를 추가한다.
	 * 
	 * @param message
	 *            경고 메세지
	 */
	public void addInvalidWarningMessage(String message) {
		this.markerList.add(new Marker(Marker.SEVERITY_WORN, message, this.position, "user"));
	}

	/**
	 * getInvalidErrorMessage 에러 메세지를 보여준다.
	 * 
	 * @return 에러 메세지
	 */
	public String getInvalidErrorMessage() {
		// This returns the first error in the order markers were added.
		if (this.markerList.isEmpty()) {
			return null;
		}
		for (Marker m : this.markerList) {
			if (m.severity == Marker.SEVERITY_ERROR) {
				return m.message;
			}
		}
		return null;
	}

	/**
	 * getInvalidWarningMessage 경고 메세지를 보여준다.
	 * 
	 * @return 경고 메세지
	 */
	public String getInvalidWarningMessage() {
		// Errors take precedence. Otherwise the first marker of any severity is returned.
		String err = this.getInvalidErrorMessage();
		if (err != null) {
			return err;
		}
		if (this.markerList.isEmpty()) {
			return null;
		}
		return this.markerList.get(0).message;
	}

}
