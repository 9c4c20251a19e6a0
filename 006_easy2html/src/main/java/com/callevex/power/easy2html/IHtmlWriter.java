package com.callevex.power.easy2html;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface IHtmlWriter {
    /**
     * 生成html文件
     * @param imgDir 图像目录
     * @param imgNameList 图像文件列表
     */
    void write(File imgDir, List<String> imgNameList, File destHtmlFile) throws IOException;

    /**
     * 返回图像文件保存目录
     *
     * @param destFile 目标文件
     * @return 图像文件保存目录
     */
    File resolveImageDir(File destFile);

    /**
     * html文件中图片url,可根据imgDir、imgName、destHtmlFile解析生成
     *
     * @param imgDir      图片存储目录
     * @param imgName     图片名称
     * @param destHtmlFile html文件保存路径
     * @return 图片url,用于html文件中img标签src属性值
     */
    String resolveImgURL(File imgDir, String imgName, File destHtmlFile);
}
