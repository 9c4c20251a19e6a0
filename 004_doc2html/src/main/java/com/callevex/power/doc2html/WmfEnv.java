/*
 * Checks once, when the class loads, whether the WMF/EMF converter class can be loaded, so the
 * image converters can choose between rendering those pictures as PNG and keeping their original
 * bytes.
 */
package com.callevex.power.doc2html;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WmfEnv {
    private static final Logger logger = LoggerFactory.getLogger(WmfEnv.class);
    private static boolean hasWmfConverter = false;

    static {
        try {
            hasWmfConverter = Class.forName("com.callevex.power.wmfconverter.WmfConverter") != null;
        } catch (Throwable logAndIgnore) {
            hasWmfConverter = false;
        }
    }

    public static boolean existsWmfConverter() {
        // A warning is logged on every call while the converter is absent.
        if (!hasWmfConverter) {
            // 运行环境里没有wmf-converter包，将不转换wmf/emf图片
            logger.warn("运行环境中没有wmf-converter转换包，将不转换WMF/EMF图片。");
        }
        return hasWmfConverter;
    }
}
