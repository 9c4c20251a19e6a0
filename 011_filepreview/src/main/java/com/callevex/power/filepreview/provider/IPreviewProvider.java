package com.callevex.power.filepreview.provider;

import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * @Description:    文件预览提供者
 */
public interface IPreviewProvider {

    /**
     * @描述 : 判断是否可预览
     * @params : [request]
     * @return : boolean
     */
    boolean canPreview(HttpServletRequest request);

    /**
     * @描述 : 判断是否可下载
     * @params : [request]
     * @return : boolean
     */
    boolean canDownload(HttpServletRequest request);

    /**
     * 获取下载流
     * @param request
     * @return
     */
    InputStream getDownloadStream(HttpServletRequest request);

    /**
     * @描述 : 获取预览所需的内容流
     * @params : [request]
     * @return : java.io.InputStream
     */
    InputStream getPreviewStream(HttpServletRequest request);

    /**
     * @描述 : 生成预览所需参数
     * @params : [request]
     * @return : PreviewInfo
     */
    PreviewInfo getPreviewInfo(HttpServletRequest request);

    /**
     * @描述 : 生成更多预览按钮
     * @params : [request]
     * @return : java.util.List<PreviewBtn>
     */
    List<PreviewBtn> morePreviewBtn(HttpServletRequest request);
}
