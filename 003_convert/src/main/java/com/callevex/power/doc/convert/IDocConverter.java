package com.callevex.power.doc.convert;

import java.io.File;

/**
 * 文档转换实现类接口。
 * <br/>实现类必须支持对同一文件的重复转换（例如再次将pdf原始文档分页转换），原始文件和配置文件会保留。
 * <br/>针对多页情况下，转换结果是一个文件夹，其内容包括：配置文件+pdf分页文件+分页文件夹。该文件夹命名规则是：文件名.dir，如：1.pdf，index=0，1.pdf.dir/1.html，1.pdf.dir/1.json
 * <br/>{@link ConvertTask#renameTempFileOrDir(File)}
 * 
 * 
 */
public interface IDocConverter {

	/**
	 * 实际的转换实现方法，需要利用参数中的配置进行转换。<br/>
	 * <br/>参数srcFile必须存在并且可读，并且在外部调用该转换器前已经获得了文件的互斥等待，因此转换时不会出现文件同步问题。
	 * 不允许为null！
	 * <br/>参数destFile是转换后的文件。不允许为null！<br/>
	 * 参数destFile不一定物理存在，其文件名称一定不是空的。<br/>
	 * 注意：如果返回多个转换结果文件，那么destFile可能是一个文件夹，因为分页的结果是一个文件夹，而不是一个文件！
	 * <br/>参数settings则是统一的配置信息（例如指定openoffice的安装路径、指定的转换的监听端口列表）
	 * @param srcFile 将要转换的源文件
	 * @param destFile 转换后的目标文件。其中包含了父目录的名称和目标文件名称。通过此参数能够后期判断目标文件的格式
	 * @param settings 文档转换引擎的配置
	 * @return 返回转换结果文件或文件夹
	 * @throws Exception
	 */
	File convert(File srcFile, File destFile, DocConvertSettings settings) throws Exception;
}
