/*
 * Contract for a file source that, from one HTTP request, decides whether the file may be
 * previewed or downloaded and supplies its streams, metadata and extra preview buttons.
 */
package com.callevex.power.filepreview.provider;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Each method receives only the request, so an implementation must identify the file from request
 * data.
 */
public interface BaseFileProvider {
    // 是否能被预览
    boolean canPreview(HttpServletRequest request);

    // 是否能被下载
    boolean canDownload(HttpServletRequest request);

    // 文件流 下载
    FileInfo getFileDownloadStream(HttpServletRequest request);

    // 文件流 预览
    FileInfo getFilePreviewStream(HttpServletRequest request);

    // 文件信息
    FileInfo getFileInfo(HttpServletRequest request);

    // 更多预览
    List<PreviewBtn> morePreviewBtn(HttpServletRequest request);
}
