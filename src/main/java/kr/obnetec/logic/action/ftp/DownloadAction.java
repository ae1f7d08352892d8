package kr.obnetec.logic.action.ftp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Map;

import kr.obnetec.common.Substitution;
import kr.obnetec.log.BaseLogger;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.LogicException;
import kr.obnetec.logic.LogicExecuteContext;
import kr.obnetec.logic.LogicHandler;
import kr.obnetec.logic.action.ftp.FtpConnection.RemoteFile;
import kr.obnetec.util.EnUtility;
import kr.obnetec.util.Filter;

/**
 * 파일 다운로드 처리를 수행하는 클래스<br>
 * 
 * xml에 아래와 같이 서술하여 사용<br>
 * <code>
 *  &lt;logicElement id = "[논리적요소id]" class="kr.obnetec.logic.action.ftp.DownloadAction"&gt;&lt;br
 *  /&gt;
 *  &lt;property name="connName" value="[연결에 사용되는 변수이름]" /&gt;&lt;br/&gt;
 *  &lt;property name="remotePath" value="[표현식 또는 패턴문자를 사용하면 등록된 항목중에 조건에 따라 다운로드 된다.]" /&gt;&lt;br/&gt; 
 *  &lt;property name="excludeFilter" value="[표현식또는파일명또는 패턴문자를 사용해서 무시한 항목을 설정할 수 있다]" /&gt;&lt;br/&gt; 
 *  &lt;property name="localDir" value="[표현식을 사용한 dir 디렉토리를 지정 할 수 있다.]" /&gt;&lt;br/&gt;
 *  &lt;property name="localFileName" value="[표현식을 사용해서 파일이름을 지정할 수 있다]" /&gt;&lt;br/&gt; 
 *  &lt;property name="remove" value="[원격서버에서 파일 다운로드 완료후 자동 삭제 할지 flase 면 안지운다]" /&gt;&lt;br/&gt; 
 *  &lt;property name="overwrte" value="[이미 다운로드 했을 경우 덮어 쓸지 여부 false 면 오류처리]" /&gt;&lt;br/&gt;
 *  &lt;property name="bufferSize" value="[파일다운로드에 사용할 버퍼 기본크기 1MB]" /&gt;&lt;br/&gt; 
 * &lt;/logicElement&gt;&lt;br/&gt; 
 * </code><br>
 * 
 * <font color="red">remotePath</font>의 파일명에 패턴문자가 있으면 원격서버의 파일 목록을 취득하여 일치하는 파일들을 다운로드한다.<br>
 * 
 * <font color="red">excludeFilter</font>
 *  설정을 참고해서 다운로드 대상에서 제외할 수 있다.<br>
 * 
 * 패턴문자가 없으면 지정된 파일 하나만 다운로드하며<br>
 * {@link #executeAction(Map, ExecuteMonitor, LogicExecuteContext)}에서 파일 목록 취득 작업을 수행하지 않는다.<br>
 *    
 * 다운로드후 remove가 설정 되어 있으면 지정된 대상 파일들이 서버에서 삭제<br>
 * 
 */
public class DownloadAction extends FtpAction{
    
    /** 목적파일표현경로 xml에서 지정되는 키*/
    public static final String PATH_PROPS_NAME = "remotePath";
    
    /** 제외 패턴 xml에서 지정되는 키*/
    public static final String EXCLUDE_PROPS_NAME = "excludeFilter";

    /** 파일다운로드 저장 대상 디렉토리 */
    public static final String LOCAL_DIR_PROPS_NAME = "localDir";
    
    /** 파일다운로드 저장 할 파일명 */
    public static final String LOCAL_FILE_NAME_PROPS_NAME = "localFileName";
    
    /** 파일다운로드 완료후 삭제 여부 */
    public static final String REMOVE_PROPS_NAME = "remove";
    
    /** 다운로드 대상 파일  존재한다면 덮어 쓸지 */ 
    public static final String OVERWRITE_PROPS_NAME = "overwrte";

    /** 파일다운로드 처리용 버퍼 크기 */
    public static final String BUFFER_SIZE_PROPS_NAME = "bufferSize";
    
    /** 원격서버에 위치한 다운로드 대상 파일 표현식 */
    private Substitution remotePath;
    
    /** 패턴이나 등록 경로에서 필터될 대상 */
    private Filter excludeFilter;
    
    /** 로컬 디스크 저장 위치 */
    private Substitution localDir;
    
    /** 로컬에 저장될 파일명 */
    private Substitution localFileName;
    
    /** 다운로드 완료 후 삭제여부 */
    private boolean remove;
    
    /** 다운로드 대상 파일이 존재한다면 덮어쓸지 여부 */
    private boolean overwrite;
    
    /** 버퍼사이즈 */
    private int bufferSize = 1024 * 1024; // 기본 1MB 처리
    
    /**
     * 초기화
     * @param handler 트리정보
     * @param id id 설정
     * @param properties xml의 property요소정보<br>
     * @throws LogicException 초기화 관련 에러 발생하면
     * @see {@link kr.obnetec.logic.action.ftp.FtpAction}
     */
    public void init(LogicHandler handler, String id, Map<String,String> properties) throws LogicException{
        super.init(handler, id, properties);
        
        remotePath = new Substitution(properties.get(PATH_PROPS_NAME)); 

        String filter = properties.get(EXCLUDE_PROPS_NAME);
        
        if (EnUtility.isBlank(filter) == false){
            excludeFilter = new Filter(filter);
        }
        
        localDir = new Substitution(properties.get(LOCAL_DIR_PROPS_NAME));
        localFileName = new Substitution(properties.get(LOCAL_FILE_NAME_PROPS_NAME));
        // Only the exact text "true" turns remove or overwrite on; a missing or differently
        // written value leaves them false.
        remove = "true".equals(properties.get(REMOVE_PROPS_NAME));
        overwrite = "true".equals(properties.get(OVERWRITE_PROPS_NAME));
        
        // A missing or non-numeric bufferSize makes parseInt throw, and the 1MB default is kept.
        try {
        	bufferSize = Integer.parseInt(properties.get(BUFFER_SIZE_PROPS_NAME));
        }catch(Exception e){}
    }
    
    /** 
     * xml 설정내용이 유효한지 점검한다. <br>
     * @return 설정에 성공하면 null 아니면 유효하지 않은 이유 반환(프로퍼티 관련)
     */
    public String validateError(){
        String str = null;
        
        // The base validation runs only when connName is blank; with connName set, only remotePath
        // is checked here.
        if (EnUtility.isBlank(properties.get("connName"))){
            str = super.validateError();
        }
        
        if (str != null) return str;
        
        String path = properties.get(PATH_PROPS_NAME);
        
        if (EnUtility.isBlank(path)){
            return Messages.getString("DownloadAction.pathIsNull");
        }
        
        return null;
    }
 
	/**
	 * 원격서버에 수행할 FtpConnection 구현 클래스 획득
	 * @param eleDic 설정정보
	 * @param monitor 수행결과 로깅할 객체
	 * @param isCreate 연결유지 지정이 아니어서 새로 만들었는지 여부를 반환하기 위한 개체 , 연결유지가 지정되면 해당 값은 false
	 * @return 원격서버에 수행할 FtpConnection 구현 클래스
	 * @throws LogicException
	 */
	private FtpConnection getConnection(Map<String, Object> eleDic,ExecuteMonitor monitor,boolean[] isCreate) throws LogicException{
		String cName = properties.get("connName");
	    
	    if(EnUtility.isBlank(cName) == false){        
	        Object obj = eleDic.get(cName);
	        
	        if ((obj != null) && (obj instanceof ConnectionWrapper)){
	        	FtpConnection conn = ((ConnectionWrapper)obj).connection;
	        	
	        	if(conn != null){
	        		return conn;
	        	}
	        }
	    }
	    
	    // This is reached only when no live connection is stored under connName. The flag tells
	    // executeAction that it opened this connection and must close it.
	    isCreate[0] = true;
	    
	    return getFTPConnection(eleDic,monitor);
	}
    
    /**
     * 실제 다운로드 작업을 실시. <br>
     * @param eleDic 현재 트리 사전
     * @param monitor 모니터
     * @param envi 실행환경
     * @throws Exception 입출력 관련 에러 발생하면
     * @return 다음에 수행될 논리요소 id
     */
    public String executeAction(Map<String, Object> eleDic, ExecuteMonitor monitor, LogicExecuteContext envi) throws Exception {
    	// A one-element array, so getConnection can report back whether it created the connection.
    	boolean[] isCreate = new boolean[1];
    	FtpConnection conn = null;
    	
    	try{
            String rPath = remotePath.getText(eleDic); // 자료 획득
            String dPath = localDir.getText(eleDic); // 자료 획득
            String fName = localFileName.getText(eleDic); // 미리 만들어진 파일 명
           
            if((monitor != null) && monitor.isLogModDebug()){
                if (remotePath.existTag()){
                    monitor.debug(Messages.getString("FtpAction.connectionDataFixed", PATH_PROPS_NAME, remotePath, rPath));
                }
                
                if (localDir.existTag()){
                    monitor.debug(Messages.getString("FtpAction.connectionDataFixed", LOCAL_DIR_PROPS_NAME, localDir, dPath));
                }
                
                if (localFileName.existTag()){
                    monitor.debug(Messages.getString("FtpAction.connectionDataFixed", LOCAL_FILE_NAME_PROPS_NAME, localFileName, fName));
                }
            }
            
            String pPath = null;
            String pFileName = null;
            
            // Remote디렉토리 위치 찾기(ex:/pcec/misc, misc 부분)
            int pos = rPath.lastIndexOf('/'); 
            
            if (pos == -1){
                // 디렉토리 없이 파일명만 있음 (ex:a.txt)
            	pFileName = rPath;
            }else { 
            	pPath = rPath.substring(0, pos);
            	pFileName = rPath.substring(pos + 1);
            }
            
            ArrayList<RemoteFile> waitList = null;
            
            // With a pattern, the connection is needed now to list the directory; a plain path
            // defers connecting until the local paths are resolved.
            if (Filter.isPattern(pFileName)){
                // 와일드 카드가 존재하면
            	conn = getConnection(eleDic, monitor, isCreate); // 원격서버에 연결
                
                RemoteFile[] rFiles = conn.list(pPath,true);
                
                // An empty listing, or nothing left after filtering, returns without downloading
                // and without an error.
                if ((rFiles == null) || (rFiles.length == 0)){
                    // 파일목록 못찾으면
                    return null;
                }
                
                waitList = new ArrayList<RemoteFile>();
                Filter filter = new Filter(pFileName); // pFileName 패턴 필터
                
                // 전송가능한 목록 추리기 
                for (RemoteFile rF : rFiles){
                    if ((filter.isFiltered(rF.name) == false) || ((excludeFilter != null) && excludeFilter.isFiltered(rF.name))){
                        continue;
                    }
                    
                    // Names become full paths such as "/pcec/misc/1.txt". download() places each
                    // one under the local directory by this full name, so the remote directory
                    // tree is rebuilt locally.
                    if (pPath != null){
                        // 디렉토리에 포함되어 있으면(ex:/pcec/misc/1.txt)
                        rF.name =  pPath + "/" + rF.name;
                    }
                    
                    waitList.add(rF);
                }
                
                if (waitList.isEmpty()){
                    return null;
                }
            }
            
            // 저장위치가 없으면 현재 디렉토리(이 프로그램이 실행되는 곳)에 저장
            String lPath = EnUtility.isBlank(dPath) ?
            			   "." : dPath; 
            
            // The trailing separator lets lPath be joined to a file name by plain concatenation.
            if (lPath.endsWith(File.separator) == false){
                lPath += File.separator;
            }
                   
            File localFile = null;
            
            // Without localFileName, the remote base name is used: "/pcec/misc/a.txt" is saved as
            // "a.txt" under lPath. A blank localDir means the working directory.
            if (waitList == null){  
                // 단일 파일이면 저장할 파일 경로(ex:e:/temp/1.txt) 
                localFile = new File(lPath + (EnUtility.isBlank(fName)?
                							  	new File(rPath).getName(): fName));
            }else{ 
                // 패턴으로 찾은 목록이면 저장 디렉토리
                localFile = new File(lPath);
            }
            
            if(conn == null){ // 패턴이 아니어서 아직 연결하지 않았으면 여기서 접속한다
            	conn = getConnection(eleDic, monitor, isCreate);
            }
            
            // 다운로드
            if (waitList == null){
                // 하나의 파일씩 다운로드
            	download(conn, rPath, localFile, bufferSize, remove, overwrite, monitor);
            }else{   
            	// 목록을 통해 지정된 이름들을 다운로드
            	download(conn, waitList.toArray(new RemoteFile[waitList.size()]), localFile, bufferSize, remove, overwrite, monitor);
            }
    	}finally{
    		// Ftp 정보 닫기
    		if(isCreate[0] && (conn != null)) conn.close();
    	}
            
        return null;
    }
    
	/**
	 * 다운로드 처리를 수행한다
	 * @param conn ftp 연결 정보
	 * @param remotePath 원격서버 파일 정보, 문자열일경우 원격서버 대상파일이고 RemoteFile 배열일 경우 여려개 존재하는 RemoteFile 객체 정보
	 * @param localFile 문자열일 경우 저장할 파일, 배열일 경우 저장할 디렉토리 정보
	 * @param bufferSize 다운로드 처리용으로 사용할 버퍼크기
	 * @param removeRemoteFile 다운로드후 원격서버에서 삭제할지 여부, true면 삭제 함
	 * @param overwriteLocal 지정된 파일이 로컬에 이미 존재할경우 덮어 쓸지여부
	 * @param monitor 모니터링 객체
	 * @return 총 다운로드 받은 데이터의 길이를 반환
	 * @throws Exception
	 */
	public static final long download(FtpConnection conn,Object remotePath,File localFile,int bufferSize,boolean removeRemoteFile,boolean overwriteLocal,
									  ExecuteMonitor monitor) throws Exception{
		FileOutputStream fileStream = null;
		InputStream readStream = null;
		
		long eTime2 = System.currentTimeMillis();//시간 측정용 변수
		
		try{
			RemoteFile[] rFiles = null;
			File[] lFiles = null;
			
			// A String means one file saved as localFile. A RemoteFile[] means many files saved
			// under localFile as a directory. Any other type is rejected.
			if(remotePath instanceof String == false){
				// 목록형태라면
				if(remotePath instanceof RemoteFile[] == false){
					throw new LogicException(Messages.getString("DownloadAction.invalidInput",remotePath.getClass().getName()));
				}
				
				rFiles = (RemoteFile[])remotePath;
				lFiles = new File[rFiles.length];

				for(int i=0; i < lFiles.length; i++){
					// Each local target comes from the remote name: localFile "e:/temp" and name
					// "/pcec/misc/1.txt" give "e:/temp/pcec/misc/1.txt".
					lFiles[i] = new File(localFile,rFiles[i].name);
					
					// Names that would resolve outside localFile, such as ones holding "..", are
					// rejected before any transfer starts.
					if(isInside(localFile, lFiles[i]) == false){
						throw new LogicException(Messages.getString("DownloadAction.invalidInput",rFiles[i].name));
					}
				}
			}else {
				// 문자열 이면
				RemoteFile rF = new RemoteFile((String)remotePath);

				// 파일 크기정보 취득
				rF.size = conn.getFileSize(rF.name,true);

				rFiles = new RemoteFile[]{rF};
				lFiles = new File[]{localFile};
			}
			
			long totalLength = 0;
			
			for(RemoteFile rF : rFiles){
				totalLength += rF.size;
			}
			
			// 파일정보등록
			if((monitor != null)){
				monitor.setJobMax(totalLength);
                
                if(monitor.isLogModDebug()){
                    StringBuffer buf = new StringBuffer();
                    
                    for(RemoteFile rF : rFiles){
                        if(buf.length() > 0) buf.append(",");
                        
                        buf.append(rF.name).append("(").append(NumberFormat.getInstance().format(rF.size)).append(")");
                    }
                    
                    monitor.debug(Messages.getString("DownloadAction.downStartAll",buf.toString(),totalLength,localFile.getAbsolutePath()));
                }
			}
			
			// 크기 정보
			long tSize = 0;
			
			// 다운로드 Loop
			for(int i=0; i < rFiles.length; i++){
				// A stop request ends the loop early; the partial byte count is returned and files
				// already written stay in place.
				if((monitor != null) && monitor.isStoped()) break;
				
				long eTime = System.currentTimeMillis();
				
				RemoteFile rFile = rFiles[i];
				File lFile = lFiles[i];
				
				if((monitor != null) && monitor.isLogModTrace()){
					monitor.trace(Messages.getString("DownloadAction.downStart",rFile.name,lFile.getAbsolutePath(),rFile.size));
				}
				
				// Without overwrite, an existing local file aborts the run. Files earlier in the
				// list are already downloaded and, with remove, already deleted remotely.
				if(lFile.exists() && (overwriteLocal == false)){ /* 파일이 이미 존재하면 */
					throw new LogicException(Messages.getString("DownloadAction.fileExist",lFile.getAbsolutePath()));
				}

				File lParentFile = lFile.getParentFile();

				// Missing parent directories are created, which the directory-tree layout of
				// pattern downloads needs.
				if((lParentFile != null) && (lParentFile.exists() == false)){
					if(lParentFile.mkdirs() == false){ /* 디렉토리가 없다면 만들어 본다. */
						throw new LogicException(Messages.getString("DownloadAction.cannotMakeDir",lParentFile.getAbsolutePath()));
					}
				}
				
				readStream = conn.getInputStream(rFile.name);
				fileStream = new FileOutputStream(lFile);
				
				long size = moveStreamData(readStream, fileStream, bufferSize, monitor); // 실제 다운로드 실시
				
				// This counts bytes actually moved, which can differ from the listed sizes given
				// to setJobMax.
				tSize += size;
				
				// The streams are closed and set to null before the completion check, so the
				// finally block does not close them again.
				readStream.close();
				fileStream.close();
				
				readStream = null;
				fileStream = null;
				
				// A failed completion throws before the remote file can be deleted.
				if(conn.completePendingCommand() == false){
					throw new LogicException(Messages.getString("DownloadAction.transferCompleteFail",rFile.name));
				}
				
				if((monitor != null) && monitor.isLogModDebug()){
					eTime = System.currentTimeMillis() - eTime;
					
					monitor.debug(Messages.getString("DownloadAction.downEnd", rFile.name,lFile.getAbsolutePath(),i + 1, rFiles.length,size,
					  							 	EnUtility.time2String(eTime)));
				}
				
				// The remote file is deleted only after the local copy is written and its transfer
				// confirmed.
				if(removeRemoteFile){
					// 삭제한다
					conn.deleteFile(rFile.name);
					
					if((monitor != null) && monitor.isLogModDebug()){
						monitor.debug(Messages.getString("DownloadAction.removed", rFile.name));
					}
				}
			}
			
			if((monitor != null) && monitor.isLogModDebug()){
				eTime2 = System.currentTimeMillis() - eTime2;
				
				monitor.debug(Messages.getString("DownloadAction.downEndAll",localFile.getAbsolutePath(), tSize, EnUtility.time2String(eTime2)));
			}
			
			return tSize;
		}finally{
			// Only streams left open by an exception reach this point. Close errors are logged as
			// warnings, so they do not replace the exception already in flight.
			if(readStream != null){
				try{
					readStream.close();
				}catch(Exception e){
					if(monitor != null) monitor.warn(BaseLogger.makeErrorMessage(Messages.getString("DownloadAction.streamCloseFail"), e), e);
				}
			}
			
			if(fileStream != null){
				try{
					fileStream.close();
				}catch(Exception e){
					if(monitor != null) monitor.warn(BaseLogger.makeErrorMessage(Messages.getString("DownloadAction.streamCloseFail"), e), e);
				}
			}
		}
	}
	
	/**
	 * 파일이 지정된 디렉토리 아래에 위치하는지 확인한다
	 * @param dir 기준 디렉토리
	 * @param file 확인할 파일
	 * @return 디렉토리 아래에 있으면 true
	 * @throws IOException 경로 확인에 실패하면
	 */
	private static boolean isInside(File dir, File file) throws IOException{
		// Canonical paths resolve "." and "..". The trailing separator keeps "/a/bc" from counting
		// as inside "/a/b".
		String basePath = dir.getCanonicalPath();
		
		if(basePath.endsWith(File.separator) == false){
			basePath += File.separator;
		}
		
		return file.getCanonicalPath().startsWith(basePath);
	}
}
