/*
 * Fills an Excel workbook template through JExcelApi. Every cell whose text contains "${" is run
 * through TemplateHandler with the given variables and written back into a copy that is saved as
 * the result file. The constructor only checks that the template exists; makeResult reads the
 * template again on each call, so one handler can produce several results.
 */
package kr.obnetec.template.xls;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import jxl.Cell;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import kr.obnetec.template.TemplateException;
import kr.obnetec.template.TemplateHandler;
import kr.obnetec.util.EnUtility;

public class ExcelTemplateHandler {

	private File tmplFile;

	public ExcelTemplateHandler(File tmplFile) throws TemplateException {

		if (tmplFile == null) {
			throw new TemplateException(Messages.getString("ExcelTemplateHandler.cannotFoundTmplPath")); //$NON-NLS-1$
		} else if (!tmplFile.exists()) {
			throw new TemplateException(Messages.getString("ExcelTemplateHandler.cannotFoundTmpl", tmplFile //$NON-NLS-1$
					.getAbsolutePath()));
		}
		this.tmplFile = tmplFile;
	}

	public void makeResult(Map<String, Object> variable, File resultFile) throws Exception {
		WritableWorkbook workbook = null;

		try {

			// The template is read, and its copy becomes a writable workbook that writes to
			// resultFile.
			workbook = Workbook.createWorkbook(resultFile, Workbook.getWorkbook(this.tmplFile));
			String names[] = workbook.getSheetNames();

			if (names != null) {
				for (String name : names) {

					// 읽기/쓰기 모드를 위해서는 WritableSheet로만 접근 가능
					WritableSheet sheet = workbook.getSheet(name);
					int rc = sheet.getRows();
					int cc = sheet.getColumns();

					for (int r = 0; r < rc; r++) {
						for (int c = 0; c < cc; c++) {
							// getCell takes the column first, then the row.
							Cell cell = sheet.getCell(c, r);

							String content = cell.getContents();

							// Cells without "${" stay as they were copied, formatting included.
							if (!EnUtility.isBlank(content) && content.indexOf("${") != -1) {
								TemplateHandler handler = new TemplateHandler(content, "${", "}");
								String result = handler.makeResultString(variable);

								// number 로 대체되는 데이터...

								if (EnUtility.isNumber(result)) {
									// A result that EnUtility.isNumber accepts is parsed with
									// Double.parseDouble and stored as a numeric cell. Both
									// branches keep the original cell format and replace the cell
									// at the same position.
									sheet.addCell(new jxl.write.Number(c, r, Double.parseDouble(result), cell.getCellFormat()));
								} else {
									sheet.addCell(new Label(c, r, result, cell.getCellFormat()));
								}
							}
						}
					}
				}
			}

			// write has to come before close. close runs in finally, and any error it throws is
			// discarded.
			workbook.write();
		} finally {
			if (workbook != null) {
				try {
					workbook.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Sample run with fixed paths: it builds a variable map holding a title, the formatted current
	 * date, an int array and a list with one map, then fills the template.
	 */
	public static void main(String[] args) {
		try {
			ExcelTemplateHandler handler = new ExcelTemplateHandler(new File("/Temp/Tmpl.xls"));

			Map<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("title", "Data");
			map.put("writeDate", new SimpleDateFormat("yyyy년 MM월 dd일").format(new Date()));
			map.put("number", new int[] { 1, 2, 3, 1, 6, 2, 5, 8, 9, 10 });

			ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

			Map<String, Object> sql1Map = new LinkedHashMap<String, Object>();
			sql1Map.put("TR_IP", "192.168.1.113");

			list.add(sql1Map);
			map.put("SQL1", list);

			System.out.println(map);

			handler.makeResult(map, new File("/Temp/Result.xls"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
