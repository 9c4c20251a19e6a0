/*
 * Runs one conversion of an incoming file into one output type as a Callable that returns the
 * result file or folder. call() creates a task marker in the incoming folder and then runs
 * doConvert(). The marker is deleted only after doConvert() returns. doConvert() takes a file lock
 * through tryLock(), converts into a $temp$-prefixed path, and strips the prefix with
 * renameTempFileOrDir(). It then keeps or deletes the source and releases the lock. Concurrent
 * tasks for the same source and type coordinate only through the lock file in the incoming folder.
 */
package com.callevex.power.doc.convert;

import com.callevex.power.doc.convert.util.FileExtensionUtil;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件转换任务。
 * 转换文件并且创建锁文件，管理目标文件、临时文件和锁文件。
 * 
 *
 */
class ConvertTask implements Callable<File>{
	/**
	 * Marks output that is still being written; renameTempFileOrDir strips it so the final name
	 * appears only after conversion has finished.
	 */
	private static final String TEMP_FILE_PREFIX = "$temp$"; //中间文件前缀
	
	private static final Logger logger = LoggerFactory.getLogger(ConvertTask.class);
	private File incomingFile;
	private File targetDir; //其中targetDir是存在的
	private OutputType outType;
	/**
	 * Supplies the incoming folder for the marker and lock files, and the keep-original option.
	 */
	private DocConvertSettings settings;
	
	/**
	 * 
	 * @param srcFile 源文件对象，文件必须存在
	 * @param targetDir 转换后的文件存放目录。改目录必须存在！
	 * @param outType 要转换的输出文件格式类型
	 * @param settings 
	 */
	public ConvertTask(File srcFile, File targetDir, OutputType outType, DocConvertSettings settings) {
		this.incomingFile = srcFile;
		this.targetDir = targetDir;
		this.outType = outType;
		this.settings = settings;
	}
	
	@Override
	public File call() throws Exception {
		//在incoming目录创建任务文件，任务开始转换时创建，任务完成后自动删除。此文件用于在转换失败时恢复转换任务
		File infoFile = new File(settings.getIncomingDir(), FileExtensionUtil.addExtension(incomingFile.getName(), outType.toString() + "." + DocConvertSettings.TASK_FILE_EXT));
		// A failed touch is only logged; the conversion still runs, but no marker is left for
		// recovery.
		try {
			FileUtils.touch(infoFile);
		} catch (IOException e) {
			logger.warn("创建任务定义文件异常，在转换失败时将无法恢复转换任务");
		}
		
		
        logger.info("开始转换文件：{}，目标格式：{}", incomingFile.getAbsolutePath(), outType.toString());
        long start = System.currentTimeMillis();
        // If doConvert throws, the delete below is skipped, so the marker stays in the incoming
        // folder.
        File result = doConvert();
		long end = System.currentTimeMillis();
		// Integer division gives whole seconds, e.g. 2999 ms is logged as 2.
		logger.info("转换{}为{}格式完毕！转换结果：{}，耗时：{}秒", incomingFile.getName(), outType.toString(), result, (end-start)/1000);  
		
		FileUtils.deleteQuietly(infoFile);//删除任务定义文件
		return result;
	}
	
	/**
	 * 进行实际的文件格式转换
	 * @return
	 * @throws Exception 
	 * @throws InterruptedException 
	 */
	private File doConvert() throws Exception{
		IDocConverter converter = ConverterFactory.createConverter(incomingFile.getName(), outType, settings);
		String format = outType.toString();
		File destFile = new File(targetDir, FileExtensionUtil.replaceExtension(incomingFile.getName(), format));
		
		//试图加锁
		File lockFile = tryLock(incomingFile, destFile, outType);
		// Null means another task produced destFile while this one waited; nothing is converted
		// and the source file is left where it is.
		if (lockFile == null){
			return destFile; //如果不需要加锁，直接返回
		}
		
		//执行转换
		File finalResult = null; //最终结果文件或文件夹
		try{
			// The temp file sits next to destFile, e.g. $temp$report.pdf in targetDir.
			File tempFile = new File(destFile.getParent(), TEMP_FILE_PREFIX + destFile.getName());//生成临时文件，转换后对该文件重命名
			// Paged converters may return a folder rather than a file; either goes through the
			// rename.
			File tempConvertedFile = converter.convert(incomingFile, tempFile, settings); //文件或文件夹
			finalResult = renameTempFileOrDir(tempConvertedFile); //重命名文件或目录，返回最终结果
		}catch(Exception e){
			logger.error("转换异常", e);
			// Removes the lock and any partial destFile so a later task can retry; the source
			// stays in incoming and the exception is rethrown.
			FileUtils.deleteQuietly(lockFile);
			FileUtils.deleteQuietly(destFile);
			throw e;
		}
		
		//将源文件移动到目标目录或删除。都不是异常情况
		try {
			// The source is kept only when the setting is on and the file still exists; otherwise
			// it is deleted.
			if (settings.isAlsoStorageOriginalFile() && incomingFile.exists()){
				File srcFileBackup = new File(targetDir, incomingFile.getName());
				if (srcFileBackup.exists()){ //源文件在目标目录已经存在
					// Copies are compared by size only; equal sizes count as the same file.
					if (FileUtils.sizeOf(srcFileBackup) != FileUtils.sizeOf(incomingFile)){ //存在源文件，但大小不一样，理论上不可能，因此使用新的源文件覆盖
						logger.warn("文件存储区已经存在源文件，但大小不一样！将使用新的源文件覆盖");
						FileUtils.deleteQuietly(new File(targetDir, incomingFile.getName())); //仅仅在目标文件存在的时候才删除
						FileUtils.moveFileToDirectory(incomingFile, targetDir, true); //直接覆盖可能会由于windows的文件独占而出现异常
					}else{
						// When the source already is the stored copy, it is not deleted.
						if (!srcFileBackup.getAbsolutePath().equals(incomingFile.getAbsolutePath())) //源文件与备份不是同一个文件时才删除
							FileUtils.deleteQuietly(incomingFile); //源文件已经存在，删除源文件
					}
				}else{ //源文件在目标目录不存在
					FileUtils.moveFileToDirectory(incomingFile, targetDir, true);
				}
			}else{
				FileUtils.deleteQuietly(incomingFile);
			}
		} catch (IOException e) {
			logger.error("移动源文件到目标文件夹失败", e);
		}finally{
			// The finally block means the lock is released whether or not the move succeeded.
			FileUtils.deleteQuietly(lockFile); //无论失败成功，删除文件锁
		}
		
		return finalResult;
	}
	

	/**
	 * 重命名临时文件或目录。
	 * 这些文件和目录临时加了{@value #TEMP_FILE_PREFIX}的前缀，因此重命名的原理是去掉前缀。
	 * 
	 * @param tempConvertedFile 需要被重新命名的文件或目录
	 * @return 重命名后的文件或目录对象。
	 * @throws IOException 
	 */
	private File renameTempFileOrDir(File tempConvertedFile) throws IOException {
		File finalResult = null; //最终结果文件或文件夹
		//如果是文件，直接重命名
		if (tempConvertedFile.isFile()){
			logger.info("转换后临时文件：{}", tempConvertedFile.getAbsolutePath());
			// replace removes every occurrence of the prefix, e.g. $temp$a.pdf becomes a.pdf; an
			// unprefixed result is returned as is.
			if(tempConvertedFile.getName().startsWith(TEMP_FILE_PREFIX)){
				finalResult = new File(tempConvertedFile.getParentFile(), tempConvertedFile.getName().replace(TEMP_FILE_PREFIX, ""));
				// FileUtils.moveFile fails if the destination exists, so an older result is
				// removed first.
				FileUtils.deleteQuietly(finalResult);
				FileUtils.moveFile(tempConvertedFile, finalResult);
				logger.info("转换后文件：{}", finalResult.getAbsolutePath());
			}else{
				finalResult = tempConvertedFile;
			}
			return finalResult;
		}
		
		
		//如果是文件夹，先去掉文件夹名称的前缀，再将文件夹中带前缀的文件重命名
		logger.info("转换后文件夹：{}", tempConvertedFile.getAbsolutePath());
		if(tempConvertedFile.getName().startsWith(TEMP_FILE_PREFIX)){
			finalResult = new File(tempConvertedFile.getParentFile(), tempConvertedFile.getName().replace(TEMP_FILE_PREFIX, ""));
			// An existing target of either kind is deleted so that moveDirectory can create the
			// name.
			if (finalResult.exists()){ //目标已经存在，则删除
				if (finalResult.isDirectory()){
					FileUtils.deleteDirectory(finalResult); //删除文件夹
				} else {
					FileUtils.deleteQuietly(finalResult); //删除普通文件
				}
			}
			FileUtils.moveDirectory(tempConvertedFile, finalResult);
		}else{
			finalResult = tempConvertedFile;
		}
		
		//循环重命名文件夹中的临时文件（不进入子文件夹）
		for (Iterator<File> iter = FileUtils.iterateFiles(finalResult, new IOFileFilter(){
			@Override
			public boolean accept(File file) {
				if(file.getName().startsWith(TEMP_FILE_PREFIX)) // 过滤出临时文件
					return true;
				return false;
			}
			
			@Override
			public boolean accept(File dir, String name) {
				return false;
			}
			
		}, null); iter.hasNext();){
			File temp = iter.next();
			FileUtils.moveFile(temp, new File(temp.getParentFile(), temp.getName().replace(TEMP_FILE_PREFIX, "")));
		}
		
		return finalResult;
	}

	/**
	 * 尝试锁定转换目标文件。如果成功锁定，则返回文件锁；如果等待期间目标文件已被其他线程转换完成，则返回null。
	 * <br/>在incoming目录下创建源文件名称加转换类型和.lock后缀的文件，作为文件锁
	 * @param srcFile
	 * @return 文件锁；如果不需要加锁，则返回null
	 * @throws InterruptedException 
	 * @throws DocConvertException 
	 * @throws IOException 
	 */
	private File tryLock(File srcFile, File destFile, OutputType outType) throws InterruptedException, DocConvertException, IOException {
		// 5 * 60 = 300 seconds of waiting at most.
		final int LOCK_WAIT_SECONDS = 5 *60 ; //当发现文件锁存在时，此线程的等待最大秒数		

		File lockFile = new File(settings.getIncomingDir(), FileExtensionUtil.addExtension(srcFile.getName(), outType.toString() + DocConvertSettings.SUFFIX_LOCK));
		if (lockFile.exists() && lockFile.isFile()){
			long start = System.currentTimeMillis();
			long end = System.currentTimeMillis();
			logger.warn("文件锁已经存在，可能有转换任务正在进行。开始等待... 文件锁：{}", lockFile.getAbsolutePath());
			// Elapsed time is counted as 1000 ms per sleep, so the loop runs at most 300 sleeps;
			// e.g. a lock removed after 12 s ends the wait after about 12 iterations.
			while(lockFile.exists() && (end - start) < LOCK_WAIT_SECONDS*1000){
				Thread.sleep(1000);
				end += 1000;
			}
			logger.info("文件锁等待结束");
			// If the lock still exists after the wait, the task gives up with DocConvertException.
			if (lockFile.exists()){
				String errMsg = "等待释放文件锁超时("+ lockFile.getAbsolutePath() +")。可能有其他的转换任务超时且未完成，请稍后再试，或手工删除文件锁后再试。当前转换任务退出。";
				logger.error(errMsg);
				throw new DocConvertException(errMsg);
			}
			
			//检查经过上述等待，目标文件是否已经存在
			if (destFile.exists() && destFile.isFile()){
				logger.info("转换目标文件刚刚被另一个线程转换成功，本次转换中止并视为成功。{}", destFile.getAbsolutePath());
				return null;
			}
			
		}
		
		try {
			// createNewFile is atomic: of two tasks that both found no lock, only one creates it,
			// and the other waits for it again.
			if (!lockFile.createNewFile()) {
				return tryLock(srcFile, destFile, outType);
			}
			logger.debug("创建文件锁成功：{}", lockFile.getAbsolutePath());
			return lockFile;
		} catch (IOException e) {
			logger.error("创建文件锁失败："+lockFile.getAbsolutePath(), e);
			throw e;
		}
		
	}
	
}
