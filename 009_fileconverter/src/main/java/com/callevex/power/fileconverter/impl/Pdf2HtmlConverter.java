/*
 * Turns a PDF into a static HTML file by running the pdf2htmlEX program whose path comes from the
 * settings. convert only forwards to the static pdf2html. That method checks the program and the
 * source, and builds a command line used only for logging. It then launches the process with
 * separate arguments, drains its output and fails on a non-zero exit.
 */
package com.callevex.power.fileconverter.impl;

import com.callevex.power.fileconverter.FileConverterException;
import com.callevex.power.fileconverter.FileConverterSettings;
import com.callevex.power.fileconverter.IFileConverter;
import com.callevex.power.fileconverter.util.StreamGobbler;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Pdf2HtmlConverter implements IFileConverter {
	private static Logger logger = LoggerFactory.getLogger(Pdf2HtmlConverter.class);
	@Override
	public File convert(File srcFile, File destFile, FileConverterSettings settings) throws Exception {
		String cmdPath = settings.getPdf2HtmlExePath();
		pdf2html(cmdPath, srcFile, destFile);
		return destFile;
	}
	/**
	 * 使用PDF2Html工具将pdf转为html静态文件
	 * 
	 * @param exeFilePath
	 *            pdf2html转换程序路径
	 * @param srcFile
	 *            源pdf文件
	 * @param destFile
	 *            目标html文件
	 * @throws FileConverterException
	 */
	public static void pdf2html(String exeFilePath, File srcFile, File destFile) throws FileConverterException {
		File file = new File(exeFilePath);
		// These checks sit outside the try, so a missing or non-executable program, or a source
		// that is not an existing .pdf file, throws IllegalArgumentException straight to the
		// caller instead of FileConverterException.
		if (exeFilePath == null || !file.exists() || !file.isFile() || !file.canExecute()) {
			logger.error("Pdf2HtmlEx主程序路径设置不正确或无权限执行：{}", exeFilePath);
			throw new IllegalArgumentException("找不到Pdf2HtmlEx可执行程序或无权限执行！");
		}
		if (srcFile == null || !srcFile.exists() || !srcFile.isFile() || !"pdf".equalsIgnoreCase(FilenameUtils.getExtension(srcFile.getName()))) {
			if(srcFile == null){
				logger.error("待转换文件为null，请检查代码逻辑！");
			} else{
				logger.error("文件不存在或不是PDF文件：{}", srcFile.getAbsolutePath());
			}
			throw new IllegalArgumentException("要转换的源文件不存在或不是PDF文件！");
		}
		Runtime rt = Runtime.getRuntime();

		StringBuilder command = new StringBuilder();
		command.append(exeFilePath).append(" ");
		// Output goes to destFile's parent directory under destFile's own name, so the HTML lands
		// at destFile's path.
		command.append(" --dest-dir ").append("\"" + destFile.getParentFile().getAbsolutePath() + "\"");
		command.append(" --zoom 1.4 ");
		command.append(" --hdpi 288 ");
		command.append(" --vdpi 288 ");

		command.append(" \"" + srcFile.getAbsolutePath() + "\"");
		command.append(" \"" + destFile.getName() + "\"");

		try {
			logger.info("PDF2HtmlEx Command：{}", command);
			// 参数逐个传入：引号只用于日志中的命令行，不能传给程序本身
			Process p = rt.exec(new String[] { exeFilePath, "--dest-dir", destFile.getParentFile().getAbsolutePath(),
					"--zoom", "1.4", "--hdpi", "288", "--vdpi", "288", srcFile.getAbsolutePath(), destFile.getName() });

			// Both stderr and stdout are handed to gobblers started before waitFor, since a child
			// process whose output pipe fills without being read can block and never exit.
			StreamGobbler errorGobbler = new StreamGobbler(logger, p.getErrorStream(), "");
			errorGobbler.start();

			StreamGobbler outGobbler = new StreamGobbler(logger, p.getInputStream(), "");
			outGobbler.start();

			// waitFor already returns the exit value, so waitResult and exitValue are equal; either
			// being non-zero fails.
			int waitResult = p.waitFor();
			int exitValue = p.exitValue();

			// A non-zero exit throws here and is then caught below and wrapped again, so callers
			// see the generic failure message with this exception as its cause.
			if (waitResult != 0 || exitValue != 0) {
				throw new FileConverterException("PDF2HtmlEx程序返回值不为0，可能出现错误，请查看日志分析原因");
			}
		} catch (Exception e) {
			logger.error("调用PDF2HtmlEx程序异常", e.getMessage());
			throw new FileConverterException("调用PDF2HtmlEx程序异常", e);
		}
	}
}
