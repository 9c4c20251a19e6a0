/*
 * Holds one process-wide jodconverter office manager, document converter and format registry in
 * static fields, built on first use. convert starts the manager under the class lock if there is
 * none, restarts it if it is not running, then converts outside the lock. canConvert reads the
 * registry that startOfficeManager sets, so it depends on that start having run. stopOfficeManager
 * stops and clears only the manager field; the converter and registry fields keep their values.
 */
package com.callevex.power.fileconverter.impl;

import com.callevex.power.fileconverter.util.SocketUtils;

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

public class JodHelper {
    
    private static Logger logger=LoggerFactory.getLogger(JodHelper.class);
    
    protected static volatile OfficeManager officeManager=null;
    protected static volatile OfficeDocumentConverter converter;
    protected static volatile DocumentFormatRegistry formatRegistry;

    public static synchronized void startOfficeManager(String openOfficeDir,
            int maxConvertThread, int[] ports) throws OfficeException {
        // While a manager exists, later calls return at once and their directory, thread count and
        // ports are ignored.
        if(officeManager!=null){
            return;
        }
        DefaultOfficeManagerBuilder builder = new DefaultOfficeManagerBuilder();
        if(ports==null || ports.length==0){
            // jodconverter runs one office process per port, so the count is capped at 50. For
            // example, 8 threads give 8 free ports and 80 threads give 50, all between 50000 and
            // 60000.
            Set<Integer> portSet = SocketUtils.findAvailableTcpPorts(maxConvertThread<50? maxConvertThread:50, 50_000, 60_000);
            // The found set is copied into an int array because setPortNumbers takes int[].
            int[] portArray=new int[portSet.size()];
            int i=0;
            for(Integer port:portSet){
                portArray[i++]=port;
            }
            builder = builder.setPortNumbers(portArray);
        }else{
            builder = builder.setPortNumbers(ports);
        }
        
        // With a null directory the builder keeps its own default office home.
        if(openOfficeDir!=null){
            builder = builder.setOfficeHome(openOfficeDir);
        }
        
        //この設定値は、タスク数が多い場合にPendingの状態が続くと、長時間待って、タイムアウト発生。
        builder.setTaskQueueTimeout(60_000L);
        
        // The manager field is set before start runs, so if start throws, the field stays non-null
        // and not running; convert's isRunning check then tries start again.
        officeManager = builder.build();

        // Create a document converter
        converter = new OfficeDocumentConverter(officeManager);
        
        // The registry comes from the converter, so canConvert sees the same formats that convert
        // uses.
        formatRegistry = converter.getFormatRegistry();
        
        officeManager.start();
        
    }
    
    
    /**
     * A stopped manager cannot take tasks again, so it is dropped and a later convert builds and
     * starts a new one.
     */
    public static synchronized void stopOfficeManager(){
        if(officeManager!=null){
            try {
                officeManager.stop();
            } catch (OfficeException e) {
                logger.error("关闭LibreOffice/OpenOffice异常。您可能需要手动Kill进程！",e);
            }
            // The field is cleared even when stop throws, so the next convert builds a new
            // manager.
            officeManager = null;
        }else{
            logger.error("OpenOffice尚未启动，无需关闭");
        }
    }
    
    /**
     * Starts a manager on fixed ports 5678 and 5679 with the default office home, then stops it.
     */
    public static void main(String[] args) {
        
        try {
            startOfficeManager(null, 5, new int[]{5678, 5679});
            
            stopOfficeManager();
        } catch (OfficeException e) {
            
            e.printStackTrace();
        }
        
        
    }

    /**
     * Finds the input format by the file's extension, lists the output formats of its input
     * family, and matches outputExtension by exact, case-sensitive comparison, written without a
     * dot. An unknown input extension or an unmatched output returns false after logging.
     */
    public static boolean canConvert(File inputFile, String outputExtension) {
        String inputExtension = FilenameUtils.getExtension(inputFile.getName());
        DocumentFormat inputFormat = formatRegistry.getFormatByExtension(inputExtension);

        if (inputFormat == null) {
            logger.error("不支持的输入文件格式:{}", inputFile.getName());
            return false;
        }

        Set<DocumentFormat> outputFormats = formatRegistry.getOutputFormats(inputFormat.getInputFamily());
        for (DocumentFormat outputFormat : outputFormats) {
            // odg to svg, and any output to sxc, sxw or sxi, are passed over, so these outputs
            // always give false.
            if (inputFormat.getExtension().equals("odg")
                    && outputFormat.getExtension().equals("svg")) {
                logger.info("-- skipping odg to svg test... ");
                continue;
            }
            if (StringUtils.equalsAny(outputFormat.getExtension(), "sxc", "sxw",
                    "sxi")) {
                logger.info("-- skipping {} to {} test... ", inputExtension, outputFormat.getExtension());
                continue;
            }

            if (StringUtils.equals(outputFormat.getExtension(), outputExtension)) {
                return true;
            }
        }
        logger.error("不支持的输出文件格式:{}", outputExtension);
        return false;
    }

    public static void convert(File inputFile, File outputFile, String openOfficeDir, int maxConvertThread, int[] ports) throws OfficeException {
        // Both checks run under the lock of startOfficeManager: the manager is set before it is
        // started, so a second caller must not see it half started and start it again.
        synchronized (JodHelper.class) {
            if(officeManager==null){
                logger.info("接收到转换任务，开始启动OpenOffice...");
                startOfficeManager(openOfficeDir,maxConvertThread, ports);
            }
            // This covers a manager that exists but whose start failed or that is otherwise not
            // running.
            if(!officeManager.isRunning()){
                logger.error("OpenOffice未处于运行状态，尝试启动...");
                officeManager.start();
            }
        }
        // The conversion runs outside the lock, so several threads can convert at once while the
        // manager spreads tasks over its office processes.
        converter.convert(inputFile, outputFile);
    }
}
