/*
 * Names one cell by sheet, row and column. Its equals and hashCode both use all three numbers, so
 * it can serve as a HashMap or HashSet key, and two keys built from the same numbers match.
 */
package com.callevex.power.excel2html;

/**一个单元格的位置*/
public class RegionKey {
	private int sheetNo;
	private int rowNo;
	private int colNo;

	public RegionKey(int sheetNo, int rowNo, int colNo) {
		this.sheetNo = sheetNo;
		this.rowNo = rowNo;
		this.colNo = colNo;
	}

	public int getSheetNo() {
		return sheetNo;
	}

	public int getRowNo() {
		return rowNo;
	}

	public int getColNo() {
		return colNo;
	}

	/**
	 * Uses all three coordinates, matching equals.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// For example, (sheet 0, row 1, column 2) gives 33, then 1024, then 31744.
		result = prime * result + colNo;
		result = prime * result + rowNo;
		result = prime * result + sheetNo;
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RegionKey other = (RegionKey) obj;
		if (colNo != other.colNo)
			return false;
		if (rowNo != other.rowNo)
			return false;
		if (sheetNo != other.sheetNo)
			return false;
		return true;
	}
}
