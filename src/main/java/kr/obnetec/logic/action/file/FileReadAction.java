/*
 * Reads one packet from a file with the formatter configured under the "recv" prefix. It picks a
 * packet definition through the compare groups and parses the content with a `PacketHandler`. A
 * `TitledMap` of the read details is stored under the action id. If `fileName` names a variable
 * holding a `BaseFileWrapper`, that wrapper is reused and left open. Otherwise a wrapper is opened
 * with `getFile` and closed in the finally block.
 */
package kr.obnetec.logic.action.file;

import java.util.Map;

import kr.obnetec.common.Substitution;
import kr.obnetec.common.TitledMap;
import kr.obnetec.log.BaseLogger;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.LogicException;
import kr.obnetec.logic.LogicExecuteContext;
import kr.obnetec.logic.LogicHandler;
import kr.obnetec.logic.action.net.IoAction;
import kr.obnetec.logic.action.net.PacketIoAction;
import kr.obnetec.net.CompareGroup;
import kr.obnetec.net.Formatter;
import kr.obnetec.net.InvalidContentTypeException;
import kr.obnetec.net.NetData;
import kr.obnetec.packet.PacketHandler;
import kr.obnetec.util.EnUtility;

public class FileReadAction extends FileAction
{
    /**
     * Name of a variable that may hold an already opened `BaseFileWrapper`, such as one stored by
     * `FileOpenAction`.
     */
    private String fileName;
    
    /**
     * Built only when a handler is present and is not a UI validator. Otherwise it stays null.
     */
    private Formatter formater;

    private CompareGroup[] compareGroups;

    @Override
    public void init(LogicHandler handler, String id, Map<String, String> properties) throws LogicException
    {
        super.init(handler, id, properties);
        fileName = properties.get(FILE_PROPS_NAME);
        // Forces read mode, overriding any configured `mode` property.
        mode = "r";

        String fType = "recv";
        // The key becomes "recv.formaterClassName". A blank class name fails `init` even during UI
        // validation.
        String cName = properties.get(fType+".formaterClassName");
        if(EnUtility.isBlank(cName))
            throw new LogicException(Messages.getString("FileAction.formatterIsNull"));

        if(handler != null && !handler.isUiValidator())
        {
            this.formater = IoAction.makeFormatter(fType, properties);
            if(this.formater == null)
                throw new LogicException(Messages.getString("FileAction.formatterInvalid", cName));
        }
        
        // 패킷 비교 그룹 정보를 보관한다.
        compareGroups = CompareGroup.getCompareGroups(properties);
    }
    
    @Override
    public String validateError()
    {
        String message = super.validateError();
        if(!EnUtility.isBlank(message))
            return message;
        
        if(EnUtility.isBlank(properties.get(FILEPATH_PROPS_NAME)) && EnUtility.isBlank(properties.get(FILE_PROPS_NAME)))
            return Messages.getString("FileAction.pathBlank");

        // When `init` did not fill the compare groups, they are loaded here, and an empty result
        // is reported as an error.
        if(compareGroups == null)
        {
            compareGroups = CompareGroup.getCompareGroups(properties);
            if(compareGroups == null || compareGroups.length == 0)
                return Messages.getString("FileReadAction.recvPacketPathIsBlank");
        }

        return null;
    }
    
    @Override
    public String executeAction(Map<String, Object> variables, ExecuteMonitor monitor, LogicExecuteContext context) throws Exception
    {
        boolean fileCreated = false;
        boolean completed = false;
        BaseFileWrapper fileWrapper = null;
        try
        {
            // A reused wrapper leaves `fileCreated` false, so the finally block does not close it.
            if(!EnUtility.isBlank(fileName))
            {
                Object object = variables.get(fileName);
                if(object != null && object instanceof BaseFileWrapper)
                    fileWrapper = (BaseFileWrapper)object;
            }
            if(fileWrapper == null)
            {
                fileCreated = true;
                fileWrapper = getFile(variables, monitor);
            }
            if(monitor != null && monitor.isLogModDebug())
                monitor.debug(Messages.getString("FileAction.fileOpen", fileWrapper));
            
            // Removed before reading so a failed read leaves no result from an earlier run under
            // the id.
            variables.remove(id);

            // 패킷 읽기
            NetData data = new NetData();
            data = formater.packetRead(fileWrapper, data);
            if(monitor != null && monitor.isLogModDebug())
                monitor.debug(Messages.getString("FileReadAction.readDone", data, fileWrapper));
            
            Object readData = null;
            // With null content nothing is parsed, and "data" is stored as null.
            if(data.content != null)
            {
                // 패킷 비교 아이디를 구한다.
                String recvPacketPath = CompareGroup.getPath(null, compareGroups, data, variables);
                // No compare group matched the read data, so there is no packet definition to
                // parse with.
                if(EnUtility.isBlank(recvPacketPath))
                    throw new LogicException(Messages.getString("FileReadAction.cannotFindRecvPacket"));
    
                if(monitor != null && monitor.isLogModDebug())
                    monitor.debug(Messages.getString("FileReadAction.recvPacketPath", recvPacketPath));
    
                // 패킷 핸들러
                PacketHandler packetHandler = PacketIoAction.makePacketHandler(handler, variables, monitor, new Substitution(recvPacketPath));
                
                // 컨텐츠 타입과 엔코딩을 구한다.
                String contentType = formater != null ? formater.getContentType() : null;
                // The formatter supplies both values, and a null formatter leaves both null.
                String contentEncoding = formater != null ? formater.getContentEncoding() : null;
                
                // 패킷 데이터를 파싱한다.
                try
                {
                    readData = NetData.parsePacket(packetHandler, contentType, contentEncoding, data.content);
                }
                catch(InvalidContentTypeException e)
                {
                    // Only the content type is reported; the original exception is not attached as
                    // the cause.
                    throw new LogicException(Messages.getString("FileReadAction.invalidContentType", contentType));
                }
                if(monitor != null && monitor.isLogModDebug())
                    monitor.debug(Messages.getString("FileReadAction.recvData", readData));
            }
            // Built whether or not content was read. The remaining fields are copied from the
            // `NetData` filled by the formatter.
            TitledMap map = new TitledMap(fileWrapper.getAvailable());
            map.put("readLength", data.readLength);
            map.put("contentType", data.contentType);
            map.put("contentLength", data.contentLength);
            map.put("header", data.header);
            map.put("data", readData);
            variables.put(id, map);
            // Set last, so the finally block can tell a normal finish from an exception.
            completed = true;
        }
        finally
        {
            // Only a wrapper opened by this call is closed.
            if(fileCreated && fileWrapper != null)
            {
                // A close failure is thrown as LogicException only when no exception is already
                // leaving the try block.
                try
                {
                    fileWrapper.close(monitor);
                }
                catch (Exception e)
                {
                    if(completed)
                        throw new LogicException(BaseLogger.makeErrorMessage(Messages.getString("FileWriteAction.fileCloseFail", fileWrapper), e), e);
                }
            }
        }
        // Always null, so no next element is chosen here.
        return null;
    }
}
