/*
 * Holds what a preview page needs for one stored file: its key, its original name, the extension
 * to display, and whether it is shown as separate page images along with the page count.
 * PreviewManager fills it in. The defaults, single view and one page, are what a file keeps when
 * no conversion result is used. viewtype stays null until it is set.
 */
package com.callevex.power.filepreview.provider;

/**
 * 文件预览信息：预览时使用的文件类型，以及页面显示的内容
 */
public class PreviewInfo {

    //文件唯一标识
    private String key;

    //原始文件名
    private String fileName;

    //预览文件的类型（扩展名），原始文件或转换后的文件
    private String viewtype;

    //是否分页预览（转换成多张页面图片）
    private boolean multiView = false;

    //预览文件的页数
    private int pageCount = 1;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getViewtype() {
        return viewtype;
    }

    public void setViewtype(String viewtype) {
        this.viewtype = viewtype;
    }

    public boolean isMultiView() {
        return multiView;
    }

    public void setMultiView(boolean multiView) {
        this.multiView = multiView;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    @Override
    public String toString() {
        return "PreviewInfo [key=" + key + ", fileName=" + fileName + ", viewtype=" + viewtype
                + ", multiView=" + multiView + ", pageCount=" + pageCount + "]";
    }
}
