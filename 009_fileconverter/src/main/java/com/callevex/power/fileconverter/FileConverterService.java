/*
 * Static service that converts office and PDF files into other output types, stores each result in
 * a directory derived from a key, and lets callers fetch results by that key. init must run first:
 * it creates the work area, picks the key storage scheme and starts a fixed thread pool. convert
 * copies or moves a source into the incoming dir as key.ext and submits a ConvertTask, optionally
 * waiting for it to finish. Running work is coordinated through .lock files in the incoming dir:
 * readers such as getConvertedFile and getConvertedPage poll until a fresh lock disappears, and
 * locks older than the lock timeout are ignored. Leftover .task files let redoUnfinished resubmit
 * interrupted work, and finish drains the pool and removes lock files.
 */
package com.callevex.power.fileconverter;

import com.callevex.power.fileconverter.impl.JodHelper;
import com.callevex.power.fileconverter.storage.FreeStyleStorage;
import com.callevex.power.fileconverter.storage.TimeStampStorage;
import com.callevex.power.fileconverter.storage.UUIDStorage;
import com.callevex.power.fileconverter.util.FileExtensionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件转换服务类 功能： 传入一个文件或文件输入流，以及数据Key，转换成指定格式的文件，并可根据Key获取转换结果
 *
 */
public class FileConverterService {
    private static final Logger logger = LoggerFactory.getLogger(FileConverterService.class);
    /**
     * Separate named logger that records source-path/key pairs on conversion and keys on deletion,
     * giving an audit trail apart from the main log.
     */
    private static final Logger historyLogger = LoggerFactory.getLogger("ConvertHistory");
    // 在以下列表中的文件类型才允许转换
    private static final String[] CAN_CONVERT_EXTS = {"doc", "docx", "ppt", "pptx", "xls", "xlsx", "pdf"};

    /**
     * Fixed-size pool created by init; null until then, and left in place, shut down, after
     * finish.
     */
    private static ExecutorService service = null;
    /**
     * Volatile and written last in init, so a thread that reads true also sees the settings, pool
     * and storage helper assigned before it.
     */
    private static volatile boolean inited = false;
    private static FileConverterSettings settings = null;
    /**
     * Key generator and key-to-path mapper; init replaces it according to the configured storage
     * type, and it is TimeStampStorage until then.
     */
    private static IFileStorageHelper storageHelper = new TimeStampStorage();


    private FileConverterService() {
    }

    /**
     * Runs at most once until finish resets the flag; synchronized so concurrent callers cannot
     * build two pools.
     */
    public static synchronized void init(FileConverterSettings settings) throws IOException {
        logger.info("启动文档转换功能...");
        if (inited) {
            logger.warn("已经对DocConvertService进行过初始化。本次初始化中止。");
            return;
        }

        // 检查必备配置
        if (settings.getOffice2PdfEngine() == null) {
            logger.error("必须指定基本转换引擎，选择OpenOffice/LibreOffice、Jacob、wps其中之一");
            // Returns without throwing and without setting inited, so later convert calls fail
            // with FileConverterException.
            return;
        }

        // 检查必备目录是否存在
        File dir = settings.getWorkdir();
        // Made absolute so logged paths and the incoming/storage subdirectories do not depend on
        // how the configured path was written.
        dir = new File(dir.getAbsolutePath());
        if (!dir.exists()) {
            try {
                FileUtils.forceMkdir(dir);
            } catch (IOException e) {
                logger.error("无法创建转换工作目录{}", dir.getAbsolutePath(), e);
                throw new IOException("无法创建文档转换工作目录" + dir.getAbsolutePath());
            }
        }

        logger.info("文档转换工作目录：{}", dir.getAbsolutePath());
        try {
            // Both subdirectories are created even when the workdir already existed; forceMkdir
            // does nothing for an existing directory.
            FileUtils.forceMkdir(new File(dir, "incoming"));
            FileUtils.forceMkdir(new File(dir, "storage"));
        } catch (IOException e) {
            logger.error("创建incoming和storage子目录失败。", e);
            throw new IOException("创建incoming和storage子目录失败。");
        }

        // The helper must be in place before the flag flips, because every key is generated,
        // validated and mapped to a path through it.
        setStorageType(settings.getStorageType());

        // Pool size bounds how many conversions run at once; further submissions wait in the
        // pool's queue.
        service = Executors.newFixedThreadPool(settings.getMaxConvertThread(), new DefaultThreadFactory());

        // 保存配置
        FileConverterService.settings = settings;
        inited = true;
    }

    /**
     * Maps the configured enum to a fresh helper; any unlisted value falls back to the timestamp
     * scheme, the same as the field's initial value.
     */
    private static synchronized void setStorageType(StorageType storType) {

        IFileStorageHelper storHelper;
        switch (storType) {
            case UUID:
                storHelper = new UUIDStorage();
                break;
            case TIMESTAMP:
                storHelper = new TimeStampStorage();
                break;
            case FREE:
                storHelper = new FreeStyleStorage();
                break;
            default:
                storHelper = new TimeStampStorage();
        }

        storageHelper = storHelper;
    }

    /**
     * Refuses new tasks, then waits up to 300 seconds for queued and running ones; shutdown does
     * not interrupt them, so tasks still running after that are left alone while cleanup proceeds.
     */
    public static synchronized void finish() {
        logger.info("关闭文档转换功能开始...");
        try {
            if (service != null) {
                service.shutdown();
                service.awaitTermination(300L, TimeUnit.SECONDS); // 最多5分钟
            }
        } catch (InterruptedException e) {
            logger.error("关闭转换线程池时出现异常，关闭线程被取消", e);
            // Restores the interrupt flag so the caller still sees the interruption; the cleanup
            // in finally still runs.
            Thread.currentThread().interrupt();
        } finally {
            // settings is null when init never completed: there is no LibreOffice and no lock file.
            if (settings != null && Office2PdfEngineType.OPENOFFICE.equals(settings.getOffice2PdfEngine())) {
                JodHelper.stopOfficeManager();
            }

            // Only the flag is reset; settings, helper and the shut-down pool remain, and a later
            // init builds a new pool.
            inited = false;
            if (settings != null) {
                // Locks left by tasks that did not finish are removed so a later start does not
                // treat them as live conversions.
                deleteAllLockFiles();
            }
            logger.info("关闭文档转换功能结束");
        }
    }

    /**
     * 手工删除所有的.lock文件。
     * 特殊情况下手工删除.task文件前必须先调用本方法删除task文件对应的lock文件。
     * 否则会导致后续请求在查询转换结果时锁定。
     */
    public static synchronized void deleteAllLockFiles() {
        Collection<File> list = FileUtils.listFiles(settings.getIncomingDir(),
                new String[]{"task"}, false);
        // Lock names are derived from task names by swapping the last extension, e.g.
        // abc.docx.pdf.task gives abc.docx.pdf.lock; a lock with no matching task file is not
        // touched.
        for (File file : list) {
            String taskName = FilenameUtils.removeExtension(file.getName());
            String lockFileName = taskName + ".lock";
            FileUtils.deleteQuietly(new File(settings.getIncomingDir(), lockFileName));
        }
        logger.info("已删除所有.lock文件");
    }

    /**
     * 对一些未完成的转换进行redo操作
     */
    public static synchronized void redoUnfinished() {
        logger.info("开始重新转换未完成的文件");
        // Must run after init with the same workdir and storage type as the earlier run, since
        // task files are read from the incoming dir and keys are checked with the current helper.
        if (!inited) {
            logger.error("工作目录未指定，不能开始Redo。应该先调用init初始化工作环境，且初始化参数必须与上次保持一致。");
            return;
        }

        Collection<File> list = FileUtils.listFiles(settings.getIncomingDir(),
                new String[]{"task"}, false);

        for (File file : list) {
            // A task file abc.docx.pdf.task yields taskName abc.docx.pdf, originFileName abc.docx,
            // key abc and format pdf.
            String taskName = FilenameUtils.removeExtension(file.getName());
            String originFileName = FilenameUtils.getBaseName(taskName); // id.ext
            try {
                String key = FilenameUtils.getBaseName(originFileName);
                storageHelper.validateKey(key);
                String format = FilenameUtils.getExtension(taskName); // type
                if (format == null || format.isEmpty()) {
                    logger.warn("文件名{}中找不到转换目标格式，跳过。", file.getName());
                    continue;
                }
                OutputType outType = OutputType.valueOf(format);
                // A fresh lock means the task is still running, so only tasks with no live lock,
                // either none or one older than the lock timeout, are resubmitted.
                if (!isConverting(key, outType)) {
                    logger.info("发现未完成的转换任务。Key：{}，源文件名：{}，转换目标：{}",
                            new Object[]{key, originFileName, format});

                    // 先试试能否在队列目录中找到原始文件
                    File srcFile = new File(settings.getIncomingDir(), originFileName);
                    if (!srcFile.exists() || !srcFile.isFile()) {
                        // Falls back to the key's storage directory when the incoming copy is
                        // gone.
                        srcFile = new File(getStorageDir(key), originFileName); // 在存储区中找原始文件
                    }

                    if (!srcFile.exists() || !srcFile.isFile()) {
                        logger.error("找不到源文件{}，无法继续。", srcFile.getAbsolutePath());
                        continue;
                    }

                    // Resubmits synchronously, so each redo waits for its conversion before the
                    // next task file is handled; convert returns early if the result already
                    // exists.
                    convert(srcFile, key, outType); // 开始重新转换
                }
            } catch (IllegalArgumentException e) {
                // A key or format rejected with IllegalArgumentException ends up here; the task is
                // logged and skipped, and the loop goes on.
                logger.warn("文件名中未包含可识别的文件Key：{}", file.getName());
            } catch (FileConverterException e) {
                logger.error("转换失败：" + file.getAbsolutePath(), e);
            }
        }

        logger.info("结束重新转换");
    }

    /**
     * 是否可以进行转换
     * @param fileName 要转换的文件名
     * @param type 要转换成的目标类型
     * @return true为允许转换
     */
    public static boolean canCanvert(String fileName, OutputType type) {
        // 仅允许转换指定格式的文件
        if (!FilenameUtils.isExtension(fileName.toLowerCase(Locale.ENGLISH), CAN_CONVERT_EXTS)) {
            // Only the source extension decides, compared after lowercasing; the target type
            // appears only in this log message.
            logger.error("不支持转换成目标类型。文件名：{}, 目标类型：{} ", fileName, type);
            return false;
        }
        return true;
    }

    /////////////////////////////////////////////////////////////////////
    // 转换主要代码开始
    /////////////////////////////////////////////////////////////////////

    /**
     * 将文件转换成指定的格式。异常将会抛出
     *
     * @param srcFile 原始待转换的文件
     * @param outType 目标类型
     * @param isAsync 是否采用异步方式。true为不等待执行完毕即返回
     * @return 返回文件key。通过key可以再次获取到转换后的文件
     * @throws FileConverterException 转换出现异常
     */
    public static String convert(File srcFile, OutputType outType, boolean isAsync) throws FileConverterException {
        // The new key comes from the current storage helper, so its format depends on the storage
        // type set by init.
        return convert(srcFile, storageHelper.generateKey(), outType, isAsync);
    }

    /**
     * 将文件流中的数据转换成指定的格式。异常将会抛出
     *
     * @param inputStream 原始待转换的数据流
     * @param srcFileName 源文件名
     * @param outType 目标类型
     * @param isAsync 是否采用异步方式。true为不等待执行完毕即返回
     * @return 返回文件key。通过key可以再次获取到转换后的文件
     * @throws FileConverterException 转换出现异常
     */
    public static String convert(InputStream inputStream, String srcFileName, OutputType outType, boolean isAsync) throws FileConverterException {
        return convert(inputStream, srcFileName, storageHelper.generateKey(), outType, isAsync);
    }

    /**
     * 将文件转换成指定的格式。异常将会抛出
     *
     * @param srcFile 原始待转换的文件
     * @param key     要使用的文件key。通过key可以再次获取到同样的文件
     * @param outType 目标类型
     * @return 返回文件key
     * @throws FileConverterException 转换出现异常
     */
    public static String convert(File srcFile, String key, OutputType outType) throws FileConverterException {
        // Synchronous: returns only after the conversion task has finished or failed.
        return convert(srcFile, key, outType, false);
    }

    /**
     * 将文件流中的数据转换成指定的格式。异常将会抛出
     *
     * @param inputStream 原始待转换的数据流
     * @param srcFileName 源文件名
     * @param key     要使用的文件key。通过key可以再次获取到同样的文件
     * @param outType 目标类型
     * @return 返回文件key
     * @throws FileConverterException 转换出现异常
     */
    public static String convert(InputStream inputStream, String srcFileName, String key, OutputType outType) throws FileConverterException {
        return convert(inputStream, srcFileName, key, outType, false);
    }

    /**
     * 将文件转换成指定的格式。异常将会抛出
     *
     * @param srcFile 原始待转换的文件
     * @param key     要使用的文件key。通过key可以再次获取到同样的文件
     * @param outType 目标类型
     * @param isAsync 是否采用异步方式。true为不等待执行完毕即返回
     * @return 返回文件key
     * @throws FileConverterException 转换出现异常
     */
    public static String convert(File srcFile, String key, OutputType outType, boolean isAsync) throws FileConverterException {
        logger.info("准备转换文件{}到{}格式", srcFile.getAbsolutePath(), outType);
        // Checked before anything touches settings, which is null before init.
        if (!inited) {
            throw new FileConverterException("未设置转换工作目录！请先调用init()函数设定工作目录");
        }
        if (!srcFile.exists() || srcFile.isDirectory() || !srcFile.canRead()) {
            logger.error("无法读取待转换文件{}", srcFile);
            throw new FileConverterException("无法读取待转换文件" + srcFile);
        }

        // An existing result short-circuits the call; this lookup may block while another
        // conversion of the same key and type holds a live lock.
        File convertedFile = getConvertedFile(key, outType);
        if (convertedFile != null) {
            logger.info("文档已被转换过，无需再次转换。key={}", key);
            return key;
        }

        // 仅允许转换指定格式的文件
        if (!canCanvert(srcFile.getName(), outType)) {
            logger.info("不支持的格式转换。源文件名：{}，目标格式：{}", srcFile.getName(), outType);
            // Unsupported sources still return the key, but nothing is converted, so later lookups
            // by that key find no result.
            return key;
        }


        // 将文件复制到队列区来转换
        String extName = FilenameUtils.getExtension(srcFile.getName()).toLowerCase(Locale.ENGLISH);
        // The incoming name is key plus the lowercased source extension, e.g. source Report.DOCX
        // with key abc gives abc.docx.
        File incomingFile = new File(settings.getIncomingDir(), key + "." + extName);
        try {
            // Sources already inside the incoming dir, such as those written by the stream
            // overload, are renamed rather than copied; FilenameUtils.equals is case-sensitive, so
            // abc.DOCX is moved to abc.docx. Other sources are copied, leaving the caller's file
            // untouched, after any old incoming file of that name is removed.
            if (FileUtils.directoryContains(settings.getIncomingDir(), srcFile)) {
                if (!FilenameUtils.equals(srcFile.getName(), incomingFile.getName())) { // 如果和目标路径不一样
                    FileUtils.moveFile(srcFile, incomingFile);
                }
            } else {
                FileUtils.deleteQuietly(incomingFile); // 把旧的删掉
                FileUtils.copyFile(srcFile, incomingFile);
            }
        } catch (IOException e) {
            logger.error("拷贝源文件失败", e);
            throw new FileConverterException("拷贝源文件失败：" + srcFile.getAbsolutePath());
        }
        logger.info("源文件:{} -> key:{}", srcFile.getAbsolutePath(), key);
        historyLogger.info("{}, {}", srcFile.getAbsolutePath(), key);

        // Creates the key's storage dir up front, because both the direct move below and the
        // conversion task write into it.
        File targetPath = getStorageDir(key);
        try {
            FileUtils.forceMkdir(targetPath);
        } catch (IOException e1) {
            throw new FileConverterException("创建目录失败", e1);
        }

        // 如果输出格式即为源格式，则免转换，直接使用源文件
        if (outType.toString().equals(extName)) {
            try {
                FileUtils.deleteQuietly(new File(targetPath, incomingFile.getName()));
                FileUtils.moveFileToDirectory(incomingFile, targetPath, true);
                return key;
            } catch (IOException e) {
                logger.error("移动文件失败", e);
                throw new FileConverterException("转换失败！试图移动文件到存储区时出现异常：" + e.getMessage());
            }
        }

        // The key is returned in both modes; in async mode conversion failures are not reported to
        // this caller.
        addConvertTask(incomingFile, targetPath, outType, isAsync);
        return key;
    }

    /**
     * 添加转换任务。并返回任务执行结果
     *
     * @param srcFile   源文件绝对路径
     * @param targetDir 目标文件输出目录
     * @param outType   输出目标类型
     * @param isAsync   是否以异步方式调用
     * @return 目标生成的文件。如果为异步方式，则返回null
     * @throws FileConverterException 转换出现异常
     */
    public static File addConvertTask(File srcFile, File targetDir, OutputType outType, boolean isAsync) throws FileConverterException {
        File result = null;
        // The Future is only read in sync mode; in async mode it is dropped and the method returns
        // null.
        Future<File> future = service.submit(new ConvertTask(srcFile, targetDir, outType, settings));
        if (isAsync) {
            logger.debug("异步调用：转换线程已启动。 srcFile={}", srcFile.getAbsolutePath());
        } else {
            // 等待工作线程处理完毕
            try {
                // The 5 minutes are counted from this call, so time spent queued in the pool
                // counts too. On timeout the future is not cancelled: the task keeps running in
                // the pool and keeps its lock.
                result = future.get(FileConverterSettings.CONVERT_TASK_TIMEOUT, TimeUnit.MILLISECONDS); // 最长5分钟
                // A task that completes with null counts as a failure in sync mode.
                if (result == null) {
                    logger.error("转换线程返回Null，转换失败！srcFile={}", srcFile.getName());
                    throw new FileConverterException("转换线程失败，未返回转换结果！");
                } else {
                    logger.debug("转换线程执行成功。srcFile={}, 转换结果：{}", srcFile.getName(), result);
                }
            } catch (InterruptedException e) {
                logger.error("转换线程被中断", e);
                Thread.currentThread().interrupt();
                throw new FileConverterException("转换中断:" + e.getMessage());
            } catch (ExecutionException e) {
                logger.error("转换异常", e.getCause());
                // Only the cause's message is passed on in the thrown exception; the full cause
                // goes to the log.
                throw new FileConverterException("转换异常:" + e.getCause().getMessage());
            } catch (TimeoutException e) {
                logger.error("转换超时");
                throw new FileConverterException("转换超时", e);
            }
        }
        return result;
    }

    /**
     * 将文件流中的数据转换成指定的格式。异常将会抛出
     *
     * @param inputStream 原始待转换的文件流
     * @param srcFileName 源文件名
     * @param key         要使用的文件key。通过key可以再次获取到同样的文件
     * @param outType     目标类型
     * @param isAsync     是否采用异步方式。true为不等待执行完毕即返回
     * @return 返回文件key
     * @throws FileConverterException 转换出现异常
     */
    public static String convert(InputStream inputStream, String srcFileName, String key, OutputType outType, boolean isAsync) throws FileConverterException {
        // The key is validated before writing, so a rejected key leaves no file in the incoming
        // dir.
        storageHelper.validateKey(key);
        // The extension is taken from srcFileName unchanged and is lowercased later by the File
        // overload; a name with no extension gives a file ending in a bare dot, which canCanvert
        // then rejects.
        File file = new File(settings.getIncomingDir(), key + "." + FilenameUtils.getExtension(srcFileName));
        try {
            FileUtils.copyInputStreamToFile(inputStream, file);
        } catch (IOException e) {
            logger.error("获取数据流并写入文件时失败。", e);
            throw new FileConverterException("获取数据流并写入文件时失败:" + e.getMessage());
        }

        // The file now sits in the incoming dir, so convert renames it in place rather than
        // copying it.
        return convert(file, key, outType, isAsync);
    }


    /////////////////////////////////////////////////////////////////////
    // 获取文件类别开始
    /////////////////////////////////////////////////////////////////////

    /**
     * 根据转换的id号，获取转换后的一个文件。如果找不到转换后的文件，则返回null
     * 这里的文件可能为一个文件，也可能为一个目录，得到目录后需要自行进行判断
     *
     * @param key     文件ID
     * @param outType 输出的文件类别
     * @return 转换后的文件, 可能为目录
     */
    public static final File getConvertedFile(String key, OutputType outType) {
        // Lookup order: the single result file, then a wait on any live lock followed by a recheck
        // of that file, then the page directory.
        File targetPath = getStorageDir(key);
        String extName = FileConverterSettings.getTypeExtension(outType);
        File target = new File(targetPath, FileExtensionUtil.addExtension(key, extName));
        if (target.exists() && target.isFile()) {
            return target;
        }

        // 查是否还存在于正在转换列表中
        if (isConverting(key, outType)) {
            try {
                // If the wait ends and there is still no single file, control falls through to the
                // page-directory check, since a paged conversion produces a directory instead.
                waitConvert(key, outType);
                if (target.exists() && target.isFile()) {
                    return target;
                }
            } catch (TimeoutException e) {
                logger.error("等待转换结果文件超时，返回null。文件ID:{}，类型：{}", key, outType);
                // A lock that outlives the wait yields null even if a page directory already
                // exists.
                return null;
            }
        }

        // 分页的转换结果保存在key.xxx.dir目录中
        File dir = new File(targetPath, FileExtensionUtil.addExtension(key, extName + ".dir"));
        if (dir.exists() && dir.isDirectory()) {
            return dir;
        }

        return null;
    }

    /**
     * 根据源文件id得到转换后的文件流
     *
     * @param key     文件Key
     * @param outType 目标类型
     * @return 目标文件流。如果未找到，则返回null
     */
    public static InputStream getConvertedFileAsStream(String key, OutputType outType) {
        File target = getConvertedFile(key, outType);
        if (target == null) {
            logger.error("请求的文件类型尚未进行转换。文件key={}，类型={}", key, outType);
            return null;
        }
        if (target.isFile()) {
            return getFileAsStream(target);
        } else {
            // A page directory is served as its first page, page 0.
            return getConvertedPageAsStream(key, outType, 0);
        }
    }

    /**
     * 获取已经转换过的PNG指定页路径
     *
     * @param key  文件Key
     * @param page 指定页。起始页为0
     * @return 已经转换过的PNG指定页路径
     */
    public static File getConvertedPng(String key, int page) {
        return getConvertedPage(key, OutputType.PNG, page);
    }

    /**
     * 获取已经转换过的PNG指定页文件流
     *
     * @param key  文件Key
     * @param page 指定页。起始页为0
     * @return 已经转换过的PNG指定页数据流。如果未找到则返回null
     */
    public static InputStream getConvertedPngAsStream(String key, int page) {
        // Gives null when no page is found, through getFileAsStream's null handling.
        File target = getConvertedPng(key, page);
        return getFileAsStream(target);
    }

    /**
     * 获取指定文件的转换后指定格式指定页的文件。传入0则返回第一页，以此类推。
     * 如果找不到分页文件，则尝试返回单个的转换结果文件；仍找不到则返回null。
     *
     * @param key     文档在本系统中的id
     * @param outType 目标格式
     * @param page    指定页
     * @return 指定页的文件
     */
    public static File getConvertedPage(String key, OutputType outType, int page) {

        if (StringUtils.isBlank(key)) {
            logger.warn("必须传入有效的key来获取文件");
            throw new IllegalArgumentException("必须传入有效的key来获取文件！当前key为null或空！");
        }

        String fileExt = FileConverterSettings.getTypeExtension(outType);
        if (page < 0) {
            logger.warn("传入参数的页数不合法");
            throw new IllegalArgumentException("页数不能小于0！");
        }

        logger.info("开始获取{}的第{}页{}文件", new Object[]{key, page, fileExt});
        try {
            // Blocks while a live lock exists for this key and type; on timeout null is returned
            // without looking at disk.
            waitConvert(key, outType);
        } catch (TimeoutException e) {
            return null;
        }

        File dir = getStorageDir(key);

        // Page files live in key.ext.dir and are named key.page.ext, e.g. key abc, page 2 and
        // extension png give abc.png.dir/abc.2.png.
        File pageDir = new File(dir, key + "." + fileExt + ".dir");
        File file = new File(pageDir, key + "." + page + "." + fileExt);
        if (file.exists() && file.isFile()) {
            return file;
        }

        logger.error("找不到{}的第{}页{}文件，文件路径：{}", new Object[]{key, page, fileExt, file.getAbsolutePath()});

        // 找不到对应的分页文件时，尝试获取单个的转换结果文件
        file = getConvertedFile(key, outType);
        if (file != null && file.exists() && file.isFile()) {
            logger.info("未找到{}格式的分页文件，但找到了单个文件，返回该文件。", fileExt);
            return file;
        }

        return null;
    }

    /**
     * 获取指定文件指定页的文件流。传入0则返回第一页，以此类推
     *
     * @param key    文档在本系统中的id
     * @param outType 目标格式
     * @param page   指定页
     * @return 指定页的文件流。如果未找到则返回null
     */
    public static InputStream getConvertedPageAsStream(String key, OutputType outType, int page) {
        File target = getConvertedPage(key, outType, page);
        return getFileAsStream(target);
    }

    /**
     * 以文件流方式打开指定文件。文件不存在或无法打开时返回null
     */
    private static InputStream getFileAsStream(File target) {
        // The caller owns the returned stream and must close it.
        if (target != null && target.exists()) {
            try {
                return new FileInputStream(target);
            } catch (FileNotFoundException e) {
                logger.error("无法打开文件{}", target.getAbsolutePath());
                return null;
            }
        } else if (target != null && !target.exists()) {
            logger.warn("找不到文件{}，是否已被手工从磁盘上删除？", target.getAbsolutePath());
            return null;
        }

        logger.warn("传入的文件对象为null！");
        return null;
    }

    /**
     * 获取指定id的文件转换成指定格式后的文件数目。
     *
     * @param key 文档在本系统中的id
     * @param outType 目标格式
     * @return 如果找不到转换后的文件，返回0
     */
    public static int getConvertedFilesCount(String key, OutputType outType) {
        // The result is 0 when nothing is found, 1 for a single file, or the number of page files
        // in a page directory.
        storageHelper.validateKey(key);
        File targetFile = getConvertedFile(key, outType);

        if (targetFile == null || !targetFile.exists()) {
            return 0;
        }

        if (targetFile.isFile()) {
            return 1;
        }

        final String extName = FileConverterSettings.getTypeExtension(outType);

        // Counts only top-level names of the form key.digits.ext, e.g. abc.0.png and abc.12.png;
        // the null directory filter keeps subdirectories out.
        Collection<File> list = FileUtils.listFiles(targetFile,
                new IOFileFilter() {
                    private String matchStr = "^" + key + "\\.\\d+\\." + extName + "$";

                    public boolean accept(File file) {
                        String filename = file.getName();
                        if (filename.matches(matchStr)) {
                            return true;
                        }

                        return false;
                    }

                    @Override
                    public boolean accept(File dir, String name) {
                        return false;
                    }
                }, null);

        logger.info("找到{}张图片", list.size());
        if (list.size() == 0) {
            logger.error("找不到该格式文件！文档Key:{}，格式:{}", key, outType);
            return 0;
        }
        return list.size();
    }

//////////////////////////////////////////////////////////////////////////
// 文件转换辅助函数
//////////////////////////////////////////////////////////////////////////

    /**
     * 指定的文件是否正在进行转换
     *
     * @param key     文件id
     * @param outType 目标格式类型
     * @return true为正在进行转换
     */
    public static boolean isConverting(String key, OutputType outType) {

        // True only for a lock newer than the lock timeout; stale locks count as not converting.
        if (findLockFile(key, outType) != null) {
            return true;
        }

        return false;
    }

    public static File findLockFile(final String key, final OutputType outType) {
        Iterator<File> iter = FileUtils.iterateFiles(settings.getIncomingDir(),
                new IOFileFilter() {
                    public boolean accept(File file) {
                        String filename = file.getName();
                        // Lock files are named "<key>.<ext>.<type>.lock", in the top level of the
                        // incoming dir only. The first match found is returned.
                        if (filename.startsWith(key + ".")
                                && filename.endsWith("." + outType.toString() + ".lock")) {
                            // Age comes from the lock's last-modified time, so a lock left by a
                            // task that died stops blocking the key once it is older than
                            // CONVERT_LOCK_TIMOUT.
                            long modifyTime = file.lastModified();
                            long now = System.currentTimeMillis();
                            // 如果超过等待时间，则不视为转换锁定
                            if (now - modifyTime > FileConverterSettings.CONVERT_LOCK_TIMOUT) {
                                logger.info("文件转换锁存在，但存在时间已经超过预设阀值({}秒)，判定为失效锁。key={}, type={}",
                                        new Object[]{Integer.valueOf(600), key, outType.toString()});
                                return false;
                            }
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public boolean accept(File dir, String name) {
                        return false;
                    }
                }, null);
        if (iter.hasNext()) {
            return iter.next();
        }

        return null;
    }

    /**
     * 等待key/type对应的lock文件消失。（转换结束）
     * 如果等待的锁文件超过了最大的等待时间限制，则认为等待超时，取消等待，
     * 并抛出TimeoutException。
     *
     * @param key     文件的key
     * @param outType 目标类型
     * @throws TimeoutException 等待锁释放超时
     */
    public static void waitConvert(String key, OutputType outType) throws TimeoutException {
        // Returns at once when no live lock exists; otherwise it polls that same lock file every
        // 100 ms.
        File lockFile = findLockFile(key, outType);
        if (lockFile != null) {
            logger.info("发现文件锁存在。开始等待文件转换结束。文件Key：{}, 目标类型：{}", key, outType);
            long start = System.currentTimeMillis();
            long end = System.currentTimeMillis();
            try {
                // Elapsed time is tallied as 100 ms per pass instead of re-reading the clock,
                // bounded by CONVERT_TASK_TIMEOUT.
                while (lockFile.exists() && (end - start) < FileConverterSettings.CONVERT_TASK_TIMEOUT) {
                    Thread.sleep(100L);
                    end += 100L;
                }
            } catch (InterruptedException e) {
                // An interrupt stops the wait and restores the flag; the exists check below then
                // decides whether a TimeoutException is thrown.
                logger.error("等待文件转换结束时出现异常！", e);
                Thread.currentThread().interrupt();
            }
            logger.info("文件锁等待结束");
            if (lockFile.exists()) {
                String errMsg = "等待释放文件锁超时(" + lockFile.getAbsolutePath() + ")。可能有其他的转换任务超时且未完成，请稍后再试，或手工删除文件锁后再试。";
                logger.error(errMsg);
                throw new TimeoutException(errMsg);
            }
        }
    }

    /**
     * 删除转换过的文件。如果文件不存在或删除时失败，则不抛出异常。
     *
     * @param key 文件id
     */
    public static void deleteConvertedFileQuietly(String key) {
        if (key == null) {
            logger.warn("必须指定一个key才能删除！");
            return;
        }
        logger.info("删除文件开始：{}", key);
        historyLogger.info("删除 - {}", key);
        // The storage dir is resolved through the helper, which validates the key, before the try
        // below.
        File dir = getStorageDir(key);
        if (dir.exists() && dir.isDirectory() && dir.canWrite()) {
            try {
                // Files and page folders (key.<ext>.dir) are matched by "key." in the top level of
                // the key's storage dir, so a longer key sharing the dir keeps its files.
                File[] files = dir.listFiles((parent, name) -> name.startsWith(key + "."));
                for (File file : files) {
                    FileUtils.deleteQuietly(file);
                }
            } catch (Exception e) {
                logger.error("删除转换后文件时发生异常!", e);
                // Files already deleted stay deleted; the method stops quietly without reporting
                // the error.
                return;
            }
        } else {
            logger.error("删除转换后文件时发生异常：文件夹不存在或无操作权限。{}", dir.getAbsolutePath());
        }
    }


//////////////////////////////////////////////////////////////////////////
// 文件存储相关函数
//////////////////////////////////////////////////////////////////////////

    /**
     * 根据key得到文件所在的存储路径。
     *
     * @param key 文件key
     * @return 文件目录
     */
    private static File getStorageDir(String key) throws IllegalArgumentException {
        // Joins the storage root with the helper's relative path for the key; the key is validated
        // first, and settings must already be set by init.
        storageHelper.validateKey(key);
        String relativePath = storageHelper.getRelativePathByKey(key);
        return new File(settings.getStorageDir(), relativePath);
    }

    /**
     * 默认的线程工厂
     */
    static class DefaultThreadFactory implements ThreadFactory {
        /**
         * Shared across factory instances; the prefix chosen in the constructor depends on it.
         */
        private static final AtomicInteger poolNumber = new AtomicInteger(1);
        private final ThreadGroup group;
        /**
         * Per-factory counter that gives thread names the suffixes 1, 2, 3 and so on, e.g.
         * Conv-thread-1.
         */
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;

        DefaultThreadFactory() {
            // Uses the security manager's thread group when one is installed, otherwise the group
            // of the thread calling init.
            SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() :
                    Thread.currentThread().getThreadGroup();
            if (poolNumber.get() == 1) {
                namePrefix = "Conv-thread-";
            } else {
                namePrefix = "Conv-" +
                        poolNumber.getAndIncrement() +
                        "-thread-";
            }
        }

        @Override
        public Thread newThread(Runnable r) {
            // A stack size of 0 leaves the JVM default.
            Thread t = new Thread(group, r,
                    namePrefix + threadNumber.getAndIncrement(),
                    0L);
            // Threads are forced to non-daemon and normal priority whatever the creating thread's
            // settings, so queued conversions keep the JVM alive until the pool is shut down.
            if (t.isDaemon())
                t.setDaemon(false);
            if (t.getPriority() != Thread.NORM_PRIORITY)
                t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
    }
}
