/*
 * Copies one file, or every file matching a name pattern, from one FTP connection to another. Both
 * connections are looked up in the context by name and must be ConnectionWrapper values. init
 * reads the properties once. executeAction resolves the from and to texts against the context and
 * builds two parallel lists, source files and target paths. It then streams each pair with
 * moveStreamData, checks that the transfer completed on both connections, and deletes the source
 * if removal is on. The result TitledMap under id is true only when the bytes moved match the
 * summed source sizes. The finally block closes any stream that an exception left open.
 */
package kr.obnetec.logic.action.ftp;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kr.obnetec.common.Substitution;
import kr.obnetec.common.TitledMap;
import kr.obnetec.log.BaseLogger;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.LogicException;
import kr.obnetec.logic.LogicExecuteContext;
import kr.obnetec.logic.LogicHandler;
import kr.obnetec.util.EnUtility;
import kr.obnetec.util.Filter;

/**
 * 지정한 경로의 파일 목록을 복사한다.
 * 
 * 파일명에 패턴을 지정할 수 있으며 패턴이 없을 경우 하나만을 복사한다. 반환 값으로 .targetCount로 대상 파일 수를, .totalLength로 전체 파일 크기를 전달한다.
 * 
 * 반환 값<br>
 * [$ID] = true if all bytes were moved.<br>
 * [$ID].targetCount = int value : the target file count.<br>
 * [$ID].totalLength = long value : the sum of files total length.<br>
 * 
 */
public class CopyAction extends FtpAction {
    /** 원본 ftp 연결명 */
    public static final String FROM_CONNECTION_NAME_PROPS_NAME = "fromConnName";

    /** 복사 대상에서 제외할 파일명 필터 */
    public static final String EXCLUDE_PROPS_NAME = "excludeFilter";

    /** 목적 ftp 연결명 */
    public static final String TO_CONNECTION_NAME_PROPS_NAME = "toConnName";

    /** 복사할 소스 명칭 */
    public static final String FROM_PROPS_NAME = "from";

    /** 목적지 경로명 */
    public static final String TO_PROPS_NAME = "to";

    /** 복사한 원본 삭제여부 */
    public static final String REMOVE_PROPS_NAME = "remove";

    /** overwrite 여부 */
    public static final String OVERWRITE_PROPS_NAME = "overwrte";

    /**
     * 버퍼사이즈 설정
     * 
     * 기본값은 1MB
     */
    public static final String BUFFER_SIZE_PROPS_NAME = "bufferSize";

    /** 복사 후 원본 삭제여부 */
    private boolean remove;

    /** 접속 변수명 */
    private String fromConName;

    /**
     * Source path text. It is resolved against the context on every execution, so it may contain
     * substitution tags.
     */
    private Substitution from;

    /**
     * Null when the exclude property is blank. It is consulted only for pattern copies, never for
     * a single-file copy.
     */
    private Filter excludeFilter;

    /** overwrite 여부 */
    private boolean overwrite;

    /** 접속 변수명 */
    private String toConName;

    /**
     * Target text. For a pattern copy it names a directory; for a single file it is the full
     * target path.
     */
    private Substitution to;

    /**
     * Default is 1MB. init keeps it whenever the property is missing or not a valid int.
     */
    private int bufferSize = 1024 * 1024;

    @Override
    public void init(LogicHandler handler, String name, Map<String, String> properties) throws LogicException {
        super.init(handler, name, properties);
        fromConName = properties.get(FROM_CONNECTION_NAME_PROPS_NAME);
        from = new Substitution(properties.get(FROM_PROPS_NAME));
        String filterStr = properties.get(EXCLUDE_PROPS_NAME);
        if (!EnUtility.isBlank(filterStr)) {
            excludeFilter = new Filter(filterStr);
        }

        toConName = properties.get(TO_CONNECTION_NAME_PROPS_NAME);
        to = new Substitution(properties.get(TO_PROPS_NAME));
        // Both flags are true only for the exact string "true". A missing value, "TRUE" or
        // anything else gives false.
        remove = "true".equals(properties.get(REMOVE_PROPS_NAME));
        overwrite = "true".equals(properties.get(OVERWRITE_PROPS_NAME));
        try {
            // A missing property makes parseInt throw. The empty catch then leaves the default
            // size in place.
            bufferSize = Integer.parseInt(properties.get(BUFFER_SIZE_PROPS_NAME));
        } catch (Exception e) {
        }
    }

    @Override
    public String validateError() {
        // The four required properties are checked in a fixed order, and the message for the first
        // blank one is returned.
        String temp = properties.get(FROM_CONNECTION_NAME_PROPS_NAME);
        if (EnUtility.isBlank(temp)) {
            return Messages.getString("FtpCopyAction.fromConnIsBlank");
        }

        temp = properties.get(FROM_PROPS_NAME);
        if (EnUtility.isBlank(temp)) {
            return Messages.getString("FtpCopyAction.fromBlank");
        }

        temp = properties.get(TO_CONNECTION_NAME_PROPS_NAME);
        if (EnUtility.isBlank(temp)) {
            return Messages.getString("FtpCopyAction.toConnIsBlank");
        }
        temp = properties.get(TO_PROPS_NAME);
        if (EnUtility.isBlank(temp)) {
            return Messages.getString("FtpCopyAction.toBlank");
        }
        return null;
    }

    @Override
    public String executeAction(Map<String, Object> context, ExecuteMonitor monitor, LogicExecuteContext executeContext)
            throws Exception {
        // Declared outside the try block so the finally block can still close streams an exception
        // left open.
        FtpConnection fromConn = null;
        FtpConnection toConn = null;
        InputStream is = null;
        OutputStream os = null;
        // Holds the start time for now. It is replaced by the elapsed time only when the
        // end-of-copy debug log runs.
        long totalTime = System.currentTimeMillis();

        try {
            // The context value must be a ConnectionWrapper whose connection is still set. A
            // wrapper closed earlier has a null connection and fails here like a missing one.
            if (!EnUtility.isBlank(fromConName)) {
                Object connObj = context.get(fromConName);
                if (connObj != null && connObj instanceof ConnectionWrapper) {
                    fromConn = ((ConnectionWrapper) connObj).connection;
                }
            }
            if (fromConn == null) {
                throw new LogicException(Messages.getString("ExistFileAction.cannotfoundServerConn", fromConName));
            }

            if (!EnUtility.isBlank(toConName)) {
                Object connObj = context.get(toConName);
                if (connObj != null && connObj instanceof ConnectionWrapper) {
                    toConn = ((ConnectionWrapper) connObj).connection;
                }
            }
            if (toConn == null) {
                throw new LogicException(Messages.getString("ExistFileAction.cannotfoundServerConn", toConName));
            }

            String fromData = from.getText(context);
            if (from.existTag() && monitor != null && monitor.isLogModDebug()) {
                monitor.debug(Messages.getString("RenameAction.pathDataFixed", "from", from, fromData));
            }

            if (EnUtility.isBlank(fromData)) {
                throw new LogicException(Messages.getString("FtpCopyAction.cannotfoundFromPath"));
            }

            String toData = to.getText(context);
            if (to.existTag() && monitor != null && monitor.isLogModDebug()) {
                monitor.debug(Messages.getString("RenameAction.pathDataFixed", "to", to, toData));
            }
            if (EnUtility.isBlank(toData)) {
                throw new LogicException(Messages.getString("FtpCopyAction.cannotfoundToPath"));
            }

            String fromFilePath = null;
            String fromFileName = null;
            // Splits at the last slash. "/in/a*.txt" gives path "/in" and name "a*.txt". "a.txt"
            // gives a null path. "/a.txt" gives path "" and name "a.txt".
            int idx = fromData.lastIndexOf('/');
            if (idx == -1) {
                fromFileName = fromData;
            } else {
                fromFilePath = fromData.substring(0, idx);
                fromFileName = fromData.substring(idx + 1);
            }

            List<FtpConnection.RemoteFile> fromFileList = new ArrayList<FtpConnection.RemoteFile>();
            List<String> toFileList = new ArrayList<String>();
            long totalLength = 0;
            // 하나의 파일을 위한것이므로 패턴이 있으면 목록을 가져와 해당 정보를 저장하고
            // 없으면 하나의 파일만 대상으로 한다.
            if (Filter.isPattern(fromFileName)) {
                FtpConnection.RemoteFile[] files = fromConn.list(fromFilePath, true);
                // Returning early, whether the listing is empty or nothing matched, writes no
                // result, so any earlier value under id stays in the context.
                if (files == null || files.length == 0) {
                    return null;
                }
                Filter filter = new Filter(fromFileName);
                for (FtpConnection.RemoteFile file : files) {
                    // 필터링이면서 exlucde조건과 같게 된다면 대상이 아님
                    if (filter.isFiltered(file.name) && !(excludeFilter != null && excludeFilter.isFiltered(file.name))) {
                        // The source name is rewritten to its full path for the later stream and
                        // delete calls, while the target uses the bare name. For example, to
                        // "/out" or "/out/" both give "/out/a.txt".
                        String fileName = file.name;
                        if (fromFilePath != null) {
                            file.name = fromFilePath + '/' + fileName;
                        }
                        fromFileList.add(file);

                        toFileList.add(toData + (toData.endsWith("/") ? "" : "/") + fileName);
                        totalLength += file.size;
                    }
                }
                if (fromFileList.isEmpty()) {
                    return null;
                }
            } else {
                // In the single-file case the size comes from the source server and the to text is
                // taken as the complete target file path.
                FtpConnection.RemoteFile fromFile = new FtpConnection.RemoteFile(fromData);
                fromFile.size = fromConn.getFileSize(fromData, true);
                fromFileList.add(fromFile);
                toFileList.add(toData);

                totalLength += fromFile.size;
            }

            // 작업 시작 메시지
            if (monitor != null) {
                if (monitor.isLogModDebug()) {
                    StringBuffer buff = new StringBuffer();
                    for (FtpConnection.RemoteFile file : fromFileList) {
                        if (buff.length() > 0) {
                            buff.append(",");
                        }
                        buff.append(file.name).append("(").append(NumberFormat.getInstance().format(file.size))
                                .append(")");
                    }
                    monitor.debug(Messages.getString("FtpCopyAction.copyStartAll", buff.toString(),
                            Long.valueOf(totalLength), toData));
                }
                // The job maximum is the summed source size, not the file count.
                monitor.setJobMax(totalLength);
            }
            long totalMoveLength = 0;
            FtpConnection.RemoteFile fFile = null;
            String tFile = null;
            boolean existFile = false;
            for (int idx2 = 0; idx2 < fromFileList.size(); ++idx2) {
                long eTime = System.currentTimeMillis();

                fFile = fromFileList.get(idx2);
                tFile = toFileList.get(idx2);

                // Each target is checked just before its own transfer. With overwrite off, the
                // first existing target aborts the run, and files already copied (and removed, if
                // removal is on) stay that way.
                existFile = toConn.existFile(tFile);
                if (existFile && !overwrite) {
                    throw new LogicException(Messages.getString("FtpCopyAction.fileExist", tFile));
                }
                if (monitor != null && monitor.isLogModTrace()) {
                    monitor.trace(Messages.getString("FtpCopyAction.copyStart", fFile.name, tFile, Integer
                            .valueOf(idx2 + 1), Integer.valueOf(fromFileList.size()), Long.valueOf(fFile.size),
                            Boolean.valueOf(existFile)));
                }

                is = fromConn.getInputStream(fFile.name);
                os = toConn.getOutputStream(tFile);

                long moveLength = 0;
                // Each file's moved byte count is added to totalMoveLength, which is compared with
                // totalLength when the result is built.
                moveLength = moveStreamData(is, os, bufferSize, monitor);
                totalMoveLength += moveLength;
                // Both streams are closed before either pending command is checked. Setting them
                // to null keeps the finally block from closing them a second time.
                is.close();
                os.close();
                is = null;
                os = null;
                // If either side reports an incomplete transfer, the run aborts with that file's
                // name appended to the message, before any delete.
                if (!fromConn.completePendingCommand()) {
                    throw new LogicException(Messages.getString("FtpCopyAction.transferCompleteFail") + fFile.name);
                }
                if (!toConn.completePendingCommand()) {
                    throw new LogicException(Messages.getString("FtpCopyAction.transferCompleteFail") + tFile);
                }
                if (monitor != null && monitor.isLogModDebug()) {
                    eTime = System.currentTimeMillis() - eTime;
                    monitor.debug(Messages.getString("FtpCopyAction.downEnd", fFile.name, tFile, Integer
                            .valueOf(idx2 + 1), Integer.valueOf(fromFileList.size()), Long.valueOf(moveLength),
                            EnUtility.time2String(eTime)));
                }
                // The source is deleted only after both connections confirmed the transfer, so a
                // failed copy never loses its source.
                if (remove) {
                    fromConn.deleteFile(fFile.name);
                    if (monitor != null && monitor.isLogModDebug()) {
                        monitor.debug(Messages.getString("FtpCopyAction.removed", fFile.name));
                    }
                }
            }
            if (monitor != null && monitor.isLogModDebug()) {
                totalTime = System.currentTimeMillis() - totalTime;
                monitor.debug(Messages.getString("FtpCopyAction.copyEndAll", toData, Long.valueOf(totalMoveLength),
                        EnUtility.time2String(totalTime)));
            }
            // For example, sizes of 100 and 200 with 300 bytes moved give true. Any difference
            // between the reported sizes and the bytes moved gives false, even if every transfer
            // completed.
            TitledMap fileTitledMap = new TitledMap(totalLength == totalMoveLength);
            fileTitledMap.put("targetCount", fromFileList.size());
            fileTitledMap.put("totalLength", totalLength);
            context.put(id, fileTitledMap);

            return null;
        } finally {
            // Close failures here are only logged as warnings, so the exception that caused the
            // early exit is the one that propagates.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    if (monitor != null) {
                        monitor.warn(
                                BaseLogger.makeErrorMessage(Messages.getString("FTPConnection.streamCloseFail"), e), e);
                    }
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    if (monitor != null) {
                        monitor.warn(
                                BaseLogger.makeErrorMessage(Messages.getString("FTPConnection.streamCloseFail"), e), e);
                    }
                }
            }
        }
    }
}
