package com.callevex.power.doc.convert;

/**
 * 转换后文件存储助手接口
 * 该角色主责根据key值获取实际的文件相对路径地址。
 * <br/>key值由文档转换工具类内部生成，文件存储助手需要根据key值生成这些文件所在的子目录路径。
 * <br/>生成的子目录路径形式，是和实际的卷位置（可能是实际的物理目录、也可能是虚拟目录或者网络配置中指定的网络路径）组合，组成完整的路径。
 * 
 *
 */
public interface IFileStorageHelper {
	/**
	 * 根据文档转换服务中的配置信息，获取一个针对当前环境下的唯一的键值，
	 * 以便后续进行相关的文件查找或存储操作。
	 * 
	 * @return 构建当前环境下的唯一键值
	 */
	public String generateKey();
	
	/**
	 * 根据文档转换服务中的唯一键值，返回文件相对地址。
	 * 也就是获取文件的实际路径，但是相对于{@link DocConvertSettings#getStorageDir()}的，刻意
	 * 隐藏物理存储信息。
	 * 
	 * @param key 根据唯一键值获取文件相对地址
	 * @return 文件的相对路径
	 */
	public String getRelativePathByKey(String key);
	
	/**
	 * 校验key是否合法
	 * 
	 * @param key 需要被校验的key
	 * @throws IllegalArgumentException 如果key非法，抛出此异常
	 */
	public void validateKey(String key) throws IllegalArgumentException;
	
}
