package com.callevex.power.filemanager;

import com.callevex.power.fileconverter.FileConverterException;
import com.callevex.power.fileconverter.FileConverterService;
import com.callevex.power.fileconverter.FileConverterSettings;
import com.callevex.power.fileconverter.OutputType;
import com.callevex.power.filestore.FileInfo;
import com.callevex.power.filestore.FileStore;
import com.callevex.power.filestore.FileStoreException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件管理器，提供上传、下载、删除、文档格式转换及全文搜索等功能。
 */
public final class FileManager {
    private static final String MSG_ALREADY_INITED = "FileManager已经初始化，不能多次调用init接口！";
    private static final Logger logger = LoggerFactory.getLogger(FileManager.class);

    /**
     * Eagerly created single instance. The constructor is package-private, so code outside the
     * package reaches the manager only through getInstance().
     */
    private static final FileManager instance = new FileManager();

    FileManager() {
    }

    /**
     * 获取文件管理器实例
     *
     * @return 获取文件管理器
     */
    public static FileManager getInstance(){
        return instance;
    }

    /**
     * 初始化文件管理器配置
     *
     * @param settings 文件管理器配置
     */
    public static void init(FileManagerSettings settings) {
        // Settings only take effect if init runs before the first call to prepare(). After that,
        // inited stays true, so the field is replaced but apply is never run again.
        if(instance.inited) {
            logger.error(MSG_ALREADY_INITED);
        }
        instance.settings = settings;
    }

    /**
     * 从配置文件获取配置信息并初始化文件管理器
     *
     * @param propFile 文件管理器配置文件
     */
    public static void init(File propFile){
        if(instance.inited) {
            logger.error(MSG_ALREADY_INITED);
        }
        instance.settings = FileManagerSettings.createByPropertiesFile(propFile);
    }

    /**
     * 从配置文件输入流获取配置信息并初始化文件管理器
     *
     * @param is 文件管理器配置文件输入流
     */
    public static void init(InputStream is){
        if(instance.inited) {
            logger.error(MSG_ALREADY_INITED);
        }
        instance.settings = FileManagerSettings.createByPropertiesSteam(is);
    }

    /**
     * 从配置对象获取设置信息并初始化文件管理器
     *
     * @param props 配置对象
     */
    public static void init(Properties props){
        if(instance.inited) {
            logger.error(MSG_ALREADY_INITED);
        }
        instance.settings = FileManagerSettings.createByProperties(props);
    }

    private FileStore fileStore;

    /**
     * 文件上传时是否自动转换文档格式，系统默认为true，
     * 即自动转换
     */
    private boolean autoConvert = true;

    /**
     * 自动转换格式策略
     */
    private AutoConvertStrategy convertStrategy = AutoConvertStrategy.createDefaultStrategy();

    /**
     * 标识文件管理器是否已经根据配置对象初始化
     */
    private volatile boolean inited = false;

    /**
     * 文件管理器配置信息对象
     */
    private FileManagerSettings settings = FileManagerSettings.createDefault();

    /**
     * 根据配置信息初始化文件管理器，以便为客户端提供使用服务。
     *
     * @throws FileStoreException
     */
    protected void prepare() throws FileStoreException {
        // Double-checked initialisation. The unlocked read of the volatile flag keeps later calls
        // cheap, and the second check inside the lock stops two threads from both applying
        // settings.
        if(inited) {
            return;
        }
        synchronized (this){
            try {
                if(inited) {
                    return;
                }
                settings.apply(this);
                // The flag is set only after apply returns normally. If apply throws, inited stays
                // false and the next public call tries again.
                inited = true;
            } catch (IOException e){
                logger.error("FileManager初始化失败！", e.getMessage());
                throw new FileStoreException(e);
            } catch (FileStoreException e) {
                logger.error("FileManager初始化失败！", e.getMessage());
                throw new FileStoreException(e);
            }
        }
    }

    void setFileStore(FileStore store) {
        this.fileStore = store;
    }

    /**
     * Package-private like the other setters, so only code in this package can change the store,
     * the conversion flag or the strategy.
     */
    void setAutoConvert(boolean autoConvert) {
        this.autoConvert = autoConvert;
    }

    void setConvertStrategy(AutoConvertStrategy strategy) {
        this.convertStrategy = strategy;
    }

    /**
     * 上传文件，使用文件名作为上传文件的文件名
     *
     * @param file 上传文件
     * @return 上传文件成功的文件信息内容和文件的唯一标识
     * @throws FileStoreException
     * @throws FileConverterException
     */
    public FileInfo putFile(File file) throws FileStoreException, FileConverterException {
        prepare();
        return putFile(file, file.getName());
    }

    /**
     * 上传文件
     *
     * @param file 上传文件
     * @param filename 文件名
     * @return 上传文件成功的文件信息内容和文件的唯一标识
     * @throws FileStoreException
     * @throws FileConverterException
     */
    public FileInfo putFile(File file, String filename) throws FileStoreException, FileConverterException {
        prepare();
        try {
            return putFileAsStream(new FileInputStream(file), filename);
        } catch (FileNotFoundException e) {
            throw new FileStoreException(e);
        }
    }

    /**
     * 上传文件流
     *
     * @param stream 要上传的文件流
     * @param filename 文件名
     * @return 上传文件成功的文件信息内容和文件的唯一标识
     * @throws FileStoreException
     * @throws FileConverterException
     */
    public FileInfo putFileAsStream(InputStream stream, String filename) throws FileStoreException, FileConverterException {
        prepare();
        // The upload is stored first, and conversion reads the stored copy back by its key rather
        // than the caller's stream.
        FileInfo info = fileStore.putFileAsStream(stream, filename);
        if(autoConvert) {
            // FilenameUtils gives the text after the last dot, for example "report.docx" gives
            // "docx", and a name without a dot gives "". A null strategy result means this
            // extension is never converted on upload.
            String ext = FilenameUtils.getExtension(filename);
            Collection<OutputType> types = convertStrategy.getConvertStrategy(ext);
            if(types == null) {
                return info;
            } else {
                for(OutputType type: types) {
                    // A fresh stream is fetched for every output type, because each conversion
                    // consumes its input. It is closed here whether it was converted or not.
                    InputStream is = fileStore.getFileAsStream(info.getKey());
                    try {
                        if(FileConverterService.canCanvert(filename, type)) {
                            FileConverterService.convert(is, filename, info.getKey(), type, true);
                        }
                    } finally {
                        IOUtils.closeQuietly(is);
                    }
                }
            }
        }
        return info;
    }

    /**
     * 获取文件信息
     *
     * @param key 文件ID
     * @return
     * @throws FileStoreException
     */
    public FileInfo getFileInfo(String key) throws FileStoreException {
        prepare();
        return fileStore.getFileInfo(key);
    }

    /**
     * 获取文件流
     *
     * @param key 文件ID
     * @return
     * @throws FileStoreException
     */
    public InputStream getFileAsStream(String key) throws FileStoreException {
        prepare();
        return fileStore.getFileAsStream(key);
    }

    /**
     * 删除文件
     *
     * @param key 文件ID
     * @throws FileStoreException
     */
    public void deleteFile(String key) throws FileStoreException {
        prepare();
        fileStore.deleteFile(key);
        // The original is removed before its converted outputs. Outputs are deleted quietly, so a
        // missing conversion does not fail the call.
        FileConverterService.deleteConvertedFileQuietly(key);
    }

    /**
     * 将文件转换成目标格式
     * @param key 需要转换的原始文件ID
     * @param outType 目标格式
     * @param isAsync 是否要异步转换
     * @throws FileConverterException
     * @throws FileStoreException
     */
    public void convert(String key, OutputType outType, boolean isAsync) throws FileConverterException, FileStoreException {
        prepare();
        FileInfo info = fileStore.getFileInfo(key);
        // An unknown key is only logged. The call returns normally and nothing is converted.
        if(info != null) {
            FileConverterService.convert(fileStore.getFileAsStream(key), info.getFileName(), key, outType, isAsync);
        } else {
            logger.error("不存在的文件Key:{}", key);
        }
    }

    /**
     * 关闭和释放全部资源
     */
    public void close() {
        // The converter is finished before the store is shut down. This method does not call
        // prepare(): before it has run, nothing is open.
        if(!inited) {
            return;
        }
        FileConverterService.finish();
        fileStore.shutdown();
    }

    /**
     * 请求目标文档类型的服务。
     * 如果文档仓库中没有存储目标文档类型的文件，则从源文件进行转换并存储目标文档。
     *
     * @param key 原始文档的存储唯一标识
     * @param wantType 目标文档类型扩展名
     * @param autoConvert 文档类型服务不存在时，是否自动转换生成
     * @return 文档类型服务响应
     * @throws FileStoreException
     * @throws FileConverterException
     */
    public RequestDocInfo requestTargetTypeFile(String key, String wantType, boolean autoConvert) throws FileStoreException, FileConverterException {
        prepare();
        FileInfo originFileInfo = fileStore.getFileInfo(key);
        if(originFileInfo == null) {
            logger.error("在文件仓库中找不到文件。可能是文件仓库被人为删除了文件！Key={}", key);
            // 如果文件仓库都找不到原始文件，那么直接返回null
            return null;
        }
        //文件名统一转换成小写，以便后续比较处理
        String fileName = originFileInfo.getFileName().toLowerCase();
        RequestDocInfo docInfo = new RequestDocInfo();
        docInfo.setKey(originFileInfo.getKey());
        docInfo.setOriginalFileName(originFileInfo.getFileName());
        docInfo.setWantType(wantType.toLowerCase());

        // 如果文件本身是目标扩展名的类型，那么直接返回目标类型的文件
        if(fileName.toLowerCase().endsWith("." + wantType.toLowerCase())) {
            docInfo.setSupportWantType(true);
            docInfo.setWantFilesCount(1);
            return docInfo;
        }

        OutputType outType = null;
        try {
            // wantType must equal an OutputType constant name once upper-cased. Anything else is
            // answered as unsupported instead of throwing.
            outType = OutputType.valueOf(wantType.toUpperCase());
        } catch (IllegalArgumentException e) {
            logger.error("当前系统不支持转换成目标类型。文件Key：{}, 文件名：{}, 目标类型：{} ", key, docInfo.getOriginalFileName(), wantType);
            // 如果目标类型是当前系统不支持的类型，那么返回不支持该类型的响应
            docInfo.setSupportWantType(false);
            docInfo.setWantFilesCount(0);
            return docInfo;
        }

        //当前系统不支持该格式转换
        if(!FileConverterService.canCanvert(fileName, outType)) {
            logger.error("当前系统不支持转换成目标类型。文件Key：{}, 文件名：{}, 目标类型：{} ", key, docInfo.getOriginalFileName(), outType);
            docInfo.setSupportWantType(false);
            docInfo.setWantFilesCount(0);
            return docInfo;
        }

        docInfo.setSupportWantType(true);
        // The converter reports how many output files exist for this key and type, which can be
        // more than one per document.
        int count = FileConverterService.getConvertedFilesCount(key, outType);

        // 目标类型转换文件不存在，
        if(count == 0) {
            // 如果自动转换标识为真，则将原始文件转换为目标文件类型
            if(autoConvert) {
                FileConverterService.convert(fileStore.getFileAsStream(key), fileName, key, outType);
                // The count is read again after converting, so the response reflects what the
                // converter actually stored. It can still be 0.
                count = FileConverterService.getConvertedFilesCount(key, outType);
            } else {
                logger.info("{}文件尚未被转换成{}格式", key, outType);
            }
        }
        // With autoConvert false and nothing converted yet, the response is supported but has a
        // count of 0.
        docInfo.setWantFilesCount(count);
        return docInfo;
    }

    /**
     * 请求目标文档类型的服务。
     * 如果文档仓库中没有存储目标文档类型的文件，则从源文件进行转换并存储目标文档。
     *
     * @param key 原始文档的存储唯一标识
     * @param outputType 目标文档类型扩展名
     * @param autoConvert 文档类型服务不存在时，是否自动转换生成
     * @return 文档类型服务响应
     * @throws FileStoreException
     * @throws FileConverterException
     */
    public RequestDocInfo requestTargetTypeFile(String key, OutputType outputType, boolean autoConvert) throws FileStoreException, FileConverterException {
        prepare();
        // The enum is turned back into its extension so that the same-extension shortcut and all
        // other checks of the string overload apply.
        return requestTargetTypeFile(key, FileConverterSettings.getTypeExtension(outputType), autoConvert);
    }

    /**
     * 获取目标文件类型格式的文件流。
     * 调用该函数的条件是目标文件已经存在于文件仓库中，否则返回null
     * 如果待获取的目标格式是原始文件的格式，则直接获取原始文件流。否则根据格式找到转换后的该格式文件
     * 文件调用客户端，需要注意资源释放问题
     *
     * @param key 原始文档的存储唯一标识
     * @param wantType 目标文档类型扩展名
     * @param autoConvert 文档类型服务不存在时，是否自动转换生成
     * @return 文件的输入流，调用客户端需要注意关闭和资源释放
     * @throws FileStoreException
     * @throws FileConverterException
     */
    public InputStream getFileAsStream(String key, String wantType, boolean autoConvert) throws FileStoreException, FileConverterException {
        prepare();
        RequestDocInfo info = requestTargetTypeFile(key, wantType, autoConvert);
        // Returns null when the original is missing, the type is unsupported, or no converted file
        // exists.
        if(info == null || !info.isSupportWantType() || info.getWantFilesCount() == 0) {
            return null;
        }
        // 如果要获取的目标格式和原始文件格式相同，直接返回原始文件流
        if(info.getOriginalFileName().toLowerCase().endsWith("." + wantType.toLowerCase())) {
            return getFileAsStream(key);
        } else {
            try {
                OutputType outType = OutputType.valueOf(wantType.toUpperCase());
                return FileConverterService.getConvertedFileAsStream(key, outType);
            } catch (IllegalArgumentException e) {
                logger.error("不支持的目标转换格式：{}", wantType);
                return null;
            }
        }
    }

    /**
     * 获取目标文件类型格式的文件流。
     * 调用该函数的条件是目标文件已经存在于文件仓库中，否则返回null
     * 如果待获取的目标格式是原始文件的格式，则直接获取原始文件流。否则根据格式找到转换后的该格式文件
     * 文件调用客户端，需要注意资源释放问题
     *
     * @param key 原始文档的存储唯一标识
     * @param outputType 目标文档类型扩展名
     * @param autoConvert 文档类型服务不存在时，是否自动转换生成
     * @return 文件的输入流，调用客户端需要注意关闭和资源释放
     * @throws FileStoreException
     * @throws FileConverterException
     */
    public InputStream getFileAsStream(String key, OutputType outputType, boolean autoConvert) throws FileStoreException, FileConverterException {
        prepare();
        return getFileAsStream(key, FileConverterSettings.getTypeExtension(outputType), autoConvert);
    }

    /**
     * 获取目标文件类型格式的指定页文件流。
     * 调用该函数的条件是目标文件已经存在于文件仓库中，否则返回null
     * 文件调用客户端，需要注意资源释放问题
     *
     * @param key 原始文档的存储唯一标识
     * @param wantType 目标文档类型扩展名
     * @param page 转换为图片格式后待获取的页码
     * @param autoConvert 文档类型服务不存在时，是否自动转换生成
     * @return 文件的输入流，调用客户端需要注意关闭和资源释放
     * @throws FileStoreException
     * @throws FileConverterException
     */
    public InputStream getFilePageAsStream(String key, String wantType, int page, boolean autoConvert) throws FileStoreException, FileConverterException {
        prepare();
        RequestDocInfo info = requestTargetTypeFile(key, wantType, autoConvert);
        if(info == null || !info.isSupportWantType() || info.getWantFilesCount() == 0) {
            return null;
        }
        try {
            // Unlike the whole-file variant, there is no same-extension shortcut here. The page is
            // always read from the converter output.
            OutputType outType = OutputType.valueOf(wantType.toUpperCase());
            return FileConverterService.getConvertedPageAsStream(key, outType, page);
        } catch (IllegalArgumentException e) {
            logger.error("不支持的目标转换格式：{}", wantType);
            return null;
        }
    }

    /**
     * 获取目标文件类型格式的指定页文件流。
     * 调用该函数的条件是目标文件已经存在于文件仓库中，否则返回null
     * 文件调用客户端，需要注意资源释放问题
     *
     * @param key 原始文档的存储唯一标识
     * @param outputType 目标文档类型扩展名
     * @param page 转换为图片格式后待获取的页码
     * @param autoConvert 文档类型服务不存在时，是否自动转换生成
     * @return 文件的输入流，调用客户端需要注意关闭和资源释放
     * @throws FileStoreException
     * @throws FileConverterException
     */
    public InputStream getFilePageAsStream(String key, OutputType outputType, int page, boolean autoConvert) throws FileStoreException, FileConverterException {
        prepare();
        return getFilePageAsStream(key, FileConverterSettings.getTypeExtension(outputType), page, autoConvert);
    }

    /**
     * 根据关键字全文搜索文件信息，并返回匹配内容的摘要。
     *
     * @param keyword 关键字
     * @return 文件信息对象及其摘要
     * @throws FileStoreException
     */
    public Map<FileInfo, String> searchByKey(String keyword) throws FileStoreException {
        prepare();
        // Each matching file maps to an excerpt of its matched content.
        return fileStore.searchFullTextWithExcerpt(keyword);
    }
}
