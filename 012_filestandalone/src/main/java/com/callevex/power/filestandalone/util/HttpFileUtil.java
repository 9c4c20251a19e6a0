/*
 * Servlet helpers that pull the first uploaded file out of a multipart request and stream a file
 * back to the browser as a download. Both read methods go through getFirstFileFromHttpRequest and
 * return null when no file is found. The File form of downloadFile opens a stream and passes it to
 * the stream form. That form builds a Content-Disposition name encoded for the detected browser,
 * sets a default content type, copies the bytes, and closes both streams.
 */
package com.callevex.power.filestandalone.util;

import cn.hutool.core.util.StrUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Iterator;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;

/**
 * Http文件处理工具。
 */
public class HttpFileUtil
{
    /**
     * IE浏览器标识
     */
    private static final String[] IEBrowserSignals = { "MSIE", "Trident", "Edge" };

    private HttpFileUtil()
    {

    }

    /**
     * 当前浏览器是否是IE
     */
    public static boolean isMSBrowser(HttpServletRequest request)
    {
        // This is a plain substring match, so any User-Agent containing a signal, Edge included,
        // counts as IE. A request without the header is not IE.
        String userAgent = request.getHeader("User-Agent");
        for (String signal : IEBrowserSignals)
        {
            if (userAgent != null && userAgent.contains(signal)) { return true; }
        }
        return false;
    }

    /**
     * 读取请求中的文件内容
     * 
     * @param request
     *            请求对象
     * @return 字节数组
     */
    public static byte[] getFileFromRequestAsByteArray(HttpServletRequest request) throws IOException
    {
        // The whole upload is read into memory, and the part's stream is closed before returning.
        MultipartFile file = getFirstFileFromHttpRequest(request);
        if (file != null)
        {
            try (InputStream in = file.getInputStream())
            {
                return IOUtils.toByteArray(in);
            }
        }
        return null;
    }

    /**
     * 读取请求中的第一个文件内容
     * 
     * @param request
     *            请求对象
     * @return 输入流
     */
    public static InputStream getFileFromRequestAsInputStream(HttpServletRequest request) throws IOException
    {
        MultipartFile file = getFirstFileFromHttpRequest(request);
        // The caller owns the returned stream and must close it.
        if (file != null) { return file.getInputStream(); }
        return null;
    }

    /**
     * 从请求中获取第一个文件实体
     * 
     * @param request
     *            请求对象
     * @return 文件实体
     */
    public static MultipartFile getFirstFileFromHttpRequest(HttpServletRequest request)
    {
        // getSession() creates a session when none exists. The resolver is used only for its
        // isMultipart check.
        CommonsMultipartResolver multipartResolver = new CommonsMultipartResolver(request.getSession()
                .getServletContext());
        if (multipartResolver.isMultipart(request))
        {
            // This cast requires that the request was already wrapped as multipart upstream; an
            // unwrapped multipart request fails here with a ClassCastException.
            MultipartHttpServletRequest multiRequest = (MultipartHttpServletRequest) request;
            Iterator<String> fileNames = multiRequest.getFileNames();
            // Only the first file field name is used, and any other upload fields are ignored.
            if (fileNames.hasNext())
            {
                return multiRequest.getFile(fileNames.next());
            }
        }
        else
        {
            return null;
        }
        // Reached when the request is multipart but carries no file field.
        return null;
    }

    /**
     * 下载文件文件
     * 
     * @param fileName
     *            下载的文件名字
     * @param file
     *            文件内容
     * @param request
     *            请求对象
     * @param response
     *            响应对象
     */
    public static void downloadFile(String fileName, File file, HttpServletRequest request, HttpServletResponse response)
            throws IOException
    {
        // The other overload closes the stream; this try closes it too if that one fails first.
        try (InputStream in = new FileInputStream(file))
        {
            downloadFile(fileName, in, request, response);
        }
    }

    /**
     * 下载文件文件
     * 
     * @param fileName
     *            下载的文件名字
     * @param in
     *            文件内容
     * @param request
     *            请求对象
     * @param response
     *            响应对象
     */
    public static void downloadFile(String fileName, InputStream in, HttpServletRequest request,
            HttpServletResponse response) throws IOException
    {

        String finalFileName = "";
        boolean isMSIE = isMSBrowser(request);
        if (isMSIE)
        {
            // URLEncoder encodes a space as "+", so the next line turns it into "%20"; for
            // example, "a b.txt" becomes "a+b.txt" and then "a%20b.txt".
            finalFileName = URLEncoder.encode(fileName, "UTF-8");
            finalFileName = StringUtils.replace(finalFileName, "+", "%20");
            // Each CJK character such as "中" encodes to the 9 characters "%E4%B8%AD", so about 17
            // of them pass the 150-character limit and switch to the GB2312 fallback.
            if (finalFileName.length() > 150)
            {
                // The GB2312 bytes are carried one per char through ISO-8859-1, so the raw bytes
                // reach the header unchanged.
                finalFileName = new String(fileName.getBytes("GB2312"), "ISO8859-1");
                finalFileName = StringUtils.replace(finalFileName, " ", "%20");
            }
        }
        else
        {
            // For other browsers the UTF-8 bytes are mapped one per char through ISO-8859-1, so
            // the header holds the raw UTF-8 bytes of the name.
            finalFileName = new String(fileName.getBytes("UTF-8"), "ISO-8859-1");
        }

        response.setHeader("Content-Disposition", "attachment;filename=\"" + finalFileName + "\"");
        // A content type the caller set before this call is kept; only an empty one gets the
        // octet-stream default.
        if (StrUtil.isEmpty(response.getContentType()))
        {
            response.setContentType("application/octet-stream;charset=UTF-8");
        }

        ServletOutputStream servletOutputStream = null;
        try
        {
            servletOutputStream = response.getOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            // The loop ends when read returns -1 at the end of the stream.
            while ((length = in.read(buffer)) > 0)
            {
                servletOutputStream.write(buffer, 0, length);
            }
        }
        finally
        {
            // The nested finally closes the input stream even when flushing or closing the
            // response stream throws.
            try
            {
                if (servletOutputStream != null)
                {
                    servletOutputStream.flush();
                    servletOutputStream.close();
                }
            }
            finally
            {
                if (in != null)
                {
                    in.close();
                }
            }
        }
    }
}
