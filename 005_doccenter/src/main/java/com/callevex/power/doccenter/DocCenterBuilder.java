/*
 * Collects storage and conversion options through chained setters, then builds a configured
 * DocCenter in create(). create picks the file store from the Jackrabbit flag, the URL prefix and
 * the ID type. It points the conversion work directory at convert_storage under the base directory
 * and makes the conversion storage type follow the ID type. It then initialises the static
 * DocConvertService before handing the store, the auto-convert flag and any strategy to the new
 * instance. Each setter only records a value, so call order matters only between
 * setConvertSettings and the individual conversion setters.
 */
package com.callevex.power.doccenter;

import com.callevex.power.doc.convert.ConvertEngineType;
import com.callevex.power.doc.convert.DocConvertService;
import com.callevex.power.doc.convert.DocConvertSettings;
import com.callevex.power.doc.convert.StorageType;
import com.callevex.power.filestore.FileStore;
import com.callevex.power.filestore.FileStoreException;
import com.callevex.power.filestore.LocalJackRabbitFileStore;
import com.callevex.power.filestore.RemoteJackRabbitFileStore;
import com.callevex.power.filestore.TimeStampSimpleFileStore;
import com.callevex.power.filestore.UUIDSimpleFileStore;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocCenterBuilder {
	/**
	 * 生成的文档标识的类型
	 */
	public enum IDType {
		/**
		 * 使用UUID作为生成的文档标识。
		 */
		uuid,
		/**
		 * 使用时间戳作为生成的文档标识。
		 */
		timestamp
	}

	private static final Logger logger = LoggerFactory
			.getLogger(DocCenterBuilder.class);

	// 工作目录，文件存储目录和转换输出目录都位于此目录下
	private String baseDir;

	// 生成的文档唯一标识的类型，默认为基于时间戳的文档标识
	// 此属性只在文件存储器为非Jackrabbit的类型下才起作用
	private IDType idType = IDType.timestamp;

	// 是否使用JackRabbit内容库作为文件存储库
	private boolean useJackrabbit = false;
	// 如果使用Jackrabbit:
	// 以"http"开头时访问远程Jackrabbit，否则访问本地Jackrabbit。
	private String jackrabbitURL = ""; // Jackrabbit的工作目录或URL
	private String jackrabbitUser = "admin";
	private String jackrabbitPassword = "admin";

	// 是否自动转换文档
	private boolean autoConvert = true;

	// 自动转换策略
	private AutoConvertStrategy convertStrategy = null;

	// 文档转换的全部设置信息
	private DocConvertSettings convertSettings = new DocConvertSettings();

	/**
	 * 创建一个DocCenterBuilder对象
	 */
	public static DocCenterBuilder newInstance() {
		return new DocCenterBuilder();
	}

	private DocCenterBuilder() {

	}

	/**
	 * 设置工作目录。
	 * <p>
	 * 在没有使用Jackrabbit的情况下，源文件保存在相对于工作目录的一个名为file_storage的文件夹下；
	 * 转换文件保存在相对于工作目录的一个名为convert_storage的文件夹下。
	 * <p>
	 * 在使用Jackrabbit进行文档存储的情况下，这个目录只用来保存转换文件，即convert_storage文件夹。
	 * 
	 * @param baseDir
	 *            工作目录
	 */
	public DocCenterBuilder setBaseDir(String baseDir) {
		this.baseDir = baseDir;
		return this;
	}

	/**
	 * 设置生成的文档唯一标识符类型。
	 * <p>
	 * 如果在使用Jackrabbit作为存储库时设置此标识，将会被无视。
	 * 
	 * @param idType
	 */
	public DocCenterBuilder setIdType(IDType idType) {
		this.idType = idType;
		return this;
	}

	/**
	 * 使用JackRabbit Content Repository(JCR)作为文件的存储库，而不必使用本地文件系统存储。
	 * <p>
	 * <code>urlOrDir</code>参数在不同的情况下意义是不同的，如果
	 * 这里是访问位于其它服务器上的JCR，这个参数则需要写成以"http"开头的URL：<blockquote>
	 * <i>http://remoteServerIP:port/contentRepository</i></blockquote>
	 * 否则被当作本地JCR仓库的位置，比如：<blockquote><i>/home/user/myrepository/repository.xml</i></blockquote>
	 * 
	 * @param urlOrDir
	 *            JCR仓库位置。
	 * @param user
	 *            连接JackRabbit的用户名称
	 * @param password
	 *            连接JackRabbit的密码
	 */
	public DocCenterBuilder setUseJackrabbit(String urlOrDir,
			String user, String password) {
		// useJackrabbit can only become true through this method, and the user and password are
		// always replaced together with it.
		this.useJackrabbit = true;
		this.jackrabbitURL = urlOrDir;

		this.jackrabbitUser = user;
		this.jackrabbitPassword = password;
		return this;
	}

	/**
	 * 是否自动转换文档。
	 * <p>
	 * 此属性配合"setConvertStrategy"方法的含义是指：当向统一文档服务中存放文档
	 * 时，如果自动转换功能为<code>true</code>，那么，此系统将会根据当前设置的转换策略
	 * 来自动将当前的文档转换成其它预定义的格式。
	 * 
	 * @param autoConvert
	 * @return
	 */
	public DocCenterBuilder setAutoConvert(boolean autoConvert) {
		this.autoConvert = autoConvert;
		return this;
	}

	/**
	 * 设置转换策略。如果不设置转换策略，将使用系统默认转换策略。
	 */
	public DocCenterBuilder setConvertStrategy(
			AutoConvertStrategy convertStrategy) {
		this.convertStrategy = convertStrategy;
		return this;
	}

	/**
	 * 是否设置为测试模式
	 */
	public DocCenterBuilder setConvertTestMode(boolean isTestMode) {
		// The conversion setters write into whichever settings object is current; a later
		// setConvertSettings call swaps that object and drops the values stored here.
		this.convertSettings.setTestMode(isTestMode);
		return this;
	}

	/**
	 * 设置文档转换引擎
	 */
	public DocCenterBuilder setConvertEngine(ConvertEngineType engine) {
		this.convertSettings.setConvertEngine(engine);
		return this;
	}

	/**
	 * 设置允许转换的最大线程数
	 */
	public DocCenterBuilder setMaxConvertThread(int maxConvertThread) {
		this.convertSettings.setMaxConvertThread(maxConvertThread);
		return this;
	}

	/**
	 * 设置pdf2htmlEX的执行程序路径。
	 */
	public DocCenterBuilder setPdf2HtmlExePath(String exePath) {
		this.convertSettings.setPdf2HtmlExePath(exePath);
		return this;
	}

	/**
	 * OpenOffice的安装目录。
	 */
	public DocCenterBuilder setOpenOfficeDirectory(String openOfficeDir) {
		this.convertSettings.setOpenOfficePath(openOfficeDir);
		return this;
	}

	/**
	 * 设置OpenOffice的进程启动端口号。如果要设置两个或两个以上OpenOffice
	 * 同时提供服务，请使用此方法配置OpenOffice端口号。
	 */
	public DocCenterBuilder setOpenOfficePorts(int[] ports) {
		this.convertSettings.setOpenOfficePorts(ports);
		return this;
	}

	/**
	 * 目标为HTML文档时，Excel转换的HTML文档中是否要显示Excel中的列头。
	 */
	public DocCenterBuilder setExcel2HtmlShowHeaders(
			boolean excel2html_showHeaders) {
		this.convertSettings.setExcel2HtmlShowHeaders(excel2html_showHeaders);
		return this;
	}

	/**
	 * 目标为HTML文档时，Excel转换的HTML文档中是否显示Excel中的隐藏内容。
	 */
	public DocCenterBuilder setExcel2HtmlShowHiddenContent(
			boolean excel2html_showHiddenContent) {
		this.convertSettings
				.setExcel2HtmlShowHiddenContent(excel2html_showHiddenContent);
		return this;
	}

	/**
	 * 目标为HTML文档时，Excel转换的HTML文档中，如果只有一个Sheet页，是否隐藏Tab页签。
	 */
	public DocCenterBuilder setExcel2HtmlHideTabIfOnlyOne(
			boolean excel2html_hideTabIfOnlyOne) {
		this.convertSettings
				.setExcel2HtmlHideTabIfOnlyOne(excel2html_hideTabIfOnlyOne);
		return this;
	}

	/**
	 * 目标为HTML文档时，Excel转换的HTML文档中，使用什么样的字符串作为HTML模板来生成。
	 */
	public DocCenterBuilder setExcel2HtmlTemplateStr(
			String excel2html_htmlTemplate) {
		this.convertSettings
				.setExcel2HtmlTemplateStr(excel2html_htmlTemplate);
		return this;
	}

	/**
	 * 同时设置全部的与文档转换相关的设置信息。
	 * <p>
	 * 此方法会替换之前由其它set方法设置的转换参数。
	 * <p>
	 * 此参数内包含的信息在创建DocCenter服务时，会默认使用以上IDType参数所设定的存储类型，而忽略其中
	 * "DocConvertSettings.storageType"参数的数值。
	 * 
	 * @param settings
	 *            系统设置信息。此参数不能为null，否则，它将不会产生任何效果，只会记录一条警告信息。
	 */
	public DocCenterBuilder setConvertSettings(DocConvertSettings settings) {
		// On null, the previous object stays in use together with whatever earlier setters stored
		// in it. A non-null object is kept by reference, so later conversion setters and create()
		// change the caller's own instance.
		if (settings != null)
			this.convertSettings = settings;
		else
			logger.warn("setConvertSettings参数为null。将使用默认转换设置。");

		return this;
	}

	/**
	 * 依据设置的参数构造一个统一文档服务
	 */
	public DocCenter create() throws IOException, FileStoreException {
		// 创建本对象
		DocCenter docCenter = new DocCenter();

		// 创建并初始化文件存储库
		File baseDir = new File(this.baseDir);
		// baseDir must have been set first, because new File(null) throws NullPointerException;
		// the absolute form is the parent for both file_storage and convert_storage.
		baseDir = new File(baseDir.getAbsolutePath());
		FileStore fs;
		if (this.useJackrabbit) {
			// Only a URL starting with "http" selects the remote store; anything else, including
			// the empty default, is treated as a local repository location.
			if (jackrabbitURL.startsWith("http"))
				fs = new RemoteJackRabbitFileStore(jackrabbitURL, jackrabbitUser, jackrabbitPassword);
			else
				fs = new LocalJackRabbitFileStore(jackrabbitURL, jackrabbitUser, jackrabbitPassword);
			// Forcing uuid here makes the conversion storage type below UUID for Jackrabbit,
			// whatever setIdType recorded.
			this.idType = IDType.uuid;
		} else {
			// Without Jackrabbit, originals go under baseDir/file_storage; for example, a baseDir
			// of "data" resolves to the absolute path of data/file_storage.
			String fileStoreBaseDir = new File(baseDir, "file_storage")//
					.getAbsolutePath();
			// 创建文档目录
			if (IDType.timestamp.equals(this.idType)) {
				// This is the path taken unless setIdType chose uuid, since idType starts as
				// timestamp.
				fs = new TimeStampSimpleFileStore(fileStoreBaseDir);
			} else {
				fs = new UUIDSimpleFileStore(fileStoreBaseDir);
			}
		}
		docCenter.setFileStore(fs);

		// 创建并初始化文档转换工具
		String convertBaseDir = new File(baseDir, "convert_storage")//
				.getAbsolutePath();
		// Converted files always go under baseDir/convert_storage, whether or not Jackrabbit holds
		// the originals. This overwrites any work directory in the supplied settings, and the
		// storage type set next likewise overrides the one in the settings.
		convertSettings.setWorkdir(new File(convertBaseDir));

		// 覆盖与文件存储库相同的存储方式
		if (IDType.timestamp.equals(this.idType))
			convertSettings.setStorageType(StorageType.TimeStamp);
		else
			convertSettings.setStorageType(StorageType.UUID);

		// 初始化文档转换服务
		DocConvertService.init(convertSettings);

		// 设置自动转换功能
		docCenter.setAutoConvert(autoConvert);

		// With no strategy set, the DocCenter keeps the default strategy created by its own field
		// initialiser.
		if (convertStrategy != null)
			// 设置自动转换策略
			docCenter.setConvertStrategy(convertStrategy);

		return docCenter;
	}
}
