/*
 * Abstract base for actions that open a file through `BaseFileWrapper`. `init` reads the path,
 * mode, append flag and buffer size from the properties. `getFile` resolves the path against the
 * variables and asks `makeFileWrapper` for a wrapper. Subclasses may overwrite `mode` after
 * calling `super.init`. `FileNotFoundException` and `IOException` are added to the default
 * exception infos.
 */
package kr.obnetec.logic.action.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import kr.obnetec.common.Substitution;
import kr.obnetec.logic.BaseAction;
import kr.obnetec.logic.ExceptionInfo;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.LogicException;
import kr.obnetec.logic.LogicHandler;
import kr.obnetec.util.EnUtility;

abstract public class FileAction extends BaseAction
{
    public static final String FILEPATH_PROPS_NAME = "filePath";
    
    public static final String MODE_PROPS_NAME = "mode";
    
    public static final String APPEND_PROPS_NAME = "append";
    
    public static final String BUFFERSIZE_PROPS_NAME = "bufferSize";

    public static final String FILE_PROPS_NAME = "fileName";

    protected Substitution filePath;
    
    /**
     * Taken from the `mode` property. `FileReadAction` and `FileWriteAction` replace it with "r"
     * and "w" after `super.init`.
     */
    protected String mode;
    
    protected boolean append = false;
    
    /**
     * Used when the `bufferSize` property is blank.
     */
    protected int bufferSize = 8192;
    
    @Override
    public void init(LogicHandler handler, String id, Map<String, String> properties) throws LogicException
    {
        super.init(handler, id, properties);
        
        filePath = new Substitution(properties.get(FILEPATH_PROPS_NAME));
        mode = properties.get(MODE_PROPS_NAME);
        // Only the exact lowercase string "true" enables append. Any other value, including an
        // absent one, gives false.
        append = "true".equals(properties.get(APPEND_PROPS_NAME));
        String str = properties.get(BUFFERSIZE_PROPS_NAME);
        if(!EnUtility.isBlank(str))
            bufferSize = Integer.parseInt(str);
    }
    
    /**
     * Builds a new wrapper on every call, and the caller is responsible for closing it. The path
     * is resolved with the current variables first.
     */
    protected BaseFileWrapper getFile(Map<String, Object> variables, ExecuteMonitor monitor) throws Exception
    {
        String filePathLocal = filePath.getText(variables);
        if(monitor != null && monitor.isLogModDebug() && filePath.existTag())
        {
            monitor.debug(Messages.getString("FileAction.pathDataFixed", FILEPATH_PROPS_NAME, filePath, filePathLocal));
        }
        File file = new File(filePathLocal);
        BaseFileWrapper wrapper = BaseFileWrapper.makeFileWrapper(file, mode, append, bufferSize);
        if(monitor != null && monitor.isLogModDebug())
            monitor.debug(Messages.getString("FileAction.openFile", filePathLocal, file.length(), wrapper == null ? "-" : EnUtility.getObjectID(wrapper)));
        return wrapper;
    }
    
    @Override
    protected void getDefaultExceptionInfos(Set<ExceptionInfo> set)
    {
        // Adds to the parent's defaults rather than replacing them.
        super.getDefaultExceptionInfos(set);
        ExceptionInfo info = new ExceptionInfo(FileNotFoundException.class);
        set.add(info);
        info = new ExceptionInfo(IOException.class);
        set.add(info);
    }
}
