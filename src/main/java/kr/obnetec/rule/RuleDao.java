package kr.obnetec.rule;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import kr.obnetec.IProgressMonitor;
import kr.obnetec.common.BaseDto;
import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.MultiExpressionResolver;
import kr.obnetec.util.EnUtility;
import kr.obnetec.util.parse.KeyWordTable;
import kr.obnetec.xml.XMLUtility;
import kr.obnetec.xml.XmlDao;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFDataValidationHelper;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 룰 데이터 정보 객체
 */
public class RuleDao extends XmlDao {
	/** 설정 데이터 구분 명 */
	final static String CONFIG_TITLE = "Rule data";
	/** 제어 정보 URL */
	final static String DEFAULT_FLAG_URL = "rule://ruleengine/";

	/** 룰 필드정보 */
	private RuleField[] fields;
	/** 룰 값 */
	private RuleElement[] elements;
	/** 스크립트  */
	private String script;
	/** 수식 처리기 */
	private transient MultiExpressionResolver resolver; 
	
	/**
	 * 생성자
	 */
	public RuleDao() {
		super("rule");
	}
	
	/**
	 * DOM 파싱
	 * @param root: root 엘리먼트
	 * @param version: XML 버전
	 * @throws Exception: 예외
	 */
	@Override
	protected void parseDom(Element root, String version) throws Exception {
		// Fields and elements are cleared first so a missing group leaves null, not earlier data;
		// the script is kept when no script element is present.
		this.fields = null;
		this.elements = null;
		
		Element group = XMLUtility.findChildElement(root, "fields");
		if (group != null) {
			Element[] elements = XMLUtility.findChildElements(group, "field");
			if (elements != null) {
				this.fields = new RuleField[elements.length];
				for (int i = 0; i < elements.length; i++) {
					this.fields[i] = new RuleField();
					this.fields[i].fromDom(elements[i]);
				}
			}
		}
		
		group = XMLUtility.findChildElement(root, "elements");
		if (group != null) {
			Element[] elements = XMLUtility.findChildElements(group, "element");
			if (elements != null) {
				this.elements = new RuleElement[elements.length];
				for (int i = 0; i < elements.length; i++) {
					// Element IDs are 1-based and follow document order.
					this.elements[i] = new RuleElement(i + 1);
					this.elements[i].parseDom(elements[i]);
				}
			}
		}

		group = XMLUtility.findChildElement(root, "script");
		if (group != null) {
			this.setScript(group.getTextContent());
		}
	}

	/**
	 * DOM 생성
	 * @param root: root 엘리먼트
	 * @throws Exception: 예외
	 */
	@Override
	protected void makeDom(Element root) throws Exception {
		Document document = root.getOwnerDocument();
		
		// A null array writes no group at all, while an empty array writes an empty group.
		if (this.fields != null) {
			Element group = document.createElement("fields");
			for (RuleField field : this.fields) {
				Element fieldEle = document.createElement("field");
				field.toDom(fieldEle);
				group.appendChild(fieldEle);
			}
			root.appendChild(group);
		}

		if (this.elements != null) {
			Element group = document.createElement("elements");
			for (RuleElement element : this.elements) {
				Element ele = document.createElement("element");
				element.makeDom(ele);
				group.appendChild(ele);
			}
			root.appendChild(group);
		}

		if (this.script != null) {
			Element group = document.createElement("script");
			// CDATA keeps the script text as written without escaping markup characters.
			CDATASection section = document.createCDATASection(this.script);
			group.appendChild(section);
			root.appendChild(group);
		}
	}

	/**
	 * 필드 검색
	 * @param varName : 변수명
	 * @return 룰 필드 객체
	 */
	public RuleField getField(String varName) {
		// A null name or no fields gives null; otherwise the first field with that variable name
		// is returned.
		if (this.fields == null || varName == null) {
			return null;
		}
		
		for (RuleField field : this.fields) {
			if (varName.equals(field.getVariableName())) {
				return field;
			}
		}
		
		return null;
	}

	/**
	 * 필드 정보 목록 구함
	 * @return 필드 목록
	 */
	public RuleField[] getFields() {
		return this.fields;
	}

	/**
	 * 필드 정보 목록 설정
	 * @param fields : 필드 목록
	 */
	public void setFields(RuleField[] fields) {
		this.fields = fields;
	}
	
	/**
	 * 요소 정보 목록 구함
	 * @return 요소 정보 목록
	 */
	public RuleElement[] getElements() {
		return this.elements;
	}
	
	/**
	 * 요소 정보 구함
	 * @param id: 요소 아이디
	 * @return 요소 정보
	 */
	public RuleElement getElement(int id) {
		if (this.elements == null) {
			return null;
		}
		
		// The first element with a matching ID is returned; null when there is none.
		for (RuleElement element : this.elements) {
			if (id == element.getId()) {
				return element;
			}
		}
		
		return null;
	}

	/**
	 * 요소 정보 목록 설정
	 * @param elements : 요소 정보 목록
	 */
	public void setElements(RuleElement[] elements) {
		this.elements = elements;
	}

	/**
	 * 엑셀 추출<br>
	 * @param os : 출력 스트림 객체
	 * @throws Exception : 예외
	 */
	public void exportToExcel(OutputStream os) throws Exception {
		exportToExcel(null, false, os, DEFAULT_FLAG_URL);
	}

	/**
	 * 엑셀 추출<br>
	 * @param monitor : 작업 관리 객체
	 * @param progress : 진행률 보고 여부
	 * @param os : 출력 스트림 객체
	 * @throws Exception : 예외
	 */
	public void exportToExcel(IProgressMonitor monitor, boolean progress, OutputStream os) throws Exception {
		exportToExcel(monitor, progress, os, DEFAULT_FLAG_URL);
	}
	
	/**
	 * 엑셀 추출<br>
	 * @param monitor : 작업 관리 객체
	 * @param progress : 진행률 보고 여부
	 * @param os : 출력 스트림 객체
	 * @param flagUrl : 제어 정보 URL
	 * @throws Exception : 예외
	 */
	public void exportToExcel(IProgressMonitor monitor, boolean progress, OutputStream os, String flagUrl) throws Exception {
		// A null URL falls back to the default so export and import agree without a
		// caller-supplied value.
		if (flagUrl == null) {
			flagUrl = DEFAULT_FLAG_URL;
		}
		
		Workbook workbook = new XSSFWorkbook();
		Sheet sheet = workbook.createSheet(Messages.getString("RuleDao.1")); //$NON-NLS-1$
		
		RuleField[] fields;
		if (this.fields != null) {
			fields = new RuleField[this.fields.length + 1];
		} else {
			fields = new RuleField[1];
		}
		// Index 0 stays null and stands for the ID column; every other column c holds
		// this.fields[c - 1].
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) {
				fields[i] = this.fields[i - 1];
			}
		}

		/* 필드 목록 출력 */
		if (fields != null) {
			if (monitor != null) {
				monitor.subTask(Messages.getString("RuleDao.2")); //$NON-NLS-1$
			}
			int rowIdx = 0;
			Row row = sheet.createRow(rowIdx);
			
			for (int c = 0; c < fields.length; c++) {
				if (monitor != null && monitor.isCanceled()) {
					// Cancelling returns before anything is written to os.
					return;
				}
				boolean isIdField = (c == 0);
				RuleField field = fields[c];
				
				/* 너비 */
				int width = (field != null) ? field.width : 90;
				// Width is stored as field width times 30, e.g. the default 90 becomes 2700.
				sheet.setColumnWidth(c, width * 30);
				
				/* 데이터 */
				String text = field != null ? field.name : Messages.getString("RuleDao.3"); //$NON-NLS-1$
				Cell cell = row.createCell(c);
				cell.setCellValue(text);
				
				/* 스타일 */
				short bc = -1;
				short fc = -1;
				if (isIdField) {
					/* Do nothing */
				} else {
					if (field.isFlagInput()) {
						bc = IndexedColors.BLUE_GREY.getIndex();
					} else if (field.isFlagOutput()) {
						bc = IndexedColors.GREEN.getIndex();
					} else if (field.isFlagLabel()) {
						bc = IndexedColors.GREY_40_PERCENT.getIndex();
					} else if (field.isFlagVariable()) {
						bc = IndexedColors.AQUA.getIndex();
					}
					fc = IndexedColors.WHITE.getIndex();
				}
				CellStyle style = makeStyle(workbook, bc, fc, true, true);
				cell.setCellStyle(style);
				
				/* hyperlink: ID셀의 제어 정보 */
				if (isIdField) {
					CreationHelper helper = workbook.getCreationHelper();
					Hyperlink link = helper.createHyperlink(HyperlinkType.URL);
					// Import locates the template by finding a cell whose hyperlink address equals
					// this flag URL, so export and import must be given the same flagUrl. The ID
					// header cell's position then becomes the template origin.
					link.setAddress(flagUrl);
					cell.setHyperlink(link);
				}
			}
			// Keeps the ID column and the header row visible while scrolling.
			sheet.createFreezePane(1, 1);
			
			/* 속성 값 출력 */
			String[] fieldAttrNames = BaseDto.getFieldNames(RuleField.class);
			if (fieldAttrNames != null && fieldAttrNames.length > 0) {
				if (monitor != null) {
					monitor.subTask(Messages.getString("RuleDao.4")); //$NON-NLS-1$
				}
				CellStyle attrStyle = makeStyle(workbook, IndexedColors.GREY_25_PERCENT.getIndex(), (short) -1, false, false);
				for (int r = 0; r < fieldAttrNames.length; r++) {
					String attrName = fieldAttrNames[r];
					/* 명칭과 너비는 생략 */
					if ("name".equals(attrName) || "width".equals(attrName)) { //$NON-NLS-1$ //$NON-NLS-2$
						continue;
					}

					rowIdx++;
					row = sheet.createRow(rowIdx);
					for (int i = 0; i < fields.length; i++) {
						if (monitor != null && monitor.isCanceled()) {
							return;
						}
						RuleField field = fields[i];
						String value = ""; //$NON-NLS-1$
						if (field == null) {
							// In the ID column the attribute name is shown capitalized; import
							// uncapitalizes it to recover the attribute name.
							value = EnUtility.toCapitalCase(attrName);
						} else {
							value = field.getFieldValue(attrName);
						}
						
						Cell cell = row.createCell(i);
						cell.setCellValue(value);
						
						cell.setCellStyle(attrStyle);
					}

					/* data validation 설정 */
					String[] valueList = null;
					if ("mandatory".equals(attrName)) { //$NON-NLS-1$
						valueList = new String[] { "O", "X" }; //$NON-NLS-1$ //$NON-NLS-2$
					} else if ("condition".equals(attrName)) { //$NON-NLS-1$
						valueList = new String[] { "O", "X" }; //$NON-NLS-1$ //$NON-NLS-2$
					} else if ("type".equals(attrName)) { //$NON-NLS-1$
						valueList = RuleField.TYPE_NAMES;
					} else if ("flag".equals(attrName)) { //$NON-NLS-1$
						valueList = RuleField.FLAG_NAMES;
					} else if ("group".equals(attrName)) { //$NON-NLS-1$
						valueList = RuleField.GROUP_NAMES;
					}
					
					if (valueList != null) {
						XSSFDataValidationHelper validationHelper = new XSSFDataValidationHelper((XSSFSheet) sheet);
						CellRangeAddressList addressList = new CellRangeAddressList(rowIdx, rowIdx, 1, fields.length);
						DataValidationConstraint constraint = validationHelper.createExplicitListConstraint(valueList);
						DataValidation dataValidation = validationHelper.createValidation(constraint, addressList);
						sheet.addValidationData(dataValidation);
					}
				}
				// Attribute rows 1 to rowIdx are grouped and start collapsed, so only the header
				// and element rows show by default.
				sheet.groupRow(1, rowIdx);
				sheet.setRowGroupCollapsed(1, true);
			}

			/* 요소 값 출력 */
			if (this.elements != null) {
				int rowCount = this.elements.length;
				CellStyle elementStyle = makeStyle(workbook, (short) -1, (short) -1, false, false);
				if (monitor != null && progress) {
					monitor.beginTask(Messages.getString("RuleDao.6"), rowCount);  //$NON-NLS-1$
				}
				for (int r = 0; r < rowCount; r++) {
					if (monitor != null) {
						if (monitor.isCanceled()) {
							return;
						}
						monitor.subTask(Messages.getString("RuleDao.7", (r + 1), rowCount)); //$NON-NLS-1$
						if (progress) {
							monitor.worked(1);
						}
					}
					/* 마지막 속성 행 다음부터 출력 */
					row = sheet.createRow(rowIdx + r + 1);
					RuleElement element = this.elements[r];
					for (int i = 0; i < fields.length; i++) {
						if (monitor != null && monitor.isCanceled()) {
							return;
						}
						RuleField field = fields[i];
						Cell cell = row.createCell(i);
						if (field != null) {
							cell.setCellValue(element.get(field.getVariableName()));
						} else {
							cell.setCellValue(r + 1);
						}

						cell.setCellStyle(elementStyle);
					}
				}
			}
		}
		
		/* 스크립트 출력 */
		if (this.script != null) {
			Sheet groupSheet = workbook.createSheet(Messages.getString("RuleDao.12")); //$NON-NLS-1$
			Row row = groupSheet.createRow(0);
			Cell cell = row.createCell(0);
			cell.setCellValue(this.script);
			
			/* hyperlink: 스크립트의 제어 정보 */
			CreationHelper helper = workbook.getCreationHelper();
			Hyperlink link = helper.createHyperlink(HyperlinkType.URL);
			// Import looks for the flag URL plus "/script" to find the script cell; a sheet name
			// or position is never used.
			link.setAddress(flagUrl + "/script");
			cell.setHyperlink(link);
		}

		workbook.write(os);
		workbook.close();
	}
	
	/**
	 * 스타일 생성
	 * @param workbook : 워크북
	 * @param bc : 배경색
	 * @param fc : 글자색
	 * @param bold : 굵은글자
	 * @param wrap : 줄바꿈
	 * @return 스타일
	 */
	@SuppressWarnings("deprecation")
	private CellStyle makeStyle(Workbook workbook, short bc, short fc, boolean bold, boolean wrap) {
		Font font = workbook.createFont();
		font.setBold(bold);
		// A negative color index means no color is set; callers pass -1 for that.
		if (fc >= 0) {
			font.setColor(fc);
		}
		
		// Each call creates a new font and style; callers reuse one style across cells.
		CellStyle style = workbook.createCellStyle();
		style.setVerticalAlignment(VerticalAlignment.CENTER);
		if (bc >= 0) {
			style.setFillForegroundColor(bc);
			style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		}
		
		style.setBorderRight(BorderStyle.THIN);
		style.setRightBorderColor(IndexedColors.BLACK.getIndex());
		style.setBorderLeft(BorderStyle.THIN);
		style.setLeftBorderColor(IndexedColors.BLACK.getIndex());
		style.setBorderTop(BorderStyle.THIN);
		style.setTopBorderColor(IndexedColors.BLACK.getIndex());
		style.setBorderBottom(BorderStyle.THIN);
		style.setBottomBorderColor(IndexedColors.BLACK.getIndex());

		style.setFont(font);
		style.setWrapText(wrap);
		return style;
	}
	
	/**
	 * 엑셀로 부터 가져오기<br>
	 * @param monitor : 작업 관리 객체
	 * @param progress : 진행률 보고 여부
	 * @param is : 입력 스트림 객체
	 * @param flagUrl : 제어정보 URL
	 * @return 성공여부
	 * @throws Exception : 예외
	 */
	public boolean importFromExcel(IProgressMonitor monitor, boolean progress, InputStream is, String flagUrl) throws Exception {
		if (flagUrl == null) {
			flagUrl = DEFAULT_FLAG_URL;
		}
		
		String scriptFlagUrl = flagUrl + "/script";
		
		Workbook workbook = WorkbookFactory.create(is);
		try {
		int count = workbook.getNumberOfSheets();
		// A workbook without sheets or without a template flag cell is reported as failure.
		if (count == 0) { /* 시트가 없는 경우: 오류 */
			return false;
		}
		
		Sheet tSheet = null; 				/* 템플릿 시트 */
		int tStartCol = 0;  				/* 템플릿 시작 컬럼 */
		int tStartRow = 0;  				/* 템플릿 시작 로우 */
		Sheet sSheet = null; 				/* 스크립트 시트 */
		int sStartCol = 0;  				/* 스크립트 시작 컬럼 */
		int sStartRow = 0;  				/* 스크립트 시작 로우 */
		String script = null;
		
		/* 규칙 템플릿의 위치 파악 */
		for (int i = 0; i < count; i++) {
			Sheet sheet = workbook.getSheetAt(i);
			if (monitor != null) {
				monitor.subTask(Messages.getString("RuleDao.8", sheet.getSheetName())); //$NON-NLS-1$
			}
			
			int rc = sheet.getLastRowNum() + 1;
			for (int r = 0; r < rc; r++) { 			/* r: row index */
				Row row = sheet.getRow(r);			
				if (row == null) {
					continue;
				}
				int cc = row.getLastCellNum();
				for (int c = 0; c < cc; c++) { 		/* c: cell index */ 
					Cell cell = row.getCell(c);
					if (cell == null) {
						continue;
					}
					Hyperlink link = cell.getHyperlink();
					if (link != null) {
						String address = link.getAddress();
						// When several cells carry the same flag, the last one in sheet, row and
						// cell order wins.
						if (flagUrl.equals(address)) {
							tSheet = sheet;
							tStartCol = c;
							tStartRow = r;
						} else if (scriptFlagUrl.equals(address)) {
							sSheet = sheet;
							sStartCol = c;
							sStartRow = r;
						}
					}
				}
			}
		}
		
		/*스크립트 읽기 */
		if (sSheet != null) {
			Row row = sSheet.getRow(sStartRow);
			Cell cell = row.getCell(sStartCol);
			script = cell.getStringCellValue();
		}
		
		/* 템플릿이 없는 경우: 오류 */
		if (tSheet == null) {
			return false;
		}
		
		if (monitor != null) {
			monitor.subTask(Messages.getString("RuleDao.9")); //$NON-NLS-1$
		}
		
		/* 규칙 템플릿 읽기 */
		int rc = tSheet.getLastRowNum() + 1;
		List<RuleField> fieldList = new ArrayList<RuleField>();
		
		Row row = tSheet.getRow(tStartRow);
		int cc = row.getPhysicalNumberOfCells();
		// The header row beyond the ID column gives the field names, in column order.
		for (int c = tStartCol + 1; c < cc; c++) {
			Cell cell = row.getCell(c);
			String name = cell.getStringCellValue();
			RuleField field = new RuleField(name);
			fieldList.add(field);
		}

		for (tStartRow++; tStartRow < rc; tStartRow++) {
			row = tSheet.getRow(tStartRow);
			
			String attrName;
			Cell tempCell = (row == null) ? null : row.getCell(tStartCol);
			if (tempCell == null) {
				continue;
			}
			// Attribute rows end at the first ID-column cell that is not text or whose text is a
			// number. Exported IDs are numeric, so reading stops at the first element row, and
			// tStartRow is left pointing at it.
			if (!CellType.STRING.equals(tempCell.getCellType())) {
				break;
			}
			attrName = tempCell.getStringCellValue();
			if (EnUtility.isNumber(attrName)) {
				break;
			}
			
			attrName = EnUtility.toUnCapitalCase(attrName);
			
			for (int c = tStartCol + 1; c < cc; c++) {
				Cell cell = row.getCell(c);
				// Column c maps to field c - (tStartCol + 1), the same offset used for the header.
				RuleField field = fieldList.get(c - (tStartCol + 1));
				field.setFieldValue(attrName, getCellValue(cell));
				// Width is the sheet column width divided by 30, undoing export: 2700 becomes 90.
				field.width = tSheet.getColumnWidth(c) / 30;
			}
		}

		// Every row from the first element row to the last row counts as an element row; rows
		// without an ID cell are skipped.
		int totalRow = rc - tStartRow;
		if (monitor != null && progress) {
			monitor.beginTask(Messages.getString("RuleDao.10"), totalRow);  //$NON-NLS-1$
		}

		/* 값 읽기 */
		List<RuleElement> elementList = new ArrayList<RuleElement>();
		for (int r = tStartRow; r < rc; r++) { 	/* r: row index */
			if (monitor != null && progress) {
				monitor.subTask(Messages.getString("RuleDao.11", (r - tStartRow + 1), totalRow)); //$NON-NLS-1$
			}
			
			row = tSheet.getRow(r);
			if (row == null || row.getCell(tStartCol) == null) {
				continue;
			}
			RuleElement element = null;
			for (int c = tStartCol; c < cc; c++) {
				Cell cell = row.getCell(c);
				if (c == tStartCol) {
					int id = -1;
					if (CellType.NUMERIC.equals(cell.getCellType())) {
						// Numeric IDs are truncated, e.g. 3.7 becomes 3.
						id = (int) cell.getNumericCellValue();
					} else {
						String value = cell.getStringCellValue();
						try {
							id = Integer.parseInt(value);
						} catch (NumberFormatException e) {
							// A non-numeric ID text skips the whole row; later rows are still
							// read.
							break;
						}
					}
					element = new RuleElement();
					element.setId(id);
					elementList.add(element);
				} else if (element != null) {
					RuleField field = fieldList.get(c - (tStartCol + 1));
					String value = getCellValue(cell);
					element.put(field.getVariableName(), value);
				}
			}
		}
		
		// Fields, elements and script are replaced only here, so a false return above leaves this
		// object unchanged.
		this.fields = fieldList.toArray(new RuleField[fieldList.size()]);
		this.elements = elementList.toArray(new RuleElement[elementList.size()]);
		this.setScript(script);
		return true;
		} finally {
			workbook.close();
		}
	}

	/**
	 * 셀값 구함
	 * @param cell : 셀
	 * @return 셀 값 (문자열)
	 */
	private static String getCellValue(Cell cell) {
		// A missing cell yields null rather than an empty string.
		if (cell == null) {
			return null;
		}

		CellType type = cell.getCellType();
		if (CellType.NUMERIC.equals(type)) {
			/* 천 단위 구분자 없이 숫자를 문자열로 변환 */
			NumberFormat nf = NumberFormat.getInstance();
			nf.setGroupingUsed(false);
			return nf.format(cell.getNumericCellValue());
		} else if (CellType.FORMULA.equals(type)) {
			// The formula text is returned, not its computed result.
			return cell.getCellFormula();
		} else {
			return cell.getStringCellValue();
		}
	}

	/**
	 * 스크립트 정보 구함
	 * @return 스크립트
	 */
	public String getScript() {
		return this.script;
	}

	/**
	 * 스크립트 정보 설정
	 * @param script : 스크립트
	 */
	public void setScript(String script) {
		// The cached resolver is dropped so the next getResolver call builds one from the new
		// script.
		this.resolver = null;
		this.script = script;
	}
	
	/**
	 * 수식처리기 구함
	 * @param keyWordTable : 키워드 테이블
	 * @return 수식처리기
	 * @throws ExpressionException
	 */
	MultiExpressionResolver getResolver(KeyWordTable keyWordTable) throws ExpressionException {
		// The resolver is built once per script; the keyword table is used only on that first
		// build and ignored while a cached resolver exists.
		MultiExpressionResolver resolver;
		synchronized (this) {
			resolver = this.resolver;
			if (resolver == null) {
				resolver = new MultiExpressionResolver(this.script, keyWordTable);
				this.resolver = resolver;
			}
		}
		return resolver;
	}
}
