/*
 * Converts one incoming file into one output format as a Callable that returns the result file, or
 * null on failure. call() leaves a .task marker in the incoming directory and runs doConvert();
 * the marker is removed only if conversion succeeds. doConvert() picks a converter and takes a
 * lock file per source and format through tryLock() and waitLockRelease(). It converts into a
 * $temp$-prefixed path, renames the output through renameTempFileOrDir(), moves or deletes the
 * source as settings require, and then releases the lock. A static monitor shared by all tasks
 * guards lock-file creation within this JVM.
 */
package com.callevex.power.fileconverter;

import com.callevex.power.fileconverter.util.FileExtensionUtil;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 转换任务的具体执行单元，一个文件转换为一种格式算一个任务
 *
 */
class ConvertTask implements Callable<File> {

    private static final Logger logger     = LoggerFactory.getLogger(ConvertTask.class);
    /**
     * Marks output that is still being written; renameTempFileOrDir strips it once conversion
     * completes, so a prefixed name signals an unfinished result.
     */
    static final String         TEMP_FILE_PREFIX = "$temp$";
    private File                incomingFile;
    private File                targetDir;
    private OutputType          outType;
    private FileConverterSettings       settings;

    //所有任务共用的线程锁
    private static final Object lock = new Object();

    public ConvertTask(File srcFile, File targetDir, OutputType outType, FileConverterSettings settings) {
        this.incomingFile = srcFile;
        this.targetDir = targetDir;
        this.outType = outType;
        this.settings = settings;
    }

    /**
     * 执行转换，成功返回转换结果，失败返回null
     */
    @Override
    public File call() throws Exception {
        //任务定义文件与任务是一一对应的
        File infoFile = new File(settings.getIncomingDir(), FileExtensionUtil.addExtension(incomingFile.getName(),
                outType.toString() + "." + "task"));
        // Failing to create the marker only logs a warning and conversion still goes ahead.
        try {
            FileUtils.touch(infoFile);
        } catch (IOException e1) {
            logger.warn("创建任务定义文件异常，在转换失败时将无法恢复转换任务");
        }
        logger.info("开始转换文件：{}，目标格式：{}", incomingFile.getAbsolutePath(), outType);

        File result = null;

        try {
            long start = System.currentTimeMillis();
            result = doConvert();
            long end = System.currentTimeMillis();
            // Elapsed time is integer-divided into whole seconds, so a 1999 ms run logs 1.
            logger.info("转换{}为{}格式完毕！转换结果：{}，耗时：{}秒", incomingFile.getName(), outType, result, (end - start) / 1000);
            // Only reached on success; if conversion throws, the marker stays in the incoming
            // directory.
            FileUtils.deleteQuietly(infoFile);
            return result;
        } catch (Exception e) {
            logger.error("转换失败！", e);
        }

        return null;

    }

    /**
     * 执行转换，并按配置处理源文件
     * 
     * @return 转换结果
     * @throws Exception
     */
    private File doConvert() throws Exception {
        IFileConverter converter = ConverterFactory.createConverter(incomingFile.getName(), outType, settings);
        // A null converter fails the task before any lock is taken and before the source is
        // touched.
        if (converter == null) {
            throw new FileConverterException("找不到合适的转换器：" + FilenameUtils.getExtension(incomingFile.getName()) + " → "
                    + outType);
        }

        File destFile = null;
        String format = FileConverterSettings.TYPE_EXT_MAP.get(outType);
        destFile = new File(targetDir, FileExtensionUtil.replaceExtension(incomingFile.getName(), format));
        File lockFile = this.tryLock(incomingFile, destFile, outType);
        // Null means the target was already produced by another task, so the existing path is
        // returned as success without converting or moving the source.
        if (lockFile == null) {
            return destFile;
        }

        File finalResult = null;
        File tempConvertedFile = null;
        try {
            // Output goes to a $temp$-prefixed name in the target directory so a partial result
            // never carries the final name; any leftover temp from an earlier run is cleared
            // first.
            File tempFile = new File(destFile.getParent(), TEMP_FILE_PREFIX + destFile.getName());
            FileUtils.deleteQuietly(tempFile);
            // The converter may return a different file or a directory instead of tempFile, so its
            // return value, not tempFile, is renamed.
            tempConvertedFile = converter.convert(incomingFile, tempFile, settings);
            //转换结果可能是文件，也可能是文件夹，去掉临时标识
            finalResult = renameTempFileOrDir(tempConvertedFile);

        } catch (Throwable e) {
            logger.error("转换异常：{}", e.getMessage());
            // On failure the lock is released and any partial output removed before rethrowing,
            // leaving the source in place for call() to report.
            FileUtils.deleteQuietly(lockFile);
            if (tempConvertedFile != null) {
                if (tempConvertedFile.isDirectory()) {
                    FileUtils.deleteDirectory(tempConvertedFile);
                } else {
                    FileUtils.deleteQuietly(tempConvertedFile);
                }
            }
            throw e;
        }

        //按配置将源文件移动到目标目录，或直接删除
        try {
            // The source is handled only after a successful conversion: it is kept in the target
            // directory when settings ask for it, otherwise deleted.
            if (settings.isAlsoStorageOriginalFile() && incomingFile.exists()) {//需要把原文件也保存到目标目录，且原文件此时还存在
                File srcFileBackup = new File(targetDir, incomingFile.getName());
                // With a same-named backup present, sizes decide: a different size replaces the
                // backup with the incoming file, an equal size drops the incoming copy unless both
                // paths are the same file.
                if (srcFileBackup.exists()) {//目标目录已存在源文件（例如此前已转换为其他格式）
                    //验证大小是否一致，若不一致，删除原始文件并重新移动
                    if (FileUtils.sizeOf(srcFileBackup) != FileUtils.sizeOf(incomingFile)) {
                        logger.warn("文件存储区已经存在源文件，但大小不一样！将使用新的源文件覆盖");
                        FileUtils.deleteQuietly(new File(targetDir, incomingFile.getName()));
                        FileUtils.moveFileToDirectory(incomingFile, targetDir, true);
                    } else if (!srcFileBackup.getAbsolutePath().equals(incomingFile.getAbsolutePath())) {
                        //目标原始文件已存在且大小相同，若与incomingFile不是同一个文件，则删除incomingFile
                        FileUtils.deleteQuietly(incomingFile);
                    }
                } else {//目标目录中还没有源文件，直接移动源文件到目标目录
                    FileUtils.moveFileToDirectory(incomingFile, targetDir, true);
                }
            } else {//不需要备份原始文件时，直接删除原文件
                FileUtils.deleteQuietly(incomingFile);
            }

        } catch (IOException e1) {
            // A failure here is only logged; the conversion already succeeded, so finalResult is
            // still returned.
            logger.error("移动源文件到目标文件夹失败", e1);
        } finally {
            // The lock is released whether or not source handling succeeded.
            FileUtils.deleteQuietly(lockFile);
        }

        return finalResult;
    }

    /**
     * Output without the prefix is returned unchanged. A prefixed file is renamed over any
     * existing file of the final name; a prefixed directory replaces whatever holds the final
     * name.
     */
    private File renameTempFileOrDir(File tempConvertedFile) throws IOException {
        File finalResult = null;
        if (tempConvertedFile.isFile()) {
            logger.info("转换后临时文件：{}", tempConvertedFile.getAbsolutePath());
            if (tempConvertedFile.getName().startsWith(TEMP_FILE_PREFIX)) {
                // String.replace removes every occurrence of the prefix, not just the leading one,
                // e.g. $temp$a.pdf becomes a.pdf.
                finalResult = new File(tempConvertedFile.getParentFile(), tempConvertedFile.getName().replace(
                        TEMP_FILE_PREFIX, ""));
                FileUtils.deleteQuietly(finalResult);
                //重命名一个文件
                FileUtils.moveFile(tempConvertedFile, finalResult);
                logger.info("转换后文件：{}", finalResult.getAbsolutePath());
            } else {
                finalResult = tempConvertedFile;
            }
        } else {
            logger.info("转换后文件夹：{}", tempConvertedFile.getAbsolutePath());
            if (tempConvertedFile.getName().startsWith(TEMP_FILE_PREFIX)) {
                finalResult = new File(tempConvertedFile.getParentFile(), tempConvertedFile.getName().replace(
                        TEMP_FILE_PREFIX, ""));
                if (finalResult.exists()) {
                    if (finalResult.isDirectory()) {
                        FileUtils.deleteDirectory(finalResult);
                    } else {
                        FileUtils.deleteQuietly(finalResult);
                    }
                }

                //移动一个文件夹
                FileUtils.moveDirectory(tempConvertedFile, finalResult);
            } else {
                finalResult = tempConvertedFile;
            }

            //去掉文件名中的临时标识
            Iterator<File> iter = FileUtils.iterateFiles(finalResult, new IOFileFilter() {

                @Override
                public boolean accept(File file) {
                    if (file.getName().startsWith(TEMP_FILE_PREFIX)) {
                        return true;
                    }
                    return false;
                }

                @Override
                public boolean accept(File dir, String name) {
                    return false;
                }
            }, null);

            // With a null directory filter only files directly inside finalResult are visited, so
            // prefixed files in subfolders keep their names.
            while (iter.hasNext()) {
                File temp = iter.next();
                FileUtils.moveFile(temp, new File(temp.getParentFile(), temp.getName().replace(TEMP_FILE_PREFIX, "")));
            }
        }
        return finalResult;
    }

    /**
     * 获取一个锁，获取锁成功返回锁文件，目标已被转换时返回null
     * 考虑递归
     * 
     * @param srcFile
     * @param destFile
     * @param outType
     * @return
     * @throws IOException
     * @throws FileConverterException
     */
    private File tryLock(File srcFile, File destFile, OutputType outType) throws FileConverterException, IOException {
        // The name combines the source name and output type, so tasks for the same source and
        // format contend, while other formats of the same source can run in parallel.
        File lockFile = new File(settings.getIncomingDir(), FileExtensionUtil.addExtension(srcFile.getName(),
                outType.toString() + ".lock"));//锁文件放置到incoming目录下,与名称相关的锁文件
        boolean lockSafe = waitLockRelease(lockFile);
        // A wait timeout becomes an exception rather than null, so call() reports failure.
        if (!lockSafe) {
            throw new FileConverterException("转换任务正在执行，请耐心等待！");
        }
        //等待期间，目标文件可能已经被其他线程转换成功了
        if (destFile.exists() && destFile.isFile()) {
            // Checked after the wait because the previous lock holder may have just produced the
            // target.
            logger.info("转换目标文件刚刚被另一个线程转换成功，本次转换中止并视为成功。{}", destFile.getAbsolutePath());
            return null;
        }
        //转换成多图时，目标是一个文件夹
        File destDir = new File(destFile.getParentFile(), destFile.getName() + ".dir");
        // Multi-image output lands in a directory named after the target plus .dir, and its
        // presence also counts as done.
        if (destDir.exists() && destDir.isDirectory()) {
            logger.info("转换目标文件刚刚被另一个线程转换成功，本次转换中止并视为成功。{}", destFile.getAbsolutePath());
            return null;
        }
        //递归执行获取锁，异常则退出
        try {
            boolean createdByMe = false;
            // The shared monitor makes the existence check and the touch one step among tasks in
            // this JVM, so only one of them creates the lock.
            synchronized (lock) {
                //再次判断的原因是：调用waitLockRelease方法之后，其他任务可能已经创建了锁文件，此处只允许一个任务创建成功
                if (!lockFile.exists()) {
                    FileUtils.touch(lockFile);
                    createdByMe = true;
                    logger.debug("创建文件锁成功：{}", lockFile.getAbsolutePath());
                }
            }
            if (createdByMe) {
                return lockFile;
            }
            // Another task won the race, so this waits on the new lock again and rechecks the
            // targets; each round may wait up to the task timeout.
            return tryLock(srcFile, destFile, outType);
        } catch (IOException e) {
            logger.error("创建文件锁失败：" + lockFile.getAbsolutePath(), e);
            throw e;
        }
    }

    /**
     * 等待锁文件释放,正常退出返回true，等待超时返回false
     * 
     * @param lockFile
     * @return
     */
    private boolean waitLockRelease(File lockFile) {
        // An absent lock returns true at once.
        if (lockFile.exists() && lockFile.isFile()) {
            // A lock whose modification time is older than CONVERT_LOCK_TIMOUT counts as stale and
            // is deleted, then true is returned without waiting.
            long modifyTime = lockFile.lastModified();
            long now = System.currentTimeMillis();
            //如果文件锁的存在时间大于预设阈值，则认为锁可能已经无效了，将删除此锁
            if (now - modifyTime > FileConverterSettings.CONVERT_LOCK_TIMOUT) {

                logger.warn("文件转换锁{}的存在时间已经超过预设阈值({}秒)，判定为失效，将被删除。", lockFile, 600);
                FileUtils.deleteQuietly(lockFile);
            } else {
                long start = System.currentTimeMillis();
                long end = System.currentTimeMillis();
                logger.warn("文件锁已经存在，可能有转换任务正在进行。开始等待... 文件锁：{}", lockFile.getAbsolutePath());
                try {
                    // Polls each second until the lock disappears or the counted wait, advanced
                    // 1000 per sleep, reaches CONVERT_TASK_TIMEOUT.
                    while (lockFile.exists() && end - start < FileConverterSettings.CONVERT_TASK_TIMEOUT) {
                        Thread.sleep(1000);
                        end += 1000;
                    }
                } catch (InterruptedException e2) {
                    // The interrupt flag is restored and waiting stops; the result then depends
                    // only on whether the lock still exists.
                    Thread.currentThread().interrupt();
                }
                logger.info("文件锁等待结束");
                if (lockFile.exists()) {
                    String errMsg = "等待释放文件锁超时("
                            + lockFile.getAbsolutePath()
                            + ")。可能转换过程较慢，请稍后再试，或手工删除文件锁后再试。当前转换任务退出。";
                    logger.error(errMsg);
                    return false;
                }

            }
        }
        return true;
    }

}
