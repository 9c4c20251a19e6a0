/*
 * Sorts a CSV file for one step of a task instance, either by a single column or by a hash of
 * several columns. execute checks that the input exists and resolves the charset. When keyColumn
 * holds comma-separated names, it first writes a temporary copy of the file with an added
 * GC_GROUP_KEY column holding an MD5 of those values. FileSortUtils.sort then sorts the chosen
 * file by the chosen key, and the returned SortResult is stamped with the instance, step, key and
 * end time.
 */
package com.callevex.power.data.quality.component.impl;

import com.callevex.power.data.quality.FileSortUtils;
import com.callevex.power.data.quality.HashUtils;
import com.callevex.power.data.quality.QualityContext;
import com.callevex.power.data.quality.component.Component;
import com.callevex.power.data.quality.component.ExecuteResult;
import com.callevex.power.data.quality.component.IExecuter;
import com.callevex.power.data.quality.exception.SortException;
import com.callevex.power.data.quality.po.SortResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SortComponent extends Component implements IExecuter {

	private final Logger logger = LoggerFactory.getLogger(SortComponent.class);

	/**
	 * 待排序文件路径
	 */
	private String filePath;

	/**
	 * 排序键
	 */
	private String keyColumn;

	/**
	 * 缓冲行数
	 */
	private int buffSize;
	/**
	 * 文件字符集
	 */
	private String charset ;


	/**
	 * @param filePath  待排序文件路径
	 * @param charset  文件字符集
	 * @param keyColumn 排序键
	 * @param instanceId  任务实例ID
	 * @param stepId  任务实例步骤ID
	 */
	public SortComponent(String instanceId, String stepId, String filePath, String charset, String keyColumn,
			int buffSize) {
		super();
		this.filePath = filePath;
		this.charset = charset ;
		this.keyColumn = keyColumn;
		this.instanceId = instanceId;
		this.stepId = stepId;
		this.buffSize = buffSize;
	}

	/**
	 * @param filePath 待排序文件路径
	 * @param keyColumn 排序键
	 * @param instanceId 任务实例ID
	 * @param stepId 任务实例步骤ID
	 */
	public SortComponent(String filePath, String keyColumn, String instanceId, String stepId) {
		// charset is left null here, so execute falls back to QualityContext.UTF8Charset, and
		// buffSize defaults to 20000 rows. The argument order differs from the six-argument
		// constructor, and because all four parameters are strings, swapped arguments still
		// compile.
		super();
		this.filePath = filePath;
		this.keyColumn = keyColumn;
		this.instanceId = instanceId;
		this.stepId = stepId;
		this.buffSize = 20000;
	}

	@Override
	public ExecuteResult execute() throws Exception {
		// step0生成结果文件目录
		File parentFile = new File(QualityContext.TempCatalog.concat("/").concat(instanceId)) ;
		// The composite-key file is created inside TempCatalog/instanceId, so that directory has
		// to exist before File.createTempFile runs.
		if (!parentFile.exists()) {
			parentFile.mkdirs() ;
		}
		// step1 验证输入数据
		File source;
		source = new File(this.filePath);
		if (!source.exists()) {
			throw new SortException(String.format("流程：[%s]步骤[%s]输入文件[%s]不存在", this.instanceId, this.stepId, this.filePath)) ;
		}
		/**
		 * 字符集
		 */
		Charset cs ;
		if (!StringUtils.isBlank(this.charset)) {
			// Charset.forName throws for an unknown or illegal name, so a bad configured charset
			// fails the step before any file is written.
			cs = Charset.forName(this.charset) ;
		} else {
			cs = QualityContext.UTF8Charset ;
		}
		String keyColumn = this.keyColumn;
		// Only a value containing a comma takes the composite path, and keyColumn must not be null
		// here. Names are split on commas exactly as written, so any spaces around a name become
		// part of the header name that is looked up.
		if (this.keyColumn.contains(",")) {
			logger.debug("按组合列进行去重时，先生成组合键的hash值") ;
			// 按组合列进行去重时，先生成组合键的hash值
			String[] ks = this.keyColumn.split(",");
			// 重新生成source对象
			File csvSource = File.createTempFile(stepId.concat("_groupkey_"), ".csv", parentFile);
			CSVFormat csvFileFormat = CSVFormat.DEFAULT.withHeader().withSkipHeaderRecord();
			// Closing these resources at the end of the block flushes the new file, which must be
			// complete before FileSortUtils reads it as the source.
			try (
						CSVPrinter printer = new CSVPrinter(new OutputStreamWriter(new FileOutputStream(csvSource), cs),
								CSVFormat.DEFAULT);
						CSVParser parse = new CSVParser(new InputStreamReader(new FileInputStream(source), cs), csvFileFormat);
					) {
				// 原始文件列
				Set<String> head = parse.getHeaderMap().keySet();
				// 新文件列
				Set<String> hc = new LinkedHashSet<String>(head);
				// A GC_GROUP_KEY column already in the input keeps its place and gets the new
				// hash; otherwise it is added last.
				hc.add("GC_GROUP_KEY");
				// The header is printed as the first record so that the new file keeps the
				// header-first layout the parser expected from the input.
				printer.printRecord(hc);

				Iterator<CSVRecord> iter = parse.iterator();
				while (iter.hasNext()) {
					CSVRecord row = iter.next();
					StringBuffer gvk = new StringBuffer();
					for (String key : ks) {
						// Example: key "A,B" with row values x and y builds ",_x,_y", and that
						// full string is what gets hashed. row.get(key) throws if a name is not in
						// the header.
						gvk.append(",_").append(row.get(key));
					}
					gvk.substring(2);
					Object[] ds = new Object[hc.size()];
					// Copies each original value by position; a row with fewer values than the
					// header throws when it is read.
					for (int i = 0; i < head.size(); i++) {
						ds[i] = row.get(i);
					}
					ds[parse.getHeaderMap().getOrDefault("GC_GROUP_KEY", head.size())] = HashUtils.md5((gvk.toString()));
					printer.printRecord(ds);
				}
			}
			// 重新赋值数据，实现组合键去重
			keyColumn = "GC_GROUP_KEY";
			// keyColumn was overwritten just above, so the result reports GC_GROUP_KEY; the field
			// and getKeyColumn keep the configured list.
			source = csvSource;// 使用组合列生成hash关键字的文件替换原有输入文件
			logger.debug("完成生成组合键的hash值") ;
		}

		// step2排序
		SortResult sr = FileSortUtils.sort(source, keyColumn, cs, this.buffSize, this.instanceId, this.stepId);

		// step3整理结果
		sr.setInstanceId(this.instanceId);
		sr.setStepId(this.stepId);
		sr.setKeyColumn(keyColumn);
		sr.setEnd(Calendar.getInstance().getTime());
		return sr;
	}
	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getKeyColumn() {
		return keyColumn;
	}

	public void setKeyColumn(String keyColumn) {
		this.keyColumn = keyColumn;
	}

	public int getBuffSize() {
		return buffSize;
	}

	public void setBuffSize(int buffSize) {
		this.buffSize = buffSize;
	}
	/**
	 * Returns the name as configured, which may be null or blank; the resolved Charset exists only
	 * inside execute.
	 */
	public String getCharset() {
		return charset;
	}
	public void setCharset(String charset) {
		this.charset = charset;
	}
	
}
