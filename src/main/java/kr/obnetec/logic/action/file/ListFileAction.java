package kr.obnetec.logic.action.file;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kr.obnetec.common.Substitution;
import kr.obnetec.common.TitledMap;
import kr.obnetec.logic.BaseAction;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.LogicException;
import kr.obnetec.logic.LogicExecuteContext;
import kr.obnetec.logic.LogicHandler;
import kr.obnetec.util.EnUtility;
import kr.obnetec.util.Filter;

/**
 * 해당 폴더의 하위 파일 목록을 반환한다.
 * 
 * <b>현재 ID값과 동일한 Map이 존재할 경우 다음 항목으로 넘어가고, 없을 경우 첫번째 항목을 가진 TitledMap으로 설정한다.</b>
 * 출력 형식은 TitledMap에 다음과 같이 설정된다.
 * <ul>
 * <li> $id.title = true or false - 파일 존재 유무</li>
 * <li> $id.index = int value - 파일 목록 중 위치</li>
 * <li> $id.file = filename - 파일명(경로제외)</li>
 * <li> $id.files = string list - 파일 목록</li>
 * </ul>
 * 
 */
public class ListFileAction extends BaseAction {
    /** 파일 목록을 확인할 경로명 */
    public static final String PATH_PROPS_NAME = "path";
    /**
     * 목록에 포함할 파일명 필터
     * 
     * pattern 형식으로 지원한다.
     */
    public static final String FILTER_PROPS_NAME = "filter";

    /** option명과 연결된 경로 */
    private Substitution path;

    /** 파일 필터 */
    private Filter filter;

    @Override
    public void init(LogicHandler handler, String name, Map<String, String> properties) throws LogicException {
        super.init(handler, name, properties);

        path = new Substitution(properties.get(PATH_PROPS_NAME));
        String filterStr = properties.get(FILTER_PROPS_NAME);
        if (!EnUtility.isBlank(filterStr)) {
            filter = new Filter(filterStr);
        }
    }

    @Override
    public String validateError() {
        String error = super.validateError();
        if (error != null) {
            return error;
        }

        String pathStr = properties.get(PATH_PROPS_NAME);
        if (EnUtility.isBlank(pathStr)) {
            return Messages.getString("ExistFileAction.pathNull");
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public String executeAction(Map<String, Object> context, ExecuteMonitor monitor, LogicExecuteContext executeContext)
            throws Exception {
        // 이전 값이 있는지 확인하여 있으면 다음 목록을 가져온다.
        Object titledMapObj = context.get(id);
        // Reuses the stored listing only when the value under id is a TitledMap whose title is
        // true and which holds a files list. Anything else falls through and reads the folder
        // again.
        if (titledMapObj != null && titledMapObj instanceof TitledMap) {
            TitledMap userTitledMap = (TitledMap) titledMapObj;
            // title이 true일 때만 이전 목록을 이어서 진행한다.
            if ((Boolean) userTitledMap.getTitle()) {
                List<String> files = (List<String>) userTitledMap.get("files");
                if (files != null) {
                    // The index is stored as an Integer by this action. With 3 files, index 2 is
                    // the last one, so the next call stores title false instead of advancing.
                    int idx = (int) userTitledMap.get("index");

                    // 다음 값이 있는지 확인
                    if (idx < files.size() - 1) {
                        idx++;

                        TitledMap fileTitledMap = new TitledMap(true);
                        fileTitledMap.put("index", idx);
                        fileTitledMap.put("file", files.get(idx));
                        fileTitledMap.put("files", files);
                        context.put(id, fileTitledMap);
                    } else {
                        // An exhausted listing keeps no files, so the following call lists the
                        // folder again from the first entry.
                        TitledMap fileTitledMap = new TitledMap(false);
                        context.put(id, fileTitledMap);
                    }
                    return null;
                }
            }
        }

        // 액션에서 지정한 경로명을 가져온다.
        String pathStr = path.getText(context);

        if (path.existTag() && monitor != null && monitor.isLogModDebug()) {
            monitor.debug(Messages.getString("ExistFileAction.pathFixed", "path", path, pathStr));
        }

        if (EnUtility.isBlank(pathStr)) {
            throw new LogicException(Messages.getString("ExistFileAction.cannotfoundPath"));
        }

        // 경로가 폴더가 아닌 파일이면 오류로 처리한다.
        File file = new File(pathStr);

        // A missing path is not an error and yields an empty result with title false. Only an
        // existing non-directory fails.
        if (file.exists() && !file.isDirectory()) {
            throw new LogicException(Messages.getString("ListFileAction.cannotfoundPath", pathStr));
        }

        List<String> fileList = new ArrayList<String>();
        if (file.exists()) {
            // 존재할 경우 필터에 맞는 파일명을 모은다.
            String names[] = file.list();
            // File.list() returns null on an I/O error, which is treated like an empty folder.
            if (names != null) {
                for (String name : names) {
                    // Without a filter every entry name is kept, including subfolders. The order
                    // is whatever File.list() returns.
                    if (filter == null || filter.isFiltered(name)) {
                        fileList.add(name);
                    }
                }
            }
        }
        // The title is true only when at least one name matched. An empty result stores no index,
        // file or files.
        TitledMap fileTitledMap = new TitledMap(!fileList.isEmpty());
        if (!fileList.isEmpty()) {
            fileTitledMap.put("index", 0);
            fileTitledMap.put("file", fileList.get(0));
            fileTitledMap.put("files", fileList);
        }
        context.put(id, fileTitledMap);
        return null;
    }
}
