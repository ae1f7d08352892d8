/*
 * Decides whether a file exists and, if so, which element runs next. The path is resolved from the
 * variables on each run. When `waitTime` is above zero, the file counts as present only if its
 * length is the same before and after a wait of that many seconds. On success the file length is
 * stored under the action id and `existNextId` is returned. Otherwise the result is null. `init`
 * checks that `existNextId` names a known element, and `validateError` reports missing properties.
 */
package kr.obnetec.logic.action.file;

import java.io.File;
import java.util.Map;

import kr.obnetec.common.Substitution;
import kr.obnetec.logic.BaseAction;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.LogicException;
import kr.obnetec.logic.LogicExecuteContext;
import kr.obnetec.logic.LogicHandler;
import kr.obnetec.util.EnUtility;

public class ExistFileAction extends BaseAction
{
    // 파일 존재 여부를 체크할 파일의 경로를 지정하는 속성 필드
    public static final String PATH_PROPS_NAME = "path";

    // 대기 시간 체크시 대기시간을 정의하는 속성 필드
    public static final String WAIT_PROPS_NAME = "waitTime";

    // 파일이 존재한다면 수행할 다음 컨트롤
    public static final String EXIST_NEXTID_PROPS_NAME = "existNextId";

    // 파일체크 정보
    private Substitution path;

    /**
     * Wait in seconds. It stays 0 when the property is blank, which turns the size-stability check
     * off. A non-numeric value makes `Integer.parseInt` throw during `init`.
     */
    private int waitTime;

    /**
     * Element id returned by `executeAction` when the file counts as present.
     */
    private String existNextId;

    @Override
    public void init(LogicHandler handler, String id, Map<String, String> properties) throws LogicException
    {
        super.init(handler, id, properties);
        path = new Substitution(properties.get(PATH_PROPS_NAME));

        String str = properties.get(WAIT_PROPS_NAME);
        if (!EnUtility.isBlank(str))
            waitTime = Integer.parseInt(str);

        existNextId = properties.get(EXIST_NEXTID_PROPS_NAME);
        // The lookup is skipped when there is no handler, so `init` can run without one. A blank
        // id is not checked here because `validateError` reports it.
        if (!EnUtility.isBlank(existNextId) && handler != null)
        {
            if (handler.getLogicElement(existNextId) == null)
                throw new LogicException(Messages.getString("ExistFileAction.cannotFindElement", existNextId, handler.getPath()));
        }
    }

    @Override
    public String validateError()
    {
        String message = super.validateError();
        if (message != null)
            return message;

        if (EnUtility.isBlank(properties.get(EXIST_NEXTID_PROPS_NAME)))
            return Messages.getString("ExistFileAction.existNexteleIdBlank");

        String text = properties.get(PATH_PROPS_NAME);
        if (EnUtility.isBlank(text))
            return Messages.getString("ExistFileAction.pathNull");

        return null;
    }

    @Override
    public String executeAction(Map<String, Object> variables, ExecuteMonitor monitor, LogicExecuteContext context) throws Exception
    {
        // The path is resolved again on every run, so it may differ between executions.
        String pathLocal = path.getText(variables);
        if (path.existTag() && monitor != null && monitor.isLogModDebug())
            monitor.debug(Messages.getString("ExistFileAction.pathFixed", PATH_PROPS_NAME, path, pathLocal));

        if (EnUtility.isBlank(pathLocal))
            throw new LogicException(Messages.getString("ExistFileAction.cannotfoundPath"));

        File file = new File(pathLocal);

        // A missing file ends the action with null and leaves the variable under the id unchanged.
        if (!file.exists())
        {
            return null;
        }

        // 대기시간이 있는 경우 규정 시간동안 대기하여 파일의 크기가 동일한 경우에만 완료된 파일로 인식한다.
        if (waitTime > 0)
        {
            // 최초 확인시 파일 크기
            long size1 = file.length();
            if (size1 != -1)
            {
                if (monitor != null && monitor.isLogModDebug())
                    monitor.debug(Messages.getString("ExistFileAction.sizeCheckStart", size1, waitTime));

                // 규정 시간(second)동안 대기
                Thread.sleep(waitTime * 1000);

                // 확인시 파일 크기
                long size2 = file.length();
                if (size2 != -1)
                {
                    if (monitor != null && monitor.isLogModDebug())
                        monitor.debug(Messages.getString("ExistFileAction.sizeCheck", size1, size2));

                    // 동일한 크기의 경우만 완료 파일로 인식
                    if (size2 == size1)
                    {
                        // The length is read once more when it is stored. Example: with `waitTime`
                        // 2, a length of 100 before and 100 after the 2-second wait stores 100 and
                        // returns `existNextId`. A length of 150 after the wait falls through to
                        // null instead.
                        variables.put(id, file.length());
                        return existNextId;
                    }
                }
            }
        }
        else
        {
            // With no wait configured, presence alone is enough.
            if (file.exists())
            {
                variables.put(id, file.length());
                return existNextId;
            }
        }

        // Reached when the size changed during the wait. The caller then gets the same null result
        // as for a missing file.
        return null;
    }
}
