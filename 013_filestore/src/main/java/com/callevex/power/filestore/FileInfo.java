/*
 * Holds what a store knows about one file: its key, original name, byte length and, for stores
 * backed by local files, its path. Identity is the key alone: equals and hashCode ignore name,
 * size and path, so objects from separate calls compare equal and work as map keys.
 */
package com.callevex.power.filestore;

/**
 * 文件仓库中一个文件的信息
 */
public class FileInfo {

    //文件唯一标识
    private String key;

    //原始文件名
    private String fileName;

    //文件字节长度
    private long fileSize;

    //文件存储路径（只有基于本地文件的仓库才有）
    private String filePath;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * 同一个key即同一个文件
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FileInfo)) {
            return false;
        }
        String otherKey = ((FileInfo) obj).key;
        // Two objects with null keys are equal; a non-null key never equals a null one.
        return key == null ? otherKey == null : key.equals(otherKey);
    }

    @Override
    public int hashCode() {
        // Agrees with equals, and a null key hashes to 0.
        return key == null ? 0 : key.hashCode();
    }

    @Override
    public String toString() {
        // The path is left out of the text.
        return "FileInfo [key=" + key + ", fileName=" + fileName + ", fileSize=" + fileSize + "]";
    }
}
