/*
 * Guesses the character set of a text stream by feeding it, in 4096-byte chunks, to
 * juniversalchardet's UniversalDetector. When nothing is recognised it falls back to UTF-8.
 */
package com.callevex.power.filestandalone.util;

import java.io.IOException;
import java.io.InputStream;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * 文本文件编码检测
 */
public class EncodingDetect {

    private EncodingDetect() {
    }

    /**
     * 检测文本内容的编码
     *
     * @param is 文本内容
     * @return 编码名称（如UTF-8、GB18030），无法识别时（如纯ASCII）为UTF-8
     */
    public static String detect(InputStream is) throws IOException {
        UniversalDetector detector = new UniversalDetector(null);
        byte[] buffer = new byte[4096];
        int len;
        // The read happens before the isDone check, so once the detector has decided, one more
        // chunk may be read and not passed on. The stream is not closed here.
        while ((len = is.read(buffer)) > 0 && !detector.isDone()) {
            detector.handleData(buffer, 0, len);
        }
        // dataEnd lets the detector settle on a result for input that ended before it was done.
        detector.dataEnd();
        String charset = detector.getDetectedCharset();
        return charset == null ? "UTF-8" : charset;
    }
}
