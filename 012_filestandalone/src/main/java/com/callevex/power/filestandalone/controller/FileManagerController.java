/*
 * Handles web requests for uploading, deleting, full-text searching, previewing, streaming and
 * downloading stored files, all through the FileManager and PreviewManager singletons. FileManager
 * is set up in init() and shut down in close(), and every handler depends on that instance.
 * preview() sorts a file into a template by its view type and multi-view flag. fileresource() then
 * sends the matching preview bytes, and download() sends the stored original under its saved file
 * name.
 */
package com.callevex.power.filestandalone.controller;

import cn.hutool.core.util.ArrayUtil;

import com.callevex.power.fileconverter.FileConverterException;
import com.callevex.power.filemanager.FileManager;
import com.callevex.power.filepreview.provider.PreviewInfo;
import com.callevex.power.filestandalone.ResponseData;
import com.callevex.power.filestandalone.util.CompressFileReader;
import com.callevex.power.filestandalone.util.EncodingDetect;
import com.callevex.power.filestandalone.util.HttpFileUtil;
import com.callevex.power.filestore.FileInfo;
import com.callevex.power.filestore.FileStoreException;
import com.callevex.power.previewprovider.PreviewManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class FileManagerController {
    private static final Logger logger = LoggerFactory.getLogger(FileManagerController.class);
    /**
     * These extension lists are matched case-insensitively against PreviewInfo.getViewtype(), so
     * "ZIP" matches "zip". They pick the template in preview(), and textfile also switches
     * fileresource() to encoding detection.
     */
    public final static String[] zipfile = new String[]{"zip", "jar", "tar", "7z"};
    public final static String[] rarfile = new String[]{"rar"};
    /**
     * Both pdf and html view types are rendered by the same preview_pdf template.
     */
    public final static String[] pdffile = new String[]{"pdf", "html"};
    public final static String[] audiofile = new String[]{"mp3", "m4a"};
    public final static String[] videofile = new String[]{"m4v", "webm", "ogv", "mp4"};
    public final static String[] textfile = new String[]{"txt", "sql", "ini", "properties",
            "log", "js", "css", "json", "java", "md", "ini", "xml"};

    public final static String[] imgfile = new String[]{"img", "png", "jpg", "bmp", "jpeg", "gif", "ico"};

    /**
     * FileManager reads its settings from a relative path, so the file is looked up in the process
     * working directory. This must run before any handler calls FileManager.getInstance().
     */
    @PostConstruct
    public void init() {
        logger.info("初始化文件仓库！");
        FileManager.init(new File("filemanager.properties"));
    }

    /**
     * Closes the shared FileManager when the bean is destroyed, so no handler may use it after
     * this point.
     */
    @PreDestroy
    public void close() {
        logger.info("关闭文件仓库！");
        FileManager.getInstance().close();
    }

    /**
     * Only the first multipart file in the request is stored. Other attached files are ignored.
     */
    @RequestMapping(value = "/putFile", method = {RequestMethod.POST})
    @ResponseBody
    public ResponseData putFile(HttpServletRequest request) throws IOException {
        MultipartFile file = HttpFileUtil.getFirstFileFromHttpRequest(request);
        // A missing attachment is thrown as an IOException rather than returned as a ResponseData
        // error, unlike the storage and conversion failures below.
        if (file == null) {
            throw new IOException("从提交的数据中找不到附件！");
        }
        logger.info("上传文件名:{}，文件大小:{}", file.getOriginalFilename(), file.getSize());
        // 手动把文件提交到文件仓储中
        FileInfo fi = null;
        // Both storage and conversion failures come back as error responses. So fi is non-null
        // whenever execution reaches the success return.
        try {
            fi = FileManager.getInstance().putFileAsStream(file.getInputStream(), file.getOriginalFilename());

        } catch (FileStoreException e) {
            logger.error("文件保存失败！", e);
            return ResponseData.error("文件保存失败", e.getMessage());
        } catch (FileConverterException e) {
            logger.error("文件转换失败！", e);
            return ResponseData.error("文件转换失败", e.getMessage());
        }
        // The client receives the storage key and must pass it as the key parameter to deleteFile,
        // preview, fileresource and download.
        return ResponseData.success("上传文件成功！", fi.getKey());
    }

    @RequestMapping(value = "/deleteFile", method = {RequestMethod.GET})
    @ResponseBody
    public ResponseData deleteFile(String key) throws IOException {
        logger.info("删除文件:{}", key);
        try {
            FileManager.getInstance().deleteFile(key);
        } catch (FileStoreException e) {
            logger.error("删除文件失败！", e);
            return ResponseData.error("删除文件失败", e.getMessage());
        }
        return ResponseData.success("删除文件成功！");
    }

    /**
     * Returns the result map from FileManager as it is, each FileInfo paired with a String, inside
     * a success response.
     */
    @RequestMapping(value = "/searchByKey", method = {RequestMethod.POST})
    @ResponseBody
    public ResponseData searchByKey(String keyword) throws IOException {
        logger.info("全文检索:{}", keyword);
        Map<FileInfo, String> resultMap = null;
        try {
            resultMap = FileManager.getInstance().searchByKey(keyword);
        } catch (FileStoreException e) {
            logger.error("全文检索文件失败！", e);
            return ResponseData.error("全文检索文件失败", e.getMessage());
        }
        return ResponseData.success("全文检索文件成功！", resultMap);
    }

    @RequestMapping(value = "/preview", method = {RequestMethod.GET})
    public ModelAndView preview(String key, HttpServletRequest request) throws IOException, FileStoreException {
        logger.info("预览文件:{}", key);
        ModelAndView view = new ModelAndView();
        PreviewInfo fileinfo = PreviewManager.getInstance().getPreviewInfo(key);
        logger.debug("fileinfo:{}", fileinfo);
        // The branches are checked in order, and every single-view branch tests !isMultiView()
        // first. A multi-view file therefore reaches only the preview_mulitimg branch, and only
        // when its view type is an image type. Any other multi-view type falls through to
        // notsupport.
        if (!fileinfo.isMultiView() && ArrayUtil.containsIgnoreCase(pdffile, fileinfo.getViewtype())) {
            logger.debug("使用模版preview_pdf.btl");
            view.setViewName("preview_pdf");
        } else if (!fileinfo.isMultiView() && ArrayUtil.containsIgnoreCase(textfile, fileinfo.getViewtype())) {
            logger.debug("使用模版preview_txt.btl");
            view.setViewName("preview_txt");
        } else if (!fileinfo.isMultiView() && ArrayUtil.containsIgnoreCase(imgfile, fileinfo.getViewtype())) {
            logger.debug("使用模版preview_img.btl");
            view.setViewName("preview_img");
        } else if (!fileinfo.isMultiView() && ArrayUtil.containsIgnoreCase(audiofile, fileinfo.getViewtype())) {
            logger.debug("使用模版preview_audio.btl");
            view.setViewName("preview_audio");
        } else if (!fileinfo.isMultiView() && ArrayUtil.containsIgnoreCase(videofile, fileinfo.getViewtype())) {
            logger.debug("使用模版preview_video.btl");
            view.setViewName("preview_video");
        } else if (!fileinfo.isMultiView() && ArrayUtil.containsIgnoreCase(zipfile, fileinfo.getViewtype())) {
            logger.debug("使用模版preview_compress.btl");
            view.setViewName("preview_compress");
            // Archive previews list their entries on the server before rendering. The zip-family
            // reader is given the view type so it can tell zip, jar, tar and 7z apart, while rar
            // has its own reader below.
            InputStream previewstream = PreviewManager.getInstance().getPreviewStream(key);
            List<Map<String, String>> filelist = CompressFileReader.readZipFile(previewstream, fileinfo.getViewtype());
            view.addObject("filelist", filelist);
        } else if (!fileinfo.isMultiView() && ArrayUtil.containsIgnoreCase(rarfile, fileinfo.getViewtype())) {
            logger.debug("使用模版preview_compress.btl");
            view.setViewName("preview_compress");
            InputStream previewstream = PreviewManager.getInstance().getPreviewStream(key);
            List<Map<String, String>> filelist = CompressFileReader.readRarFile(previewstream);
            view.addObject("filelist", filelist);
        } else if (fileinfo.isMultiView() && ArrayUtil.containsIgnoreCase(imgfile, fileinfo.getViewtype())) {
            logger.debug("使用模版preview_mulitimg.btl");
            view.setViewName("preview_mulitimg");
        } else {
            // Unknown view types still receive fileinfo, ctx and queryString, so the notsupport
            // template can show them.
            logger.debug("不支持的文件类型:" + fileinfo.getViewtype());
            view.setViewName("notsupport");
        }
        // These model entries are added for every branch. queryString passes the original key
        // parameter through so the template can build fileresource URLs.
        view.addObject("fileinfo", fileinfo);
        view.addObject("ctx", request.getContextPath());
        view.addObject("queryString", request.getQueryString());
        return view;
    }

    /**
     * Streams the preview form of the file rather than the stored original. The pattern also
     * matches paths that have a suffix after fileresource, such as a file name.
     */
    @RequestMapping(value = "/fileresource**", method = {RequestMethod.GET})
    public void fileresource(HttpServletRequest request, HttpServletResponse response, String key) throws IOException {
        PreviewInfo fileinfo = PreviewManager.getInstance().getPreviewInfo(key);
        InputStream is = PreviewManager.getInstance().getPreviewStream(key);
        try {
            // Text files must be fully buffered because the encoding has to be known before the
            // Content-Type header is set. After that, the same bytes are sent as the body.
            if (ArrayUtil.containsIgnoreCase(textfile, fileinfo.getViewtype())) {
                int len = 0;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // 先把文件读取到内存
                while ((len = is.read(buffer)) > -1) {
                    baos.write(buffer, 0, len);
                }
                baos.flush();
                // 用读取到内存的字节数组，构造两个临时流，一个用来检测文件编码，另一个用来把文件内容返回给页面
                InputStream detectStream = new ByteArrayInputStream(baos.toByteArray());
                InputStream contentStream = new ByteArrayInputStream(baos.toByteArray());
                // 检测文件内容编码
                String charset = EncodingDetect.detect(detectStream);
                response.setContentType("text/plain; charset=" + charset);
                BufferedOutputStream out = new BufferedOutputStream(response.getOutputStream());
                while ((len = contentStream.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                out.flush();
                detectStream.close();
                contentStream.close();
                return;
            } else {
                // The MIME type comes from the servlet container's extension table by building a
                // dummy name. For example, view type png becomes "file.png", which typically maps
                // to image/png.
                response.setContentType(request.getServletContext().getMimeType("file." + fileinfo.getViewtype()));
                BufferedOutputStream out = new BufferedOutputStream(response.getOutputStream());
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = is.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                out.flush();
            }
        } finally {
            // The preview stream is closed on both branches, including when writing to the
            // response fails.
            is.close();
        }
    }

    /**
     * Serves the original stored file, not its preview, under the file name saved at upload.
     */
    @RequestMapping(value = "/download", method = {RequestMethod.GET})
    public void download(HttpServletRequest request, HttpServletResponse response, String key) throws IOException, FileStoreException {
        logger.info("下载文件:{}", key);
        FileInfo info = FileManager.getInstance().getFileInfo(key);
        // The FileInfo lookup comes first, so a deleted or unknown key raises FileStoreException
        // before any content stream is opened.
        if(info == null) {
            throw new FileStoreException("文件找不到，可能已经被删除！文件key="+key);
        }
        HttpFileUtil.downloadFile(info.getFileName(), FileManager.getInstance().getFileAsStream(key), request, response);
    }
}
