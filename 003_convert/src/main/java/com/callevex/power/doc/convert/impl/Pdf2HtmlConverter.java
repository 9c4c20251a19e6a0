/*
 * Converts a PDF to HTML by running the external pdf2htmlEX program. convert reads the program
 * path from the settings and hands it to pdf2html, which checks the program and the source,
 * launches the process with fixed zoom and resolution, drains its output streams into the log and
 * fails when the exit code is not zero.
 */
package com.callevex.power.doc.convert.impl;

import com.callevex.power.doc.convert.DocConvertException;
import com.callevex.power.doc.convert.DocConvertSettings;
import com.callevex.power.doc.convert.IDocConverter;
import com.callevex.power.doc.convert.util.StreamGobbler;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 调用开源程序pdf2htmlEX，把PDF转换为HTML文件。 <p>
 * 
 */
public class Pdf2HtmlConverter implements IDocConverter {

    private static Logger logger = LoggerFactory.getLogger(Pdf2HtmlConverter.class);

    @Override
    public File convert(File srcFile, File destFile, DocConvertSettings settings) throws Exception {
        String cmdPath = settings.getPdf2HtmlExePath();
        pdf2html(cmdPath, srcFile, destFile);
        return destFile;
    }
    
    /**
     * 命令：程序 --dest-dir 输出目录 --zoom 1.4 --hdpi 288 --vdpi 288 "源PDF" "HTML文件名"<p>
     * @param exeFilePath pdf2htmlEX可执行程序的路径<p>
     * @param srcFile 源PDF文档路径<p>
     * @param destFile 生成的html文件路径<p>
     */
    public static void pdf2html(String exeFilePath, File srcFile, File destFile) throws DocConvertException {
        File file = exeFilePath == null ? null : new File(exeFilePath);
        // Bad program or source paths throw IllegalArgumentException here, before the try block,
        // so callers get them unwrapped rather than as DocConvertException.
        if (exeFilePath == null || !file.exists() || !file.isFile() || !file.canExecute()) {
            logger.error("Pdf2HtmlEx主程序路径设置不正确或无权限执行：{}", exeFilePath);
            throw new IllegalArgumentException("找不到Pdf2HtmlEx可执行程序或无权限执行！");
        }
        if (srcFile == null || !srcFile.exists() || !srcFile.isFile() || 
                !"pdf".equalsIgnoreCase(FilenameUtils.getExtension(srcFile.getName()))) {
            logger.error("无法处理的源文件：{}" + (srcFile == null ? "null" : srcFile.getAbsolutePath()));
            throw new IllegalArgumentException("要转换的源文件不存在或不是PDF文件！");
        }

        Runtime rt = Runtime.getRuntime();  
        // This string is only written to the log; the process itself is started from the argument
        // array below.
        StringBuilder command = new StringBuilder();  
        command.append(exeFilePath).append(" ");  
        // Output goes to destFile's parent directory, so destFile must have a parent; a bare name
        // without one fails here before any process starts.
        command.append(" --dest-dir ").append(new StringBuilder("\"").append(destFile.getParentFile().getAbsolutePath()).append("\"").toString());  

        // Zoom 1.4 and 288 dpi in both directions are fixed for every run; the settings supply
        // only the program path.
        command.append(" --zoom 1.4 ");  
        command.append(" --hdpi 288 ");  
        command.append(" --vdpi 288 ");  

        command.append(new StringBuilder(" \"").append(srcFile.getAbsolutePath()).append("\"").toString());  
        command.append(new StringBuilder(" \"").append(destFile.getName()).append("\"").toString());
  
        try {  
            logger.info(new StringBuilder("PDF2HtmlEx Command：").append(command.toString()).toString());  
            // 参数逐个传入，避免文件名中的空格或引号被拆分成其他参数
            Process p = rt.exec(new String[] {exeFilePath, "--dest-dir", destFile.getParentFile().getAbsolutePath(),
                    "--zoom", "1.4", "--hdpi", "288", "--vdpi", "288",
                    srcFile.getAbsolutePath(), destFile.getName()});  
            // Both streams are read on their own threads while waitFor blocks, so the process
            // cannot stall on a full output pipe.
            StreamGobbler errorGobbler = new StreamGobbler(logger, p.getErrorStream(), "");
            errorGobbler.start();
            StreamGobbler outGobbler = new StreamGobbler(logger, p.getInputStream(), "");
            outGobbler.start();

            // waitFor already returns the exit value, so both numbers are equal; the
            // DocConvertException thrown on a non-zero code is caught below and wrapped once more.
            int waitCode = p.waitFor();
            int exitCode =p.exitValue();

            if (waitCode != 0 || exitCode != 0) {
                throw new DocConvertException("PDF2HtmlEx程序返回值不为0，可能出现错误，请查看日志分析原因");
            }
        } catch (Exception e) {  
            logger.error("调用PDF2HtmlEx程序异常", e.getMessage());
            throw new DocConvertException("调用PDF2HtmlEx程序异常", e);
        }  
    }

}
