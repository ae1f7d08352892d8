/*
 * Opens a file wrapper and stores it under the action id. Any `Closeable` previously stored under
 * that id is closed first through `LogicHandler.close`. The new wrapper is registered with the
 * execution context through `addCloseable`. It returns null, naming no next element.
 * `validateError` requires `filePath`.
 */
package kr.obnetec.logic.action.file;

import java.util.Map;

import kr.obnetec.logic.Closeable;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.LogicExecuteContext;
import kr.obnetec.logic.LogicHandler;
import kr.obnetec.util.EnUtility;

public class FileOpenAction extends FileAction
{
    @Override
    public String validateError()
    {
        String message = super.validateError();
        if(message != null)
            return message;

        String text = properties.get(FILEPATH_PROPS_NAME);
        if (EnUtility.isBlank(text))
            return Messages.getString("FileAction.pathBlank");

        return null;
    }
    
    @Override
    public String executeAction(Map<String, Object> variables, ExecuteMonitor monitor, LogicExecuteContext context) throws Exception
    {
        BaseFileWrapper wrapper = getFile(variables, monitor);
        // `put` returns the replaced value, which lets the earlier handle be closed rather than
        // dropped.
        Object object = variables.put(id, wrapper);
        if (object != null && object instanceof Closeable) {
            LogicHandler.close((Closeable)object, monitor, context);
        }
        
        // The wrapper is handed to the context here because this action does not close it itself.
        context.addCloseable(wrapper);
        return null;
    }
}
