package com.callevex.power.doccenter;

import com.callevex.power.doc.convert.DocConvertException;
import com.callevex.power.doc.convert.DocConvertService;
import com.callevex.power.doc.convert.OutputType;
import com.callevex.power.filestore.FileInfo;
import com.callevex.power.filestore.FileStore;
import com.callevex.power.filestore.FileStoreException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Collection;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 统一文档服务的客户端接口。所有与文档相关的操作都必须由这个类来执行。
 * <p>
 * 对DocCenter的操作分为文件存取和文档格式转换等两类操作。DocCenter中提供了一系列
 * <code>putFile()</code>
 * 及
 * <code>putFileAsStream()</code>
 * 等方法以用来向统一文档服务中存入文档。这些方法都会返回存入后的文档信息，其中包含文档的唯一标识符，它贯穿这个文档的
 * 整个生命周期。客户端可以根据这个文档标识符去取回文档。可以在业务处理系统中将这个文档标识符作为
 * 业务数据表中的外键。
 * <p>
 * 
 * DocCenter提供的另一类方法就是文档格式转换相关的方法。这类方法又分为文档转换方法与文档获取方法两类。文档转换方法与文档获取方法
 * 有着密切的联系。比如：客户端可以使用
 * <code>getFileAsStream()</code>
 * 方法来要求文档服务将文档转换成指定的格式，然后再将转换好的格式返回给客户端。也可以使用
 * <code>getFilePageAsStream()</code>
 * 方法来获取某个格式文档的某一页内容。客户端要做的仅仅是声明需要的文档格式。
 * <p>
 * 有的文档即使存入文档服务了，但并不意味着这个文档就马上可以转换成其它格式了，还需要进一步的转换。如果希望
 * 在文档
 * 存放的同时，自动将这个文档转换成几种可能会访问到的格式，那么就需要用到自动转换功能。 <code>DocCenter</code>提供了
 * <code>setAutoConvert()</code> 和
 * <code>setConvertStrategy()</code>方法来控制此功能。 前者是自动转换功能的总开关；后者是为指定的文档格式
 * 设置自动将这种格式的文档转换成什么格式。如果使用DocCenterBuilder创建DocCenter实例，默认会开启自动转换总开关，
 * 并会设置一个默认的转换策略，默认转换策略请参考AutoConvertStrategy类。如果默认转换策略不适合，可以创建一个自己的
 * 转换策略，然后调用DocCenterBuilder.setConvertStrategy()方法进行设置。
 * <p>
 * 如果一个文档被删除了，与这个文档相关的转换后的文档也会被一并删除。
 * <p>
 * 使用DocCenter的API时，应该使用
 * {@link DocCenterBuilder}
 * 类来创建DocCenter实例，不要直接New一个。更多的信息，请参考
 * {@link DocCenterBuilder}
 * 类的说明。
 */
public class DocCenter {

	private static final Logger logger = LoggerFactory.getLogger(DocCenter.class);

	// 文件存储对象
	private FileStore fileStore;

	// 是否在存入文档后，自动将文档转换成预设的格式
	private boolean autoConvert = true;

	// 自动转换策略
	private AutoConvertStrategy convertStrategy = AutoConvertStrategy.createDefaultStrategy();

	// 这里不欲构造对象，使用DocCenterBuilder来构造DocCenter对象
	DocCenter() {

	}

	// 以下三个setter方法都是包级别的访问特权
	// 必须由DocCenterBuilder管理
	void setFileStore(FileStore store) {
		this.fileStore = store;
	}

	void setAutoConvert(boolean autoConvert) {
		this.autoConvert = autoConvert;
	}

	void setConvertStrategy(AutoConvertStrategy convertStrategy) {
		this.convertStrategy = convertStrategy;
	}

	/**
	 * 将一个本地磁盘文件存入统一文档服务中
	 * 
	 * @param file
	 *            需要存放到文档服务中的磁盘文件
	 * @return 文档的存入后的信息。
	 * @throws FileStoreException
	 *             文档存取错误。比如：没有权限。
	 * @throws DocConvertException
	 *             文档转换错误。当此方法抛出异常时，它不会影响文档的存入，这个异常仅是在文档存入以后自动进行文档转换时
	 *             引发了异常，所以在处理这个异常时还是应该进行相应的日志记录，继而通知管理人员进行手动转换处理。
	 * 
	 */
	public FileInfo putFile(File file) throws FileStoreException, DocConvertException {
		return putFile(file, file.getName());
	}

	/**
	 * 将一个本地磁盘文件存入统一文档服务中
	 * 
	 * @param file
	 *            需要存放到文档服务中的磁盘文件
	 * @param fileName
	 *            要给存入的文档取一个名字
	 * @return 文档的存入后的信息。
	 * @throws FileStoreException
	 *             文档存取错误。比如：没有权限。
	 * @throws DocConvertException
	 *             文档转换错误。当此方法抛出异常时，它不会影响文档的存入，这个异常仅是在文档存入以后自动进行文档转换时
	 *             引发了异常，所以在处理这个异常时还是应该进行相应的日志记录，继而通知管理人员进行手动转换处理。
	 */
	public FileInfo putFile(File file, String fileName) throws FileStoreException, DocConvertException {
		try {
			// Ownership of the opened stream passes to putFileAsStream.
			return this.putFileAsStream(new FileInputStream(file), fileName);
		} catch (FileNotFoundException e) {
			// A missing local file is reported as a storage error, so callers only deal with
			// FileStoreException here.
			throw new FileStoreException(e);
		}
	}

	/**
	 * 将一个输入流存入统一文档服务中
	 * 
	 * @param stream
	 *            文档输入流
	 * @param fileName
	 *            存入的文档的名称。
	 * @return 存入的文档信息。
	 * @throws FileStoreException
	 *             文档存取错误。比如：没有权限。
	 * @throws DocConvertException
	 *             文档转换错误。当此方法抛出异常时，它不会影响文档的存入，这个异常仅是在文档存入以后自动进行文档转换时
	 *             引发了异常，所以在处理这个异常时还是应该进行相应的日志记录，继而通知管理人员进行手动转换处理。
	 */
	public FileInfo putFileAsStream(InputStream stream, String fileName) throws FileStoreException, DocConvertException {
		// The document is stored before any conversion starts, so a DocConvertException thrown
		// below leaves it already stored.
		FileInfo info = fileStore.putFileAsStream(stream, fileName);
		// 是否自动转换文档
		if (autoConvert) {
			// 获取当前这个文档的类型
			String ext = FilenameUtils.getExtension(fileName);
			// 按照类型获得这类文档的自动转换策略定义
			Collection<OutputType> strategy = this.convertStrategy.getConvertStrategy(ext);
			if (strategy != null) {
				// 有类型的文档需要转换
				for (OutputType type : strategy) {
					// A fresh stream is fetched for each target type, so each conversion reads the
					// stored file from the start. It is closed here whether it was converted or not.
					InputStream is = fileStore.getFileAsStream(info.getKey());
					try {
						if (DocConvertService.canCanvert(fileName, type)) {
							DocConvertService.convert(is, fileName, info.getKey(), type, true);
						}
					} finally {
						IOUtils.closeQuietly(is);
					}
				} // End for (OutputType type : strategy)
			} // End if (strategy != null)
		} // End if (autoConvert)
		return info;
	}

	/**
	 * 获得指定的已经存在于统一文档服务中的文档信息
	 * 
	 * @param key
	 *            文档标识
	 * @return 文档的信息
	 * @throws FileStoreException
	 */
	public FileInfo getFile(String key) throws FileStoreException {
		return fileStore.getFile(key);
	}

	/**
	 * 获取一个已经存在于统一文档服务中的文档的文档输入流
	 * 
	 * @param key
	 *            文档标识
	 * @return 文档的输入流
	 * @throws FileStoreException
	 */
	public InputStream getFileAsStream(String key) throws FileStoreException {
		return fileStore.getFileAsStream(key);
	}

	/**
	 * 从统一文档服务中删除指定的文档。此方法会删除存储介质中存放的原始文档，并删除
	 * 经转换后的所有文档
	 * 
	 * @param key
	 *            文档标识
	 * @throws FileStoreException
	 */
	public void deleteFile(String key) throws FileStoreException {
		// The stored original is removed first. If that throws, the converted files are left in
		// place.
		fileStore.deleteFile(key);
		// 删除转换后的文档
		DocConvertService.deleteConvertedFileQuietly(key);
	}

	/**
	 * 将指定的存放于统一文档服务中的文档转换成指定类型的文档。
	 * 
	 * @param key
	 *            文档的key标识
	 * @param outType
	 *            要转换成的目标类型
	 * @param isAsync
	 *            是否异步转换
	 * @throws DocConvertException
	 *             文档转换错误。比如：输入的文档类型不支持
	 * @throws FileStoreException
	 *             文档存储错误。
	 */
	public void convert(String key, OutputType outType, boolean isAsync) throws DocConvertException, FileStoreException {
		// An unknown key is only logged; no exception reaches the caller.
		FileInfo info = fileStore.getFile(key);
		if (info != null)
			// 发起文档转换请求
			DocConvertService.convert(info.getInputStream(), info.getFileName(), outType, isAsync);
		else
			logger.error("不存在的文件Key:{}", key);
	}

	/**
	 * 关闭统一文档服务。
	 */
	public void close() {
		// DocConvertService is used statically, so this shuts down conversion for every DocCenter
		// in the process.
		DocConvertService.finish();
	}

	/**
	 * 获取某个文档指定的格式
	 * 
	 * @param key
	 *            文档key标识
	 * @param wantType
	 *            想要的格式。如果保存原文档的类型，输入原文档类型即可。比如：原文档是一个doc文件，想要获取doc格式的文档，
	 *            那么就是输入doc即可返回原始的doc文档的RequestDocInfo对象。
	 * 
	 * @param autoConvert
	 *            是否自动转换文件
	 * 
	 * @return 文档信息对象；如果文件存储库中找不到文档，返回null。
	 * @throws DocConvertException
	 *             转换过程中发生的异常
	 * @throws FileStoreException
	 */
	public RequestDocInfo getFile(String key, String wantType, boolean autoConvert)
			throws FileStoreException, DocConvertException {
		// 通过文档Key在文件存储库中寻找到对应的文件的信息
		FileInfo originFileInfo = fileStore.getFile(key);
		if (originFileInfo == null) {
			logger.error("在文件存储库中找不到文件。可能是文件存储库被人为删除了文件！Key={}", key);
			return null;
		}
		// The name is lowercased so the extension test below matches regardless of case: "A.DOC"
		// asked as "doc" is treated as the original. originalFileName keeps the stored case.
		String fileName = originFileInfo.getFileName().toLowerCase();
		RequestDocInfo docInfo = new RequestDocInfo();
		docInfo.setKey(originFileInfo.getKey());
		docInfo.setOriginalFileName(originFileInfo.getFileName());
		docInfo.setOriginalFileStream(originFileInfo.getInputStream());
		// wantType must not be null; it is lowercased before any check.
		docInfo.setWantType(wantType.toLowerCase());
		// When the wanted type is the original extension, the original is the answer and no
		// conversion is looked at. The count is 1.
		if (fileName.toLowerCase().endsWith("." + wantType.toLowerCase())) {
			// 输入的文档格式是(想要的)文档格式
			docInfo.setSupportWantType(true);
			docInfo.setWantFilesCount(1);
			return docInfo;
		}
		// 想要的不是原始格式：不返回原始文档流，关闭它；转换时重新获取文档流
		docInfo.setOriginalFileStream(null);
		IOUtils.closeQuietly(originFileInfo.getInputStream());

		OutputType outType = null;
		try {
			// valueOf matches constant names exactly, so only lowercase names such as "pdf"
			// resolve. Any other name, e.g. "txt", gives unsupported with count 0 instead of an
			// exception.
			outType = OutputType.valueOf(wantType.toLowerCase());
		} catch (IllegalArgumentException e) {
			docInfo.setSupportWantType(false);
			docInfo.setWantFilesCount(0);
			return docInfo;
		}
		if (!DocConvertService.canCanvert(fileName, outType)) {
			logger.error("当前系统不支持转换成目标类型。文件Key：{}, 文件名：{}, 目标类型：{} ", key,//
					originFileInfo.getFileName(), outType.toString());
			docInfo.setSupportWantType(false);
			docInfo.setWantFilesCount(0);
			return docInfo;
		}
		docInfo.setSupportWantType(true);

		// 能够转换成这种格式，尝试是否已经转换过
		int count = DocConvertService.getConvertedFilesCount(key, outType);

		// Conversion is started only when no output exists yet. The count is read again
		// afterwards, and it can still be 0 if no output has appeared by then.
		if (count == 0) {
			if (autoConvert) {
				// 发起转换文档请求
				DocConvertService.convert(fileStore.getFileAsStream(key), fileName, key, outType);
				// 再次确认转换是否成功
				count = DocConvertService.getConvertedFilesCount(key, outType);
			} else {
				logger.info("{}文件尚未被转换成{}格式", key, outType.toString());
			}
		}

		docInfo.setWantFilesCount(count);

		return docInfo;
	}

	/**
	 * 获取指定的已经存在于统一文档服务中的文档的输入流。
	 * 
	 * @param key
	 *            文档的key标识
	 * @param wantType
	 *            想要获取的文档格式。如果保存原文档的类型，输入原文档类型即可。比如：原文档是一个doc文件，想要获取doc格式的文档，
	 *            那么就是输入doc即可返回原始的doc文档的输入流。
	 * @param autoConvert
	 *            是否自动转换文件
	 * @return 文档的输入流。如果这个文档没有指定的输出类型，则返回null。
	 *         <p>
	 * @throws DocConvertException
	 *             转换过程中发生的异常
	 * @throws FileStoreException
	 *             文档存储错误
	 */
	public InputStream getFileAsStream(String key, String wantType, boolean autoConvert)//
			throws FileStoreException, DocConvertException {
		// A missing key, an unsupported type and a zero count all end in null, so callers cannot
		// tell them apart from the return value.
		RequestDocInfo info = this.getFile(key, wantType, autoConvert);
		if (info != null) {
			// 是否指定了想要的格式
			if (!info.isSupportWantType() || info.getWantFilesCount() == 0)
				return null;
			String fileName = info.getOriginalFileName().toLowerCase();
			// This repeats the original-format test from getFile, so the original stream is
			// returned without going through the converter.
			if (fileName.endsWith("." + wantType.toLowerCase())) {
				// 想要的文档格式就是原始文档
				return info.getOriginalFileStream();
			}

			try {
				// 输入的是一个想要获取的文件格式
				OutputType outType = OutputType.valueOf(wantType.toLowerCase());
				return DocConvertService//
						.getConvertedFileAsStream(key, outType);
			} catch (IllegalArgumentException e) {
				logger.error("不支持的目标转换格式：{}", wantType);
			}
		}
		return null;
	}

	/**
	 * 获取指定的已经存在于统一文档服务中的文档指定页的输入流。
	 * 
	 * @param key
	 *            文档的key标识
	 * @param wantType
	 *            想要的文件格式。请注意，它的格式不能是原始的格式，因为这个要求仅针对转换过的文档，比如PDF。
	 * @param page
	 *            第几页
	 * @param autoConvert
	 *            是否自动转换文件
	 * @return 这个文档指定页的输入流
	 * @throws DocConvertException
	 *             转换过程中发生的异常
	 * @throws FileStoreException
	 */
	public InputStream getFilePageAsStream(String key, String wantType, int page, boolean autoConvert)
			throws FileStoreException, DocConvertException {
		// There is no shortcut for the original format here. For a .doc file asked as "doc",
		// getFile reports supported, valueOf then fails, and null is returned after logging.
		RequestDocInfo info = this.getFile(key, wantType, autoConvert);
		if (info != null) {
			if (!info.isSupportWantType() || info.getWantFilesCount() == 0)
				return null;

			try {
				// 输入的是一个想要获取的文件格式
				OutputType outType = OutputType.valueOf(wantType.toLowerCase());
				return DocConvertService//
						.getConvertedPageAsStream(key, outType, page);
			} catch (IllegalArgumentException e) {
				logger.error("不支持的目标转换格式：{}", wantType);
			}
		}
		return null;
	}
}
