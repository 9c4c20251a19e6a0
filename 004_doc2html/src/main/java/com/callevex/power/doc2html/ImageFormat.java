/*
 * Image file formats, jpg or png, that generated image names can use.
 */
package com.callevex.power.doc2html;

/**
 * @desc:   目前只生成2种类型的file
 */
public enum ImageFormat {
    jpg,
    png
}
