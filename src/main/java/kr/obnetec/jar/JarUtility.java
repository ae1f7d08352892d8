package kr.obnetec.jar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import kr.obnetec.util.EnUtility;

/**
 * Static helpers that read, rewrite, build and extract JAR/ZIP archives. Every rewrite rebuilds
 * the whole archive in memory and then writes it back over the source file.
 */
public class JarUtility {
    /**
     * JAR(ZIP) 파일로부터 특정 이름을 가진 Entry 의 데이터를 반환한다.
     *
     * @param file
     * @param name
     * @return
     * @throws IOException
     */
    public static final byte[] getEntryData(final File file, final String name) throws IOException {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(file);
            return getEntryData(zipFile, name);
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (final Exception ignored) {
                }
            }
        }
    }

    /**
     * ZipFile 로부터 특정 이름을 가진 Entry 의 데이터를 반환한다.
     *
     * @param zipFile
     * @param name
     * @return
     * @throws IOException
     */
    public static final byte[] getEntryData(final ZipFile zipFile, final String name) throws IOException {
        // A null zipFile, a null name, or a name not present all return null rather than throwing.
        if ((zipFile == null) || (name == null)) {
            return null;
        }

        final ZipEntry zipEntry = zipFile.getEntry(name);
        if (zipEntry == null) {
            return null;
        }

        InputStream is = null;
        try {
            is = zipFile.getInputStream(zipEntry);
            final byte[] data = new byte[is.available()];
            new DataInputStream(is).readFully(data);

            return data;
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    public static final void removeEntryData(final File file, final String name) throws IOException {
        // A null payload makes updateEntryData delete the entry, or the whole folder when name is
        // a directory entry.
        updateEntryData(file, name, null);
    }

    /**
     * A null replaceData deletes instead. A name not yet present is appended as a new entry.
     */
    public static final void replaceEntryData(final File file, final String name, final byte[] replaceData) throws IOException {
        updateEntryData(file, name, replaceData);
    }

    /**
     * JAR 의 엔트리 데이터를 수정한다.
     * <p>
     * data 값에 따라 엔트리 수정 동작은 다음과 같이 달라진다.
     *
     * <pre>
     * [1] data 가 null인 경우. 엔트리 삭제. name 에 지정된 이름이 폴더일 경우 해당 폴더를 포함하는 모든 데이터 삭제
     * [2] 기존 엔트리에 없던 새로운 name 이 지정된 경우. 엔트리 추가
     * [3] 기존 엔트리명과 동일한 name 이 지정된 경우. 엔트리 수정
     * </pre>
     *
     * @param file
     * @param name
     * @param data
     * @throws IOException
     */
    private static final void updateEntryData(final File file, final String name, final byte[] data) throws IOException {
        // A null file or name is a silent no-op.
        if ((file == null) || (name == null)) {
            return;
        }

        ZipFile zipFile = null;
        FileOutputStream fos = null;

        try {
            zipFile = new ZipFile(file);

            // 존재하는 엔트리 중에 동일명이 입력으로 존재하는 지 확인
            final ZipEntry entryName = zipFile.getEntry(name);
            // 폴더인지 확인
            final boolean bFolder = (entryName != null) && entryName.isDirectory();

            // The whole rebuilt archive is held in memory, so memory use grows with the jar size.
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final ZipOutputStream zos = new ZipOutputStream(baos);

            final Enumeration<? extends ZipEntry> entries = zipFile.entries();

            int zipedFileCount = 0;
            ZipEntry entry = null;

            boolean bEntryReplaced = false;

            while (entries.hasMoreElements()) {
                entry = entries.nextElement();

                ZipEntry newEntry = entry;
                byte[] entryData = null;

                // 데이터가 없고 폴더인 경우 start-with 로 판단
                final boolean bTarget = ((data == null) && bFolder)
                        ? entry.getName().startsWith(name)
                        : name.equals(entry.getName());
                if (!bTarget) {
                    // 입력 name 이 아닌 것들은 무조건 등록 대상

                    InputStream is = null;
                    try {
                        is = zipFile.getInputStream(newEntry);
                        final ByteArrayOutputStream baos_ = new ByteArrayOutputStream();
                        EnUtility.moveStreamData(is, baos_);
                        entryData = baos_.toByteArray();
                    } finally {
                        if (is != null) {
                            is.close();
                        }
                    }
                } else {
                    // This is set for deletions too, so the append step after the loop never
                    // re-adds a name that was just removed.
                    bEntryReplaced = true;

                    if (data == null) {
                        // 입력 name 일 경우에는 삭제에서만 사용됨. 무조건 삭제 대상.
                        continue;
                    }
                    entryData = data;
                }

                // push new entry
                newEntry = new ZipEntry(entry.getName());
                // Copying the method can make the entry STORED, and ZipOutputStream rejects a
                // STORED entry unless its size and CRC are set before putNextEntry. That is why
                // both are computed from entryData here.
                newEntry.setMethod(entry.getMethod());
                newEntry.setSize(entryData.length);
                newEntry.setTime(entry.getTime());

                // make crc32
                final CRC32 crc32 = new CRC32();
                crc32.update(entryData);
                newEntry.setCrc(crc32.getValue());

                // entry add
                zos.putNextEntry(newEntry);
                zos.write(entryData);

                zos.flush();
                zos.closeEntry();

                zipedFileCount++;
            }

            // 추가
            if ((bEntryReplaced == false) && (data != null)) {
                // No method is set here, so the entry uses the ZipOutputStream default. Its time
                // is the current time, not a copied one.
                final ZipEntry newEntry = new ZipEntry(name);
                newEntry.setSize(data.length);
                newEntry.setTime(System.currentTimeMillis());

                // make crc32
                final CRC32 crc32 = new CRC32();
                crc32.update(data);
                newEntry.setCrc(crc32.getValue());

                // entry add
                zos.putNextEntry(newEntry);
                zos.write(data);

                zos.flush();
                zos.closeEntry();

                zipedFileCount++;
            }

            // Deleting the only entry leaves the count at 0, and the archive is then written with
            // no entries.
            if (zipedFileCount > 0) {
                zos.finish();
            }

            zos.close();
            baos.flush();
            // The ZipFile must be closed before the FileOutputStream below opens the same path,
            // because opening it truncates the file. By this point the whole new archive is
            // already held in baos.
            zipFile.close();
            zipFile = null;

            // The original file is overwritten only after the whole archive has been built. If
            // anything above throws, the file on disk is left as it was.
            fos = new FileOutputStream(file);
            fos.write(baos.toByteArray());
            fos.close();
            fos = null;
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (final Exception ignored) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (final Exception ignored) {
                }
            }
        }
    }

    /**
     * make jar file from sourceFile. This will make Jar Entries from sourceFile.
     *
     * @param sourceFile
     * @return
     * @throws IOException
     */
    public static final byte[] makeJarFileFromFile(final File sourceFile) throws IOException {
        if (sourceFile == null) {
            return null;
        }

        final JarFileMaker jarFileMaker = new JarFileMaker();

        makeJarFile(sourceFile, "", jarFileMaker);

        return jarFileMaker.toByteArray();
    }

    /**
     * make jar file from sourceFile. This will make Jar Entries from sourceFile.
     *
     * @param sourceFile
     * @param targetFile
     * @return
     * @throws IOException
     */
    public static final boolean makeJarFileFromFile(final File sourceFile, final File targetFile) throws IOException {
        final byte[] jarData = makeJarFileFromFile(sourceFile);
        if (jarData == null) {
            return false;
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(targetFile);
            fos.write(jarData);
            fos.flush();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (final Exception ignored) {
                }
            }
        }

        return true;
    }

    /**
     * file 을 JarFileMaker를 통해 jar 생성한다.
     *
     * @param sourceFile
     * @param entryName
     * @param jarFileMaker
     * @throws IOException
     */
    private static final void makeJarFile(final File sourceFile, final String entryName, final JarFileMaker jarFileMaker)
            throws IOException {
        if (sourceFile == null) {
            return;
        }

        // Folders are only walked and never added as entries themselves, so the result holds file
        // entries only.
        if (sourceFile.isFile() == false) {
            final String[] names = sourceFile.list();
            if (names == null) {
                throw new IOException("[" + sourceFile + "] cannot be listed");
            }

            for (final String name : names) {
                final File subFile = new File(sourceFile, name);

                // Names are joined with "/" whatever the platform separator. The top-level call
                // passes "", so the source folder's own name never becomes a prefix. A dir
                // containing a/b.txt yields the entry "a/b.txt".
                final String subFileEntryName = EnUtility.isBlank(entryName) ? name : (entryName + "/" + name);

                makeJarFile(subFile, subFileEntryName, jarFileMaker);
            }
        } else {
            FileInputStream fileInputStream = null;

            try {
                fileInputStream = new FileInputStream(sourceFile);

                final byte[] rsFileBuffer = new byte[fileInputStream.available()];
                final DataInputStream dis = new DataInputStream(fileInputStream);
                dis.readFully(rsFileBuffer);

                // jar 내부에서 사용하기 위한 가상의 이름을 설정한다.
                final String sEntryName = sourceFile.getName();

                // A blank entryName only happens when sourceFile itself is a file. In that case
                // the single entry takes the file's own name.
                jarFileMaker.addEntry((EnUtility.isBlank(entryName) ? sEntryName : entryName), rsFileBuffer);
                dis.close();
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (final Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * make jar file from jarFile. underPath 는 지정한 경우 해당 경로 이하의 Entry 로만 이루어진 jar 를
     * 생성한다.
     *
     * @param jarFile
     * @param underPath
     *            이 경로로 시작하는 엔트리만 포함하며, 새 엔트리명에서는 이 경로(와 뒤따르는 "/")를 제거한다.
     * @return
     * @throws IOException
     */
    public static final byte[] makeJarFileFromJar(final File jarFile, final String underPath) throws IOException {
        if ((jarFile == null) || (jarFile.isFile() == false)) {
            return null;
        }

        final JarFileMaker jarFileMaker = new JarFileMaker();

        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(jarFile);

            final Enumeration<? extends ZipEntry> enu = zipFile.entries();

            while (enu.hasMoreElements()) {
                final ZipEntry ze = enu.nextElement();

                // directory entry skip
                if (ze.isDirectory()) {
                    continue;
                }

                final String entryName = ze.getName();

                // apply filter of underPath
                if (EnUtility.isBlank(underPath) == false) {
                    if (entryName.startsWith(underPath) == false) {
                        continue;
                    }
                }

                // make new fileName which exclude underPath
                String newFileName = (underPath == null) ? entryName : entryName.substring(underPath.length());
                if (newFileName.startsWith("/")) {
                    newFileName = newFileName.substring(1);
                }

                // get data from zipfile
                byte[] data = null;
                InputStream zipInputStream = null;
                try {
                    zipInputStream = zipFile.getInputStream(ze);

                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    EnUtility.moveStreamData(zipInputStream, baos);

                    data = baos.toByteArray();
                } finally {
                    if (zipInputStream != null) {
                        zipInputStream.close();
                    }
                }

                // add new entry at jarFileMaker
                if (data != null) {
                    jarFileMaker.addEntry(newFileName, data);
                }
            }
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (final Exception ignored) {
                }
            }
        }

        return jarFileMaker.toByteArray();
    }

    /**
     * JAR파일 자체의 엔트리를 실제 이동한다. from 이 폴더라면 하위 엔트리 데이터를 포함해서 이동 처리
     *
     * <pre>
     * <li> from : test01.jar ( common.jsp,error.jsp,WEB-INF/,WEB-INF/web.xml)
     * <li> to : test(폴더)
     * <br>
     * 처리 후 결과 : test01.jar ( test/common.jsp,test/error.jsp,test/WEB-INF/,test/WEB-INF/web.xml)
     * </pre>
     *
     * @param jarFile
     * @param from
     * @param to
     * @return
     * @throws IOException
     */
    public static final boolean moveEntry(final File jarFile, final String from, final String to) throws IOException {
        if ((jarFile == null) || (from == null)) {
            return false;
        }

        final boolean bFolder = from.endsWith("/");
        String newPath = to;
        int sPos = -1;
        if (bFolder) {
            // Starting the search before the trailing "/" finds the parent separator, not the
            // folder's own one.
            sPos = from.lastIndexOf('/', from.length() - 2);
        } else {
            sPos = from.lastIndexOf('/');
        }

        if (sPos == -1) {
            // newPath is to plus the last path segment of from, with no separator inserted. With
            // from "a/b/c.txt" and to "x/", the result is "x/c.txt". With from "WEB-INF/" and to
            // "test/", it is "test/WEB-INF/".
            newPath += from;
        } else {
            newPath += from.substring(sPos + 1);
        }

        proc(jarFile, from, newPath, null, false);

        return true;
    }

    /**
     * JAR파일 자체의 엔트리를 실제 rename 한다.
     *
     * @param jarFile
     * @param path
     * @param newName
     * @return
     * @throws IOException
     */
    public static final boolean renameEntry(final File jarFile, final String path, final String newName)
            throws IOException {
        if ((jarFile == null) || (path == null)) {
            return false;
        }

        String newPath = null;

        // 경로가 foldername/ 경로일 경우 간단한 rename 이 아닌 경로가 포함되게 따로 처리 해야한다.
        final boolean bFolder = path.endsWith("/");
        if (bFolder) {
            // Only the last segment is replaced and the parent is kept. With path "a/b/" and
            // newName "c", newPath is "a/c/".
            final int sPos = path.lastIndexOf('/', path.length() - 2);
            if (sPos == -1) {
                newPath = newName + "/";
            } else {
                newPath = path.substring(0, sPos) + "/" + newName + "/";
            }
        } else {
            final int sPos = path.lastIndexOf('/');
            if (sPos == -1) {
                newPath = newName;
            } else {
                // With path "a/x.txt" and newName "y.txt", newPath is "a/y.txt".
                newPath = path.substring(0, sPos) + "/" + newName;
            }
        }

        proc(jarFile, path, newPath, null, false);

        return true;
    }

    /**
     * JAR 파일에 Entry 추가.
     *
     * @param jarFile
     * @param name
     * @param data
     * @return
     * @throws IOException
     */
    public static final boolean addEntryData(final File jarFile, final String name, final byte[] data)
            throws IOException {
        if ((jarFile == null) || (name == null)) {
            return false;
        }

        proc(jarFile, name, null, data, true);

        return true;
    }

    /**
     * path 에 있는 entry 에 대해 특정 기능(move, addEntry, rename)을 수행한다.
     * <p>
     * path 에 해당하는 엔트리가 없으면 data 로 새 엔트리를 먼저 추가한다.
     *
     * @param jarFile
     * @param path
     *            기준 이름. 이 이름을 가진 데이터 대상으로 작업 진행.
     * @param newPath
     *            nullable. 새로운 이름
     * @param data
     *            nullable. 새로운 데이터
     * @param isAddOperation
     *            true 이면 path 엔트리가 이미 있을 때 예외 발생
     * @throws IOException
     */
    private static final void proc(final File jarFile, final String path, final String newPath,
                                   final byte[] data, final boolean isAddOperation) throws IOException {
        FileOutputStream fos = null;
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(jarFile);

            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final ZipOutputStream zos = new ZipOutputStream(baos);

            int zipedFileCount = 0;
            ZipEntry entry = null;

            // check dup entry
            entry = zipFile.getEntry(path);
            // For an add, an existing entry aborts before anything is written, so the file is left
            // unchanged.
            if ((entry != null) && isAddOperation) {
                throw new IOException("[" + path + "] is already exist entry!");
            }

            // An absent path is written first, ahead of all copied entries, with data or as an
            // empty entry. This also happens for move and rename, so a missing source name comes
            // out as an empty entry under that same name.
            if (entry == null) {
                // add entry
                entry = new ZipEntry(path);
                if (data != null) {
                    entry.setSize(data.length);

                    // make crc32
                    final CRC32 crc32 = new CRC32();
                    crc32.update(data);
                    entry.setCrc(crc32.getValue());
                }

                // entry add
                zos.putNextEntry(entry);
                if (data != null) {
                    zos.write(data);
                }

                zos.flush();
                zos.closeEntry();

                zipedFileCount++;
            }

            final boolean bFolder = path.endsWith("/");
            final Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                entry = entries.nextElement();

                // get entry data
                byte[] entryData = null;
                InputStream is = null;

                try {
                    is = zipFile.getInputStream(entry);
                    final ByteArrayOutputStream baos_ = new ByteArrayOutputStream();
                    EnUtility.moveStreamData(is, baos_);
                    entryData = baos_.toByteArray();
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }

                // push new entry
                String tmpNewPath = entry.getName();
                if (newPath != null) {
                    // A folder path renames every entry under it by prefix. A file path renames
                    // only the exact match.
                    if (bFolder) {
                        if (tmpNewPath.startsWith(path)) {
                            tmpNewPath = newPath + tmpNewPath.substring(path.length());
                        }
                    } else {
                        if (tmpNewPath.equals(path)) {
                            tmpNewPath = newPath;
                        }
                    }
                }

                final ZipEntry newEntry = new ZipEntry(tmpNewPath);
                // Same rule as the STORED case in updateEntryData: size and CRC must be set before
                // putNextEntry.
                newEntry.setMethod(entry.getMethod());
                newEntry.setSize(entryData.length);
                newEntry.setTime(entry.getTime());

                // make crc32
                final CRC32 crc32 = new CRC32();
                crc32.update(entryData);
                newEntry.setCrc(crc32.getValue());

                // entry add
                zos.putNextEntry(newEntry);
                zos.write(entryData);

                zos.flush();
                zos.closeEntry();

                zipedFileCount++;
            }

            if (zipedFileCount > 0) {
                zos.finish();
            }

            zos.close();
            baos.flush();
            zipFile.close();
            zipFile = null;

            // The jar is rewritten in place from the in-memory copy, after the ZipFile has been
            // closed.
            fos = new FileOutputStream(jarFile);
            fos.write(baos.toByteArray());
            fos.close();
            fos = null;
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (final Exception ignored) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (final Exception ignored) {
                }
            }
        }
    }

    /**
     * 입력 JAR 대상 스트림의 데이터를 targetDir 에 해당 구조로 풀어 복사한다.
     *
     * @param inputStream
     * @param targetDir
     * @return
     * @throws IOException
     *             실제 파일에 쓰기 수행 중 발생되는 예외
     */
    public static boolean extractJar(final InputStream inputStream, final File targetDir) throws IOException {
        if ((inputStream == null) || (targetDir == null)) {
            return false;
        }

        // 디렉토리 확인
        if (!targetDir.exists()) {
            if (!targetDir.mkdirs()) {
                return false;
            }
        } else if (!targetDir.isDirectory()) {
            return false;
        }

        // The trailing separator keeps a sibling such as "/tmp/out2" from passing the prefix check
        // for "/tmp/out".
        final String targetDirPath = targetDir.getCanonicalPath() + File.separator;

        ZipInputStream zis = null;

        try {
            zis = new ZipInputStream(new BufferedInputStream(inputStream));
            ZipEntry entry;

            while ((entry = zis.getNextEntry()) != null) {
                final File outFile = new File(targetDir, entry.getName());

                // targetDir 밖을 가리키는 엔트리는 거부
                if (!outFile.getCanonicalPath().startsWith(targetDirPath)) {
                    // Entries extracted before this one stay on disk when false is returned.
                    return false;
                }

                // 디렉토리인 경우 디렉토리를 생성
                if (entry.isDirectory()) {
                    if (!outFile.isDirectory() && !outFile.mkdirs()) {
                        return false;
                    }

                    continue;
                }

                // 파일인 경우 부모 디렉토리가 존재하는지 확인
                if ((!outFile.getParentFile().exists()) && (!outFile.getParentFile().mkdirs())) {
                    return false;
                }

                // 파일 생성
                FileOutputStream fos = null;

                try {
                    fos = new FileOutputStream(outFile);
                    EnUtility.moveStreamData(zis, fos, 0, entry.getSize());
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (final Exception ignored) {
                        }
                    }
                }
            }

            return true;
        } finally {
            if (zis != null) {
                zis.close();
            }
        }
    }

    /**
     * 입력 JAR 대상 스트림의 데이터를 targetDir 에 해당 구조로 풀어 복사한다.
     *
     * @param inputStreamData
     * @param targetDir
     * @return
     * @throws IOException
     *             실제 파일에 쓰기 수행 중 발생되는 예외
     */
    public static boolean extractJar(final byte[] inputStreamData, final File targetDir) throws IOException {
        if (inputStreamData == null) {
            return false;
        }

        return extractJar(new ByteArrayInputStream(inputStreamData), targetDir);
    }

    /**
     * 입력 파일로 부터 JAR 을 targetDir 에 해당 구조로 풀어 복사한다.
     *
     * @param sourceFile
     * @param targetDir
     * @return
     * @throws IOException
     */
    public static boolean extractJar(final File sourceFile, final File targetDir) throws IOException {
        if (sourceFile == null) {
            return false;
        }

        FileInputStream fis = null;

        try {
            fis = new FileInputStream(sourceFile);
            // A null targetDir is handled by the stream overload, which returns false.
            return extractJar(fis, targetDir);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (final Exception ignored) {
                }
            }
        }
    }

    /**
     * 입력 JAR 파일에 포함된 리소스 명 목록을 문자열 배열로 반환한다.
     *
     * @param sJar
     * @return
     * @throws IOException
     */
    public static String[] getFilesInJar(final String sJar) throws IOException {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(sJar);
            // zipFile.size() equals the number of entries enumerated, so the array is filled
            // exactly. Directory entries are listed too.
            final String[] result = new String[zipFile.size()];
            int i = 0;

            final Enumeration e = zipFile.entries();
            while (e.hasMoreElements()) {
                final ZipEntry entry = (ZipEntry) e.nextElement();
                result[i] = entry.getName();
                i++;
            }
            return result;
        } finally {
            if (zipFile != null) {
                zipFile.close();
            }
        }
    }

    /**
     * JAR 파일에 포함된 JAR 리소스를 추출한다.
     *
     * @param sJar
     * @param sWorkDir
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static void extractJarsInJar(final String sJar, final String sWorkDir) throws IOException {
        final int BUFFER_SIZE = 1024;
        BufferedOutputStream dest = null;
        ZipInputStream zis = null;

        try {
            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(sJar)));
            ZipEntry entry;

            while ((entry = zis.getNextEntry()) != null) {
                // The lower-cased name is used both for the suffix test and for the output file
                // name. "Lib.JAR" is written as "lib.jar".
                final String sName = entry.getName().toLowerCase();
                if (sName.endsWith(".jar") || sName.endsWith(".war")) {
                    byte[] data = new byte[BUFFER_SIZE];
                    final File dir = new File(sWorkDir);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }

                    final String sOutput = sWorkDir + "/" + sName;

                    // sWorkDir 밖을 가리키는 엔트리는 건너뜀
                    final String sBaseDirPath = new File(sWorkDir + "/").getCanonicalPath();
                    final String sBasePrefix = sBaseDirPath.endsWith(File.separator)
                            ? sBaseDirPath
                            : (sBaseDirPath + File.separator);
                    if (!new File(sOutput).getCanonicalPath().startsWith(sBasePrefix)) {
                        continue;
                    }

                    final File outParent = new File(sOutput).getParentFile();
                    if ((outParent != null) && !outParent.exists()) {
                        outParent.mkdirs();
                    }

                    dest = new BufferedOutputStream(new FileOutputStream(sOutput), BUFFER_SIZE);

                    int count;
                    // ZipInputStream returns -1 at the end of the current entry, not the end of
                    // the archive, so this copies exactly one nested jar.
                    while ((count = zis.read(data, 0, BUFFER_SIZE)) != -1) {
                        dest.write(data, 0, count);
                    }

                    dest.flush();
                    dest.close();
                    dest = null;
                }
            }
        } finally {
            if (dest != null) {
                dest.close();
            }
            if (zis != null) {
                zis.close();
            }
        }
    }

    /**
     * This class holds only static methods and is not meant to be instantiated.
     */
    private JarUtility() {
    }
}
