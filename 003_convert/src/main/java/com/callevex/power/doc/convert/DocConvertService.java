/*
 * Converts office documents and PDFs into target formats and stores the results on disk under a
 * per-document key. It exposes static entry points for converting and for fetching results. init
 * must succeed first: it creates the working directories, picks the key-to-path storage scheme and
 * starts the thread pool that runs ConvertTask jobs. Each conversion brings the source into the
 * incoming directory as key.extension, then either moves it straight to the key's storage
 * directory or submits a task, waiting for it unless asynchronous. Readers find results by key,
 * format and page, and block while a lock file for that key and format exists in the incoming
 * directory.
 */
package com.callevex.power.doc.convert;

import com.callevex.power.doc.convert.impl.JodHelper;
import com.callevex.power.doc.convert.storage.FreeStyleStorage;
import com.callevex.power.doc.convert.storage.TimeStampStorage;
import com.callevex.power.doc.convert.storage.UUIDStorage;
import com.callevex.power.doc.convert.util.FileExtensionUtil;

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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文档转换服务。提供文档转换入口。
 *
 */
public class DocConvertService {

	private static final Logger logger = LoggerFactory.getLogger(DocConvertService.class);
	// 文档转换记录日志
	private static final Logger historyLogger = LoggerFactory.getLogger("ConvertHistory");
	
	/**
	 * Source extensions accepted by canCanvert; all are lowercase, so file names are lowercased
	 * before they are matched against this list.
	 */
	private final static String[] CAN_CONVERT_EXTS = { "doc", "docx", "ppt", "pptx", "xls", "xlsx", "pdf" };
	/**
	 * Fixed-size pool created by init from the maximum thread setting; addConvertTask submits to
	 * it, so it stays null until init succeeds.
	 */
	private static ExecutorService service = null;
	/**
	 * Volatile so that unsynchronized callers such as convert see the value written by the
	 * synchronized init and finish; it is set only after every init step has succeeded.
	 */
	private static volatile boolean inited = false;
	
	/**
	 * Assigned at the end of init; the incoming and storage directories used by the other methods
	 * come from here.
	 */
	private static DocConvertSettings settings = null;
	
	/**
	 * Maps a key to a relative storage path and generates and validates keys; init replaces it
	 * according to the configured storage type.
	 */
	private static IFileStorageHelper storageHelper = new TimeStampStorage();

	/**
	 * 初始化文档服务工作环境。<strong>调用任何API前一定要先进行初始化！</strong>
	 * @param aSettings 转换配置
	 * @throws IOException 
	 */
	public static synchronized void init(DocConvertSettings aSettings) throws IOException {
		logger.info("启动文档转换功能...");
		// A second init is ignored without error, so changed settings take effect only after
		// finish resets the flag.
		if (inited) {
			logger.warn("已经对DocConvertService进行过初始化。本次初始化中止。");
			return;
		}
		
		// Returns without throwing and leaves inited false, so later convert calls fail with
		// DocConvertException.
		if (aSettings.getConvertEngine() == null) {
			logger.error("必须指定基本转换引擎，选择OpenOffice/LibreOffice、Jacob、wps其中之一");
			return;
		}
		
		File dir = aSettings.getWorkdir(); 
		// Made absolute so the logged and created paths do not depend on the process working
		// directory.
		dir = new File(dir.getAbsolutePath());
		if (!dir.exists()) {
			try {
				FileUtils.forceMkdir(dir);
			} catch (IOException e) {
				logger.error("无法创建转换工作目录" + dir.getAbsolutePath(), e);
				throw new IOException(new StringBuilder("无法创建文档转换工作目录").append(dir.getAbsolutePath()).toString());
			}
		}
		
		logger.info("文档转换工作目录：{}", dir.getAbsolutePath());
		try {
			// forceMkdir does nothing when the directory already exists, so a restart over the
			// same working directory keeps earlier incoming and storage content.
			FileUtils.forceMkdir(new File(dir, "incoming"));
			FileUtils.forceMkdir(new File(dir, "storage")); 
		} catch (IOException e) {
			logger.error("创建incoming和storage子目录失败。", e);
			throw new IOException("创建incoming和storage子目录失败。");
		}
		
		// The storage scheme and pool are set up before settings and the flag are published, so a
		// caller that sees inited true finds them ready.
		setStorageType(aSettings.getStorageType());
		service = Executors.newFixedThreadPool(aSettings.getMaxConvertThread());
		settings = aSettings;
		inited = true;
	}
	
	
	/**
	 * 设置文件存储目录管理方式。
	 * @param storType
	 */
	private static void setStorageType(StorageType storType) {
		IFileStorageHelper storHelper;
		switch (storType) {
			case UUID:
				storHelper = new UUIDStorage();
				break;
			case TimeStamp:
				storHelper = new TimeStampStorage();
				break;
			case FreeStyle:
				storHelper = new FreeStyleStorage();
				break;
			default:
				storHelper = new TimeStampStorage();
		}
		storageHelper = storHelper;
	}

	/**
	 * 关闭文档转换服务，清理资源。如果在调用本方法时尚有正在转换的文件，则程序会等待转换完成再退出。
	 */
	public static synchronized void finish() {
		logger.info("关闭文档转换功能开始...");
		
		try {
			if (service != null) {
				service.shutdown();
				// Waits up to 300 seconds for queued and running tasks; after that the method
				// proceeds whether or not they finished.
				service.awaitTermination(300, TimeUnit.SECONDS);
			}
		} catch (InterruptedException e) {
			logger.error("关闭转换线程池时出现异常，关闭线程被取消", e);
			Thread.currentThread().interrupt();
		} finally {
			// 如果使用Jodconverter方式转换，则还需要关闭Office（init未完成时settings为null）
			if (settings != null && ConvertEngineType.openOffice.equals(settings.getConvertEngine())) {
				// Runs in the finally block so the office process is stopped even when the wait
				// was interrupted.
				JodHelper.stopOfficeManager();
			}
			
			// Only the flag is reset; a later init then builds a new pool and takes new settings.
			inited = false;
			logger.info("关闭文档转换功能结束");
		}
	}
	
	/**
	 * 重新转换未完成的文件。
	 */
	public static synchronized void redoUnfinished() {
		logger.info("开始重新转换未完成的文件");
		
		if (!inited) {
			logger.error("工作目录未指定，不能开始Redo。应该先调用init初始化工作环境，且初始化参数必须与上次保持一致。");
			return;
		}
		
		File srcFile;
		// Non-recursive scan of the incoming directory for leftover task files, whose names encode
		// key, source extension and target format.
		Collection<File> list = FileUtils.listFiles(settings.getIncomingDir(), new String[] {"task"}, false);
		for (Iterator<File> f = list.iterator(); f.hasNext();) {
			File file = f.next();
			// 只能根据任务文件名判断文件
			String taskName = FilenameUtils.removeExtension(file.getName());
			// Worked example: a task file k1.docx.pdf.task gives taskName k1.docx.pdf,
			// originFileName k1.docx, key k1 and target format pdf.
			String originFileName = FilenameUtils.getBaseName(taskName);
			// 判断是有正在执行的任务。如果有锁文件，则不管是不是真的在执行，都跳过。
			File lock = new File(file.getParent(), FileExtensionUtil.addExtension(taskName, "lock"));
			// A task with a matching lock file is treated as running and is not resubmitted, even
			// if the lock is stale.
			if (lock.exists()) {
				continue;
			}
			
			try {
				//获取文件的key
				String key = FilenameUtils.getBaseName(originFileName);
				//验证key是否符合要求
				storageHelper.validateKey(key);
				
				// 判断目标转换格式
				String format = FilenameUtils.getExtension(taskName);
				if ((format == null) || format.isEmpty()) {
					logger.warn("文件名{}中找不到转换目标格式，跳过。", file.getName());
					continue;
				}
				
				// An unknown format name makes valueOf throw IllegalArgumentException, which lands
				// in the same catch as an invalid key.
				OutputType outType = OutputType.valueOf(format);
				logger.info("发现未完成的转换任务。Key：{}，源文件名：{}，转换目标：{}", new Object[] {key, originFileName, format});
				
				//判断源文件是否存在
				srcFile = new File(settings.getIncomingDir(), originFileName);
				// The source is looked for first in the incoming directory, then in the key's
				// storage directory.
				if (!srcFile.exists() || !srcFile.isFile()) {
					// 到存储区找文件
					srcFile = new File(getStorageDir(key), originFileName);
				}
				if (!srcFile.exists() || !srcFile.isFile()) {
					logger.error("找不到源文件{}，无法继续。", originFileName);
					continue;
				}
				
				// 重新转换该文件
				convert(srcFile, key, outType);
			} catch (IllegalArgumentException e) {
				// 当文件名中无法获得文件key时
				logger.warn("文件名中未包含可识别的文件Key：{}", file.getName());
			} catch (DocConvertException e) {
				logger.error("转换失败：" + file.getAbsolutePath(), e);
			}
		}
		
		logger.info("结束重新转换");
	}
	
	/**
	 * 判断文件是否可以被转换成目标类型
	 * @param fileName
	 * @param type
	 * @return
	 */
	public static boolean canCanvert(String fileName, OutputType type) {
		// Only the source extension is checked against the list; the target type is used for
		// logging alone. The listed extensions are lowercase, so the name is lowercased too.
		if (!FilenameUtils.isExtension(fileName.toLowerCase(Locale.ENGLISH), CAN_CONVERT_EXTS)) {
			logger.error("不支持转换成目标类型。文件名：{}, 目标类型：{} ", fileName, type.toString());
			return false;
		}
		return true;
	}
	
	
	/**
	 * 转换文档为指定格式。
	 * @param srcFile 待转换的文件
	 * @param outType 目标类型
	 * @return 文档key
	 * @throws DocConvertException
	 */
	public static String convert(File srcFile, OutputType outType, boolean isAsync) throws DocConvertException {
		// Generates a fresh key from the storage helper and delegates; the key is generated before
		// the delegate checks whether init has run.
		return convert(srcFile, storageHelper.generateKey(), outType, isAsync);
	}
	
	/**
	 * 转换文档为指定格式。
	 * @param inputStream 待转换文档的输入流
	 * @param srcFileName 源文件原始名称
	 * @param outType 目标格式
	 * @return 文档key
	 * @throws DocConvertException
	 */
	public static String convert(InputStream inputStream, String srcFileName, OutputType outType, boolean async) throws DocConvertException {
		// Generates a fresh key; the stream overload then saves the data and converts it.
		return convert(inputStream, srcFileName, storageHelper.generateKey(), outType, async);
	}
	
	
	/**
	 * 转换文档为指定类型。指定文档key。
	 * @param srcFile 待转换的源文件
	 * @param key 文档key
	 * @param outType 目标格式
	 * @return 文件key
	 * @throws DocConvertException 
	 */
	public static String convert(File srcFile, String key, OutputType outType) throws DocConvertException {
		return convert(srcFile, key, outType, false);
	}
	
	
	/**
	 * 转换文档为指定类型。指定文档key。
	 * @param inputStream 待转换文档的输入流
	 * @param srcFileName 源文件名称
	 * @param key 文档key
	 * @param outType 目标格式
	 * @return 文件key
	 * @throws DocConvertException 
	 */
	public static String convert(InputStream inputStream, String srcFileName, String key, OutputType outType) throws DocConvertException {
		return convert(inputStream, srcFileName, key, outType, false);
	}
	
	/**
	 * 转换文档为指定类型
	 * @param srcFile 待转换的文件
	 * @param key 文件key
	 * @param outType 目标格式
	 * @return 文件key
	 * @throws DocConvertException 
	 */
	public static String convert(File srcFile, String key, OutputType outType, boolean isAsync) throws DocConvertException {
		logger.info("准备转换文件{}到{}格式", srcFile.getAbsolutePath(), outType.toString());
		if (!inited) {
			throw new DocConvertException("未设置转换工作目录！请先调用init()函数设定工作目录");
		}
		
		//检查待转换文件是否存在
		if (!srcFile.exists() || srcFile.isDirectory() || (!srcFile.canRead())) {
			logger.error("无法读取待转换文件{}", srcFile);
			throw new DocConvertException("无法读取待转换文件" + srcFile);
		}
		
		// 是否已经转换过
		File convertedFile = getConvertedFile(key, outType);
		// getConvertedFile also waits for a running conversion of the same key and format, so a
		// repeated request returns the existing result or blocks for up to five minutes.
		if (convertedFile != null) {
			logger.info("文档已被转换过，无需再次转换。key={}", key);
			return key;
		}
		
		// 是否可以转换
		if (!canCanvert(srcFile.getName(), outType)) {
			logger.info("不支持的格式转换。源文件名：{}，目标格式：{}", srcFile.getName(), outType.toString());
			return key;
		}
		
		// Lowercased so the incoming name and the later comparison with the target type ignore
		// case: Report.DOCX with key k1 becomes incoming/k1.docx.
		String extName = FilenameUtils.getExtension(srcFile.getName()).toLowerCase(Locale.ENGLISH);
		
		// 如果源文件不在incoming目录，或者目录下的文件名与拷贝文件不一样
		File incomingFile = new File(settings.getIncomingDir(), key + "." + extName);
		try {
			// A source already inside the incoming directory is renamed only when its name
			// differs, e.g. k1.DOCX saved by the stream overload becomes k1.docx; a source
			// elsewhere is copied, leaving the caller's file in place.
			if (FileUtils.directoryContains(settings.getIncomingDir(), srcFile)) {
				if (!FilenameUtils.equals(srcFile.getName(), incomingFile.getName())) {
					FileUtils.moveFile(srcFile, incomingFile);
				}
			} else {
				// A leftover file under the same incoming name is removed first so copyFile writes
				// a fresh one.
				FileUtils.deleteQuietly(incomingFile);
				FileUtils.copyFile(srcFile, incomingFile);
			}
		} catch (IOException e) {
			logger.error("拷贝源文件失败", e);
			throw new DocConvertException("拷贝源文件失败：" + srcFile.getAbsolutePath());
		}
		
		logger.info("源文件:{} -> key:{}", srcFile.getAbsolutePath(), key);
		historyLogger.info("{}, {}", srcFile.getAbsolutePath(), key);
		
		// getStorageDir throws IllegalArgumentException for keys the storage helper rejects.
		File targetPath = getStorageDir(key);
		try {
			FileUtils.forceMkdir(targetPath);
		} catch (IOException e) {

			throw new DocConvertException("创建目录失败", e);
		}
		
		// Compares the lowercased source extension with the target type name; a pdf source
		// requested as pdf is only moved.
		if (outType.toString().equals(extName)) {
			// 如果文件类型与目标类型一样，则无需转换。只需把转换后文件移到storage目录的特定位置
			try {
				// moveFileToDirectory fails when the destination file already exists, so an
				// earlier copy is deleted first.
				FileUtils.deleteQuietly(new File(targetPath, incomingFile.getName()));
				FileUtils.moveFileToDirectory(incomingFile, targetPath, true);
			} catch (IOException e) {
				logger.error("移动文件失败", e);
				throw new DocConvertException("转换失败！试图移动文件到存储区时出现异常：" + e.getMessage());
			}
		} else {
			// 添加转换任务（同步或异步）
			addConvertTask(incomingFile, targetPath, outType, isAsync);
		}
		
		return key;
	}
	
	/**
	 * 将转换任务添加到任务队列等待执行。
	 * @param incomingFile
	 * @param targetDir
	 * @param outType
	 * @param isAsync
	 * @return
	 * @throws DocConvertException
	 */
	public static File addConvertTask(File incomingFile, File targetDir, OutputType outType, boolean isAsync) throws DocConvertException {
		File result = null;
		// The task receives the incoming file, the storage directory and the settings; the names
		// of its output and lock files are decided inside ConvertTask.
		Future<File> future = service.submit(new ConvertTask(incomingFile, targetDir, outType, settings));
		// The async path returns null at once while the conversion continues on the pool; callers
		// see completion through the lock file and the getConvertedFile methods.
		if (isAsync) {
			logger.info("异步调用：转换线程已启动。 srcFile={}", incomingFile.getAbsolutePath());
		} else {
			try {
				// The sync path waits up to CONVERT_TASK_TIMEOUT_MINUTES; on timeout the task is
				// not cancelled here and may still finish later.
				result = future.get(DocConvertSettings.CONVERT_TASK_TIMEOUT_MINUTES, TimeUnit.MINUTES);
				logger.info("同步调用：转换线程执行完毕。srcFile={}, 转换结果：{}", incomingFile.getName(), result);
			} catch (InterruptedException e) {
				logger.error("转换线程被中断", e);
				Thread.currentThread().interrupt();
				throw new DocConvertException("转换中断:" + e.getMessage());
			} catch (ExecutionException e) {
				// The task's own failure is unwrapped from ExecutionException so its message
				// reaches the DocConvertException.
				logger.error("转换异常", e.getCause());
				throw new DocConvertException("转换异常:" + e.getCause().getMessage());
			} catch (TimeoutException e) {
				logger.error("转换超时", e);
				throw new DocConvertException("转换超时:" + e.getMessage());
			}
		}
		
		return result;
	}

	/**
	 * 转换文档为指定类型。
	 * @param inputStream 输入流
	 * @param srcFileName 源文件名称
	 * @param key 文件key
	 * @param outType 目标类型
	 * @param isAsync 是否异步运行
	 * @return key
	 * @throws DocConvertException
	 */
	public static String convert(InputStream inputStream, String srcFileName, String key, OutputType outType, boolean isAsync) throws DocConvertException {
		
		// 先将流保存成源文件
		File file = new File(settings.getIncomingDir(), key + "." + FilenameUtils.getExtension(srcFileName));
		try {
			// The stream is saved directly into the incoming directory as key plus the original
			// extension, so the File overload finds it there. A name without an extension yields
			// k1., which canCanvert then rejects.
			FileUtils.copyInputStreamToFile(inputStream, file);
		} catch (IOException e) {
			logger.error("获取数据流并写入文件时失败。", e);
			throw new DocConvertException("获取数据流并写入文件时失败:" + e.getMessage());
		}
		
		// 再调用文档转换
		return convert(file, key, outType, isAsync);
	}
	
	
	
	/**
	 * 获取经过转换的文件。如果文档已经转换过了，则返回转换后的文档；
	 * 如果正在转换，则等待转换完成后返回转换后的文件；
	 * 如果还未转换，或者遇到文件锁超时，则返回null。
	 * @param key
	 * @param outType
	 * @return
	 */
	public static final File getConvertedFile(String key, OutputType outType){
		// Lookup order: first the single file key.type in the storage directory, then a wait for a
		// running conversion, then a directory of per-page files with a .dir suffix. Returns null
		// when none exists or the wait times out.
		File targetPath = getStorageDir(key);
		File target = new File(targetPath, FileExtensionUtil.addExtension(key, outType.toString()));
		if (target.exists() && target.isFile()) {
			return target;
		}
		
		// 判断是否正在转换
		if (isConverting(key, outType)) {
			// After a successful wait the single file is checked again; if it is still missing,
			// the directory form is tried.
			try {
				waitConvert(key, outType);
				if (target.exists() && target.isFile()) {
					return target;
				}
			} catch (TimeoutException e) {
				return null;
			}
		}
		
		// 检查是否是分片文件形式
		File dir = new File(targetPath, FileExtensionUtil.addExtension(key, outType.toString() + ".dir"));
		if (dir.exists() && dir.isDirectory()) {
			return dir;
		}
		
		// 如果以上都找不到文件，则返回null
		return null;
	}
	
	public static InputStream getConvertedFileAsStream(String key, OutputType outType) {
		File target = getConvertedFile(key, outType);
		if (target == null) {
			logger.error("请求的文件类型尚未进行转换。文件key={}，类型={}", key, outType.toString());
			return null;
		}
		
		// A directory result means per-page output, which needs a page number through
		// getConvertedPageAsStream.
		if (target.isFile()) {
			return getFileAsStream(target);
		} else {
			logger.error("想要获取的{}文件类型是分片保存的，需要指定页码才能返回文件字节流。", outType.toString());
			return null;
		}
	}
	
	
	/**
	 * 获取PNG文件
	 * @param key
	 * @return
	 */
	public static File getConvertedPng(String key, int page) {
		return getConvertedPage(key, OutputType.png, page);
	}
	
	/**
	 * 获取PNG文件的流
	 * @param key
	 * @param page
	 * @return
	 */
	public static InputStream getConvertedPngAsStream(String key, int page) {
		File target = getConvertedPng(key, page);
		return getFileAsStream(target);
	}
	
	/**
	 * 获取经转换的某一页文件。本方法只期望得到某个格式的单个子文件。
	 * @param key 文件key
	 * @param outType 目标文件类型
	 * @param page 目标页码
	 * @return
	 */
	public static File getConvertedPage(String key, OutputType outType, int page) {

		// A blank key or a negative page throws IllegalArgumentException instead of returning
		// null; page 0 is accepted.
		if (StringUtils.isBlank(key)) {
			logger.warn("必须传入有效的key来获取文件");
			throw new IllegalArgumentException("必须传入有效的key来获取文件！当前key为null或空！");
		}
		
		String fileExt = outType.toString();
		if (page < 0) {
			logger.warn("传入参数的页数不合法");
			throw new IllegalArgumentException("页数不能小于0！");
		}
		
		logger.info("开始获取{}的第{}页{}文件", key, page, fileExt);
		
		try {
			waitConvert(key, outType);
		} catch (TimeoutException e) {
			return null;
		}
		
		// Worked example: key k1, type png and page 3 resolve to storage/<relative
		// path>/k1.png.dir/k1.3.png.
		File dir = getStorageDir(key);
		dir = new File(dir, 
				new StringBuilder(key).append(".").append(fileExt).append(".dir").toString());
		File file = new File(dir, 
				new StringBuilder(key).append(".").append(page).append(".").append(fileExt).toString());

		if (file.exists() && file.isFile()) {
			return file;
		} else {
			// 找不到匹配页码的分片文件，尝试寻找无拆分的文件
			logger.error("找不到{}的第{}页{}文件，文件路径：{}", key, page, fileExt, file.getAbsolutePath());
			// Fallback for single-file outputs such as pdf, where any page number returns the
			// whole file.
			file = getConvertedFile(key, outType);
			if ((file != null) && file.exists() && file.isFile()) {
				logger.info("未找到{}格式的分页文件，但找到了单个文件，返回该文件。", outType.toString());
				return file;
			}
		}
		
		return null;
	}
	
	public static InputStream getConvertedPageAsStream(String key, OutputType outType, int page) {
		File target = getConvertedPage(key, outType, page);
		return getFileAsStream(target);
	}

	/**
	 * Returns null for a null or missing file; the returned stream is open and the caller must
	 * close it.
	 */
	private static InputStream getFileAsStream(File target) {
		if ((target != null) && target.exists()) {
			try {
				return new FileInputStream(target);
			} catch (FileNotFoundException e) {
				logger.error("无法打开文件{}", target.getAbsolutePath());
				return null;
			}
		} else if ((target != null) && (!target.exists())){
			logger.warn("找不到文件{}，是否已被手工从磁盘上删除？", target.getAbsolutePath());
			return null;
		} else {
			// (target == null)
			logger.warn("传入的文件对象为null！");
			return null;
		}
	}
	
	/**
	 * 判断文档格式的文件数量。
	 * 对于单页文件(如word转pdf)，只有1个文件；
	 * 对于多页文件(如pdf转png），有多个文件。
	 * @param key
	 * @param outType
	 * @return
	 */
	public static int getConvertedFilesCount(String key, OutputType outType) {
		// Validated first so a malformed key is rejected before any directory lookup.
		storageHelper.validateKey(key);

		File targetFile = getConvertedFile(key, outType);
		if (targetFile == null) {
			return 0;
		}
		
		if (targetFile.isFile()) {
			return 1;
		} else {
			// Page files must be named key.N.type; k1.1.png and k1.2.png count as 2, and other
			// files in the directory are ignored.
			final String matchStr = new StringBuilder("^").append(key).append("\\.\\d+\\.").append(outType.toString()).append("$").toString();
			// The null directory filter keeps the listing to the top level of the .dir directory.
			Collection<File> list = FileUtils.listFiles(
					targetFile,
					new IOFileFilter() {
						@Override
						public boolean accept(File file) {
							String filename = file.getName().toLowerCase(Locale.ENGLISH);
							// 文件格式匹配：key.页码.格式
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
			// An existing but empty page directory counts as 0, the same as a missing result.
			if (list.size() == 0) {
				logger.error("找不到该格式文件！文档Key:{}，格式:{}", key, outType.toString());
				return 0;
			}
			
			return list.size();
		}
	}
	
	/**
	 * 判断文件是否正在转换
	 * @param key
	 * @param outType
	 * @return true-存在正在转换的文件；false-不存在正在转换的文件。
	 */
	public static boolean isConverting(String key, OutputType outType) {
		if (findLockFile(key, outType) != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 查找转换文件的锁文件。
	 * @param key
	 * @param outType
	 * @return
	 */
	public static File findLockFile(final String key, final OutputType outType) {
		// Scans only the top level of the incoming directory and returns the first match, so with
		// several locks for one key and format the choice depends on listing order.
		Iterator<File> iter = FileUtils.iterateFiles(settings.getIncomingDir(), new IOFileFilter() {
			
			@Override
			public boolean accept(File file) {
				// The lowercased name must start with key. and end with .type.lock;
				// k1.docx.png.lock matches key k1 and type png whatever source extension sits
				// between them.
				String filename = file.getName().toLowerCase(Locale.ENGLISH);
				
				// 文件名匹配：key.xxx.目标格式.lock
				if (filename.startsWith(key + ".") && filename.endsWith("." + outType.toString() + ".lock")) {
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
		} else {
			return null;
		}
	}
	
	/**
	 * 等待转换结束。
	 * 如果key文件包含多个子文件（如pdf转png)，则以第一个子文件为准。
	 * @param key
	 * @param outType
	 * @throws TimeoutException 
	 */
	public static void waitConvert(String key, OutputType outType) throws TimeoutException {
		File lockFile = findLockFile(key, outType);
		
		// With no lock there is nothing to wait for, and the method returns at once.
		if (lockFile != null) {
			logger.info("发现文件锁存在。开始等待文件转换结束。文件Key：{}, 目标类型：{}", key, outType.toString());
			long start = System.currentTimeMillis();
			long end = System.currentTimeMillis();
			
			try {
				// 等待直到锁文件消失，或者五分钟超时为止
				while (lockFile.exists() && (end-start)<(5 * 60 * 1000) ) {
					// Elapsed time is counted as 100 ms per sleep rather than read from the clock,
					// so the limit is 3000 polls, which takes at least five minutes.
					Thread.sleep(100);
					end += 100;
				}
			} catch (InterruptedException e) {
				logger.error("等待文件转换结束时出现异常！", e);
				Thread.currentThread().interrupt();
			}
			
			logger.info("文件锁等待结束");
			
			// Reached when the lock vanishes, the limit runs out or the thread is interrupted; a
			// lock still present in any of these cases becomes a TimeoutException.
			if (lockFile.exists()) {
				String errMsg = "等待释放文件锁超时(" + lockFile.getAbsolutePath() + ")。可能有其他的转换任务超时且未完成，请稍后再试，或手工删除文件锁后再试。";
				logger.error(errMsg);
				throw new TimeoutException(errMsg);
			}
			
		}
		
	}
	
	/**
	 * 记录删除日志，并列出存储目录下与key相关的文件（不实际删除文件）。
	 * @param key
	 */
	public static void deleteConvertedFileQuietly(String key) {
		if (key == null) {
			logger.warn("必须指定一个key才能删除！");
			return;
		}
		
		logger.info("删除文件开始：{}", key);
		historyLogger.info("删除 - {}", key);
		// getStorageDir validates the key through the storage helper and may throw
		// IllegalArgumentException.
		File dir = getStorageDir(key);

		// Lists the files in the top level of the storage directory whose names start with the
		// key; the result is not used.
		FileUtils.listFiles(dir, 
				new IOFileFilter() {
					
					@Override
					public boolean accept(File file) {
						if (file.getName().startsWith(key)) {
							return true;
						} else {
							return false;
						}
					}
					
					@Override
					public boolean accept(File dir, String name) {
						return false;
					}
				}, null);
	}
	
	/*
	 * 根据key获取存储目录的路径。
	 * @return Key对应的子目录
	 * @throws IllegalArgumentException 当key不合法时抛出该异常
	 */
	private static File getStorageDir(String key) throws IllegalArgumentException {
		// The relative path depends on the storage scheme chosen in init, so a key finds its files
		// only under the scheme it was stored with.
		String relativePath = storageHelper.getRelativePathByKey(key);
		return new File(settings.getStorageDir(), relativePath);
	}
	
}
