/*
 * String constants naming the two access kinds, preview and download; the private constructor
 * blocks instantiation.
 */
package com.callevex.power.filepreview.servlet;

public class AuthorType {

    //预览
    public static final String PREVIEW = "preview";

    //下载
    public static final String DOWNLOAD = "download";

    private AuthorType() {
    }
}
