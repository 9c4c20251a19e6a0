/*
 * Converts office documents through a JODConverter office manager and converter, both held in
 * static fields shared by every caller. startOfficeManager builds the manager from the ports and
 * optional office home in GlobalConvertSettings, wraps it in a converter, caches that converter's
 * format registry, and then starts it. convert starts the manager on first use, or restarts it if
 * it is not running, before handing off the files. canConvert reads the cached registry, so it
 * needs an earlier start.
 */
package com.callevex.power.doc.convert;

import java.io.File;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.jodconverter.OfficeDocumentConverter;
import org.jodconverter.document.DocumentFormat;
import org.jodconverter.document.DocumentFormatRegistry;
import org.jodconverter.office.DefaultOfficeManagerBuilder;
import org.jodconverter.office.OfficeException;
import org.jodconverter.office.OfficeManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JodHelper 实现类
 * 使用jodconverter，通过调用“openoffic服务端口”来实现转换
 *
 */
public class JodHelper {

    private static Logger logger = LoggerFactory.getLogger(JodHelper.class);

    /**
     * These are volatile so that reads outside the synchronized code, such as in canConvert and at
     * the end of convert, see what startOfficeManager last wrote.
     */
    protected static volatile OfficeManager officeManager = null;
    protected static volatile OfficeDocumentConverter converter;
    protected static volatile DocumentFormatRegistry formatRegistry;

    /**
     * Returns at once if a manager exists, so repeated calls never build a second one; it shares
     * the class lock with stopOfficeManager and the block in convert.
     */
    public static synchronized void startOfficeManager() throws OfficeException {
        if (officeManager != null)
            return;

        DefaultOfficeManagerBuilder builder = new DefaultOfficeManagerBuilder();
        builder = builder.setPortNumbers(GlobalConvertSettings.getOpenOfficePorts());
        if (GlobalConvertSettings.getOpenOfficePath() != null) {
            builder = builder.setOfficeHome(GlobalConvertSettings.getOpenOfficePath());
        }
        // A task that waits longer than 60000 ms for a free office process times out.
        builder.setTaskQueueTimeout(60000L);

        officeManager = builder.build();

        // These are set before start, so if start throws, officeManager stays set but not running,
        // and convert's isRunning check tries to start it again.
        converter = new OfficeDocumentConverter(officeManager);
        formatRegistry = converter.getFormatRegistry();

        officeManager.start();
    }

    public static synchronized void stopOfficeManager() throws OfficeException {
        if (officeManager != null) {
            // A stopped manager cannot take tasks again, so it is dropped and a later convert
            // builds and starts a new one.
            officeManager.stop();
            officeManager = null;
        } else {
            logger.error("OpenOffic尚未启动，无需关闭");
        }
    }

    public static void main(String[] args) {
        try {
            startOfficeManager();
            stopOfficeManager();
        } catch (OfficeException e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断输入文件能否转换为指定扩展名的输出格式
     *
     * @param inputFile 输入文件
     * @param outputExtension 输出文件扩展名
     * @return 能转换则返回true，否则返回false
     */
    public static boolean canConvert(File inputFile, String outputExtension) {
        // For example, "report.docx" gives "docx", which is then looked up in the registry.
        String inputExtension = FilenameUtils.getExtension(inputFile.getName());

        DocumentFormat inputFormat = formatRegistry.getFormatByExtension(inputExtension);
        if (inputFormat == null) {
            logger.error("不支持的输入文件格式:{}", inputFile.getName());
            return false;
        }

        // Only formats the registry lists for the input's family can match.
        Set<DocumentFormat> outputFormats = formatRegistry.getOutputFormats(inputFormat.getInputFamily());

        for (DocumentFormat outputFormat : outputFormats) {
            if (inputFormat.getExtension().equals("odg") && outputFormat.getExtension().equals("svg")) {
                logger.info("-- skipping odg to svg test... ");
                continue;
            }
            // These three extensions are never accepted as an output, whatever the input.
            if (StringUtils.equalsAny(outputFormat.getExtension(), "sxc", "sxw", "sxi")) {
                logger.info("-- skipping {} to {} test... ", inputExtension, outputFormat.getExtension());
                continue;
            }
            // The match is exact and case-sensitive, so "PDF" does not match "pdf".
            if (StringUtils.equals(outputFormat.getExtension(), outputExtension)) {
                return true;
            }
        }
        logger.error("不支持的输出文件格式:{}", outputExtension);
        return false;
    }

    public static void convert(File inputFile, File outputFile) throws OfficeException {
        // Both checks run under the lock of startOfficeManager: the manager is set before the
        // converter and before it is started, so a second caller must not see it half started
        // and start it again.
        synchronized (JodHelper.class) {
            if (officeManager == null) {
                logger.info("接收到转换任务，开始启动OpenOffice...");
                startOfficeManager();
            }
            if (!officeManager.isRunning()) {
                logger.error("OpenOffice未处于运行状态，尝试启动...");
                officeManager.start();
            }
        }

        // This runs outside the lock, so several conversions can be handed to the manager at the
        // same time.
        converter.convert(inputFile, outputFile);
    }

}
