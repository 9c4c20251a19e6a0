/*
 * Builds FileManager configuration from a properties source or from chained setters, then applies
 * it to create the file store and start the converter service. The three stream and file factories
 * all end in createByProperties. There, each recognized key that is present and non-blank
 * overrides a field default, and bad values are logged and skipped. Most converter options are
 * written straight into one held FileConverterSettings object. apply runs last: it picks a store
 * from the Jackrabbit flag and ID type, then derives the converter's working directory and storage
 * type from the same state before initializing the service.
 */
package com.callevex.power.filemanager;

import com.callevex.power.fileconverter.FileConverterService;
import com.callevex.power.fileconverter.FileConverterSettings;
import com.callevex.power.fileconverter.Office2PdfEngineType;
import com.callevex.power.fileconverter.StorageType;
import com.callevex.power.filestore.FileStore;
import com.callevex.power.filestore.FileStoreException;
import com.callevex.power.filestore.TimeStampSimpleFileStore;
import com.callevex.power.filestore.UUIDSimpleFileStore;
import com.callevex.power.filestore.jackrabbit.LocalJackRabbitFileStore;
import com.callevex.power.filestore.jackrabbit.RemoteJackRabbitFileStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件管理器配置
 * 
*/

public class FileManagerSettings {
	/**
	 * Chooses between timestamp-based and UUID-based plain stores and converter storage;
	 * dc.id-type is matched after trimming and upper-casing, so "uuid" selects UUID.
	 */
	public static enum IDType {
		UUID, TIMESTAMP
	};

	private static final Logger logger = LoggerFactory.getLogger(FileManagerSettings.class);
	
	/**
	 * Resolved once at class load from the JVM working directory, so the default root is a
	 * FileManager folder beneath wherever the process was started.
	 */
	private static final String DEFAULT_DIR = System.getProperty("user.dir") + "/FileManager";
	
	private String baseDir = DEFAULT_DIR;
	
	private IDType idType = IDType.TIMESTAMP;
	
	private boolean useJackrabbit = false;
	
	/**
	 * In apply, a value starting with "http" (https included) selects the remote store; any other
	 * value is handed to the local store as a location.
	 */
	private String jackrabbitURL = "";
	
	private String jackrabbitUser = "admin";
	
	private String jackrabbitPassword = "admin";
	
	private boolean autoConvert = true;
	
	/**
	 * Null means apply leaves the FileManager's own strategy untouched.
	 */
	private AutoConvertStrategy convertStrategy = null;
	
	/**
	 * The convert setters write into this object; apply then adds the workdir and storage type
	 * before passing it to FileConverterService.init.
	 */
	private FileConverterSettings convertSettings = new FileConverterSettings();
	
	
	/**
	 * Private, so instances come only from the static factories; a new instance carries just the
	 * field defaults.
	 */
	private FileManagerSettings() {
	}
	
	/**
	 * A missing resource gives a null stream, which the reader constructor rejects;
	 * createByPropertiesSteam catches that and returns bare field defaults. closeQuietly ignores
	 * the null.
	 */
	public static FileManagerSettings createDefault() {
		InputStream is = FileManagerSettings.class.getClassLoader().getResourceAsStream("default.properties");
		try {
			return createByPropertiesSteam(is);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}
	
	/**
	 * Only a missing or unopenable file falls back to createDefault; read and parse failures are
	 * handled inside createByPropertiesSteam. The stream is closed here because the loader leaves
	 * it open.
	 */
	public static FileManagerSettings createByPropertiesFile(File propFile) {
		InputStream is = null;
		try {
			is = new FileInputStream(propFile);
			return createByPropertiesSteam(is);
		} catch (FileNotFoundException e) {
			logger.error("读取配置文件失败{}！将使用默认配置。", propFile.getAbsolutePath(), e);
			return createDefault();
		} finally {
			IOUtils.closeQuietly(is);
		}
	}
	
	/**
	 * Decodes as UTF-8 so non-ASCII values load intact. Any exception, including one thrown while
	 * applying keys, discards partial results and returns bare field defaults, not the contents of
	 * default.properties.
	 */
	public static FileManagerSettings createByPropertiesSteam(InputStream is) {
		Properties prop = new Properties();
		try {
			prop.load(new InputStreamReader(is, "utf-8"));
			return createByProperties(prop);
		} catch (Exception e) {
			logger.error("加载配置文件失败{}！", e);
			return new FileManagerSettings();// return empty settings
		}
	}
	
	/**
	 * Every key is optional. Unlike the other keys, dc.id-type is checked only for null, so a
	 * blank value reaches valueOf and is logged as unrecognized.
	 */
	public static FileManagerSettings createByProperties(Properties prop) {
		FileManagerSettings settings = new FileManagerSettings();
		String baseDir = prop.getProperty("dc.dir");
        if (!isBlank(baseDir)) {
        	settings.setBaseDir(baseDir.trim());
        }
        
        String idType = prop.getProperty("dc.id-type");
        if (idType != null) {
            try {
            	IDType type = IDType.valueOf(idType.trim().toUpperCase());
            	settings.setIdType(type);
            } catch (Exception e) {
            	logger.warn("无法识别的id-type：{}", idType);
            }
        }
        
        // An absent key parses as false. When it is enabled, a missing url key keeps the empty
        // default; a missing user or password key sets that field to null, and the store then
        // keeps its admin defaults.
        boolean useJackRabbit = Boolean.parseBoolean(prop.getProperty("dc.filestore.jackrabbit.enabled"));
        if (useJackRabbit) {
        	settings.setUseJackrabbit(prop.getProperty("dc.filestore.jackrabbit.url", ""), prop.getProperty("dc.filestore.jackrabbit.user"), prop.getProperty("dc.filestore.jackrabbit.password"));
        }
        
        String autoConvert = prop.getProperty("dc.convert.auto-convert.enabled");
        if (!isBlank(autoConvert)) {
        	// Boolean.valueOf does not trim, so a value with a trailing space such as "true "
        	// gives false; the same holds for every boolean key below.
        	settings.setAutoConvert(Boolean.valueOf(autoConvert));
        }
        
        String strategyStr = prop.getProperty("dc.convert.auto-convert.strategy");
        if (!isBlank(strategyStr)) {
        	settings.setConvertStrategy(AutoConvertStrategy.parse(strategyStr.trim()));
        }
        
        String testMode = prop.getProperty("dc.convert.test-mode");
        if (!isBlank(testMode)) {
        	settings.setConvertTestMode(Boolean.valueOf(testMode));
        }
        
        String isOffice2PdfFirst = prop.getProperty("dc.convert.isOffice2PdfFirst");
        if (!isBlank(isOffice2PdfFirst)) {
        	settings.setOffice2PdfFirst(Boolean.valueOf(isOffice2PdfFirst));
        }
        
        String engine = prop.getProperty("dc.convert.office2pdfEngine");
        if (!isBlank(engine)) {
            try {
            	Office2PdfEngineType type = Office2PdfEngineType.valueOf(engine.trim().toUpperCase());
            	settings.setOffice2PdfEngine(type);
            } catch (Exception e) {
            	logger.error("无法识别的转换引擎：{}", engine);
            }
        }
        
        String threadStr = prop.getProperty("dc.convert.max-thread");
        if (!isBlank(threadStr)) {
            try {
            	// Parsing accepts zero and negatives, but setMaxConvertThread drops them, so "0"
            	// keeps the converter's existing thread count.
            	settings.setMaxConvertThread(Integer.valueOf(threadStr.trim()));
            } catch (NumberFormatException e) {
            	logger.error("dc.convert.max-thread必须是整数！");
            }
        }
        
        String pdf2HtmlStr = prop.getProperty("dc.convert.pdf2html-exe-path");
        if (!isBlank(pdf2HtmlStr)) {
            settings.setPdf2HtmlExePath(pdf2HtmlStr.trim());
        }
        
        String openOfficePath = prop.getProperty("dc.convert.openoffice.path");
        if (!isBlank(openOfficePath)) {
            settings.setOpenOfficeDirectory(openOfficePath.trim());
        }
        
        String openOfficePorts = prop.getProperty("dc.convert.openoffice.ports");
        if (!isBlank(openOfficePorts)) {
        	List<Integer> portList = new ArrayList<Integer>();
        	// Each entry is parsed on its own, so "8100, x, 8101" logs the bad entry and yields
        	// {8100, 8101}; if none parse, an empty array is still passed on.
        	String[] ports = openOfficePorts.split(",");
        	for (String port : ports) {
        		try {
        			int portNumber = Integer.parseInt(port.trim());
        			portList.add(portNumber);
        		} catch (NumberFormatException e) {
        			logger.error("端口号必须是整数！当前值：{}", port);
        		}
        	}
        	
        	// Unboxes the collected ports into the int[] that setOpenOfficePorts takes.
        	int[] intPorts = new int[portList.size()];
        	for(int i = 0; i < portList.size(); i++) {
        		intPorts[i] = portList.get(i);
        	}
        	settings.setOpenOfficePorts(intPorts);
        }
        
        String e2h_showHeaders = prop.getProperty("dc.convert.excel2html.show-headers");
        if (!isBlank(e2h_showHeaders)) {
        	settings.setExcel2HtmlShowHeaders(Boolean.valueOf(e2h_showHeaders));
        }
        
        String e2h_showHidden = prop.getProperty("dc.convert.excel2html.show-hidden-content");
        if (!isBlank(e2h_showHidden)) {
        	settings.setExcel2HtmlShowHiddenContent(Boolean.valueOf(e2h_showHidden));
        }
        
        String e2h_hideOneTab = prop.getProperty("dc.convert.excel2html.hide-only-one-tab");
        if (!isBlank(e2h_hideOneTab)) {
        	settings.setExcel2HtmlHideTabIfOnlyOne(Boolean.valueOf(e2h_hideOneTab));
        }
        
        return settings;
	}
	
    
    /**
     * A blank value keeps the current directory and is only logged. Like every setter here, it
     * returns this for chaining.
     */
    public FileManagerSettings setBaseDir(String baseDir) {
        if (!isBlank(baseDir)) {
            this.baseDir = baseDir.trim();
        } else {
        	// TODO 异常抛出或错误处理
        	logger.info("FileManager使用缺省存储路径：{}", baseDir);
        }
        
        return this;
    }
    
    public FileManagerSettings setIdType(IDType idType) {
        if (idType != null) {
            this.idType = idType;
        }
        
        return this;
    }
    
    /**
     * Stores all three values as given, nulls included; no setter turns the flag back off.
     */
    public FileManagerSettings setUseJackrabbit(String urlOrDir, String user, String password) {
        this.useJackrabbit = true;
        this.jackrabbitURL = urlOrDir;
        this.jackrabbitUser = user;
        this.jackrabbitPassword = password;
        return this;
    }
    
    public FileManagerSettings setAutoConvert(boolean autoConvert) {
        this.autoConvert = autoConvert;
        return this;
    }
    
    public FileManagerSettings setConvertStrategy(AutoConvertStrategy convertStrategy) {
        this.convertStrategy = convertStrategy;
        return this;
    }
    
    public FileManagerSettings setConvertTestMode(boolean isTestMode) {
    	convertSettings.setTestMode(isTestMode);
        return this;
    }
    
    public FileManagerSettings setOffice2PdfFirst(boolean office2PdfFirst) {
    	convertSettings.setOffice2PdfFirst(office2PdfFirst);
    	return this;
    }
    
    public FileManagerSettings setOffice2PdfEngine(Office2PdfEngineType engine) {
        // A null engine keeps whatever engine the converter settings already hold.
        if (engine != null) {
        	convertSettings.setOffice2PdfEngine(engine);
        }
        return this;
    }
    
    public FileManagerSettings setMaxConvertThread(int maxConvertThread) {
        // Zero or negative counts are ignored, keeping the current value.
        if (maxConvertThread > 0) {
        	convertSettings.setMaxConvertThread(maxConvertThread);
        }
        return this;
    }
    
    public FileManagerSettings setPdf2HtmlExePath(String exePath) {
        if (!isBlank(exePath)) {
        	convertSettings.setPdf2HtmlExePath(exePath.trim());
        }
        return this;
    }
    
    public FileManagerSettings setOpenOfficeDirectory(String openOfficeDir) {
        if (!isBlank(openOfficeDir)) {
        	convertSettings.setOpenOfficePath(openOfficeDir.trim());
        }
        return this;
    }
    
    @Deprecated
    public FileManagerSettings setOpenOfficePorts(int[] ports) {
        // Null is ignored, but an empty array is forwarded unchanged.
        if (ports != null) {
        	convertSettings.setOpenOfficePorts(ports);
        }
        return this;
    }
    
    public FileManagerSettings setExcel2HtmlShowHeaders(boolean excel2html_showHeaders) {
    	convertSettings.setExcel2HtmlShowHeaders(excel2html_showHeaders);
        return this;
    }
    
    public FileManagerSettings setExcel2HtmlShowHiddenContent(boolean excel2html_showHiddenContent) {
    	convertSettings.setExcel2HtmlShowHiddenContent(excel2html_showHiddenContent);
        return this;
    }
    
    public FileManagerSettings setExcel2HtmlHideTabIfOnlyOne(boolean excel2html_hideTabIfOnlyOne) {
    	convertSettings.setExcel2HtmlHideTabIfOnlyOne(excel2html_hideTabIfOnlyOne);
        return this;
    }
    
    public FileManagerSettings setExcel2HtmlTemplateStr(String excel2html_htmlTemplate) {
        // Not set by createByProperties; only callers set it. Blank text keeps the existing
        // template.
        if (!isBlank(excel2html_htmlTemplate)) {
        	convertSettings.setExcel2HtmlTemplateStr(excel2html_htmlTemplate);
        }
        return this;
    }

    /**
     * Swaps out the whole object, so values that earlier convert setters wrote into the old one
     * are lost; call this before the individual convert setters.
     */
    public FileManagerSettings setConvertSettings(FileConverterSettings settings) {
    	if (settings != null) {
    		this.convertSettings = settings;
    	} else {
    		logger.warn("setConvertSettings参数为null。将使用默认转换设置。");
    	}
    	return this;
    }
    
    
    /**
     * apply the settings for filemanager
     * @param filemanager
     * @throws FileStoreException
     * @throws IOException
     */
    void apply(FileManager filemanager) throws FileStoreException, IOException {
        // Resolving against the working directory makes the derived store and convert paths
        // absolute, e.g. "data" becomes the process directory plus "/data".
        File root = new File(baseDir);
        root = new File(root.getAbsolutePath());
        
        // create file_storage
        FileStore store = null;
        if (useJackrabbit) {
        	// Jackrabbit stores use the configured location, not baseDir.
        	if (jackrabbitURL.startsWith("http")) {
        		store = new RemoteJackRabbitFileStore(jackrabbitURL, jackrabbitUser, jackrabbitPassword);
        	} else {
        		store = new LocalJackRabbitFileStore(jackrabbitURL, jackrabbitUser, jackrabbitPassword);
        	}
        	// Overwrites the configured ID type on this object, so the converter storage type
        	// below becomes UUID whatever dc.id-type said.
        	idType = IDType.UUID;
        } else {
        	// Plain stores keep their files under baseDir/file_storage; convert output goes to a
        	// sibling convert_storage folder.
        	String fileStoreBaseDir = new File(root, "file_storage").getAbsolutePath();
        	if(IDType.TIMESTAMP.equals(idType)) {
        		store = new TimeStampSimpleFileStore(fileStoreBaseDir);
        	} else {
        		store = new UUIDSimpleFileStore(fileStoreBaseDir);
        	}
        }
        filemanager.setFileStore(store);//设置存储引擎自定义位置 
        
        // this is for convert, not for filestore
        String convertBaseDir = new File(root, "convert_storage").getAbsolutePath();
        
        // init convert settings
        convertSettings.setWorkdir(new File(convertBaseDir));
        // Reads idType after the Jackrabbit override above, so store and converter storage stay
        // consistent.
        if (IDType.TIMESTAMP.equals(idType)) {
        	convertSettings.setStorageType(StorageType.TIMESTAMP);
        } else {
        	convertSettings.setStorageType(StorageType.UUID);
        }
        
        // Runs only after workdir and storage type are set, so those values are present when the
        // service is initialized.
        FileConverterService.init(convertSettings);
        
        // autoConvert is always pushed to the manager, but a strategy only when one was
        // configured.
        filemanager.setAutoConvert(autoConvert);
        if (convertStrategy != null) {
        	filemanager.setConvertStrategy(convertStrategy);
        }
    }
    

	/**
	 * Null, empty and whitespace-only text all count as blank: "  " is blank, " a " is not.
	 */
	private static boolean isBlank(CharSequence cs) {
		int strLen;
		if (cs == null || (strLen = cs.length()) == 0) {
			return true;
		}
		for (int i = 0; i < strLen; i++) {
			if (!Character.isWhitespace(cs.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}
