/*
 * Records one merged range of a sheet and how it is to appear in HTML. The constructor copies the
 * range bounds from the sheet. It then either keeps the full height and width, or, when hidden
 * content is not shown, counts only the visible rows and columns and moves the anchor to the first
 * visible one. The getters give the sheet bounds and the HTML anchor and spans separately, so a
 * caller can tell where the merged cell starts in the sheet from where it is drawn in HTML.
 */
package com.callevex.power.excel2html;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

/**记录某个单元格合并其他单元格的数据*/
public class MergedRegion
{
	int firstColumn;
	int lastColumn;
	int firstRow;
	int lastRow;
	
	// hidden rows
	// 转成Html时，某个合并单元格的起始位置，和nums属性
	int anchorRow;
	int anchorColumn;
	int rowSpan;
	int colSpan;
	
	/**
	 * 在Html中不显示隐藏的行或列时，根据参数计算合并单元格的属性
	 * @param showHiddenContent 是否显示隐藏的内容
	 * */
	public MergedRegion(Sheet sheet, CellRangeAddress cra, boolean showHiddenContent)
	{
		firstColumn = cra.getFirstColumn();
		lastColumn = cra.getLastColumn();
		firstRow = cra.getFirstRow();
		lastRow = cra.getLastRow();
		
		anchorRow = firstRow;
		anchorColumn = firstColumn;
		rowSpan = 0;
		colSpan = 0;
		
		// Example: rows 3..6 with row 3 hidden give anchorRow 4 and rowSpan 3. If every row
		// is hidden, the span is 0 and the first row stays firstRow.
		if (!showHiddenContent)
		{
			boolean visibleStart = false;
			for (int row = firstRow; row <= lastRow; row++)
			{
				// 不存在的行视为可见
				Row sheetRow = sheet.getRow(row);
				// A row is hidden only when its height is zero.
				if (sheetRow == null || !sheetRow.getZeroHeight())
				{
					rowSpan++;
					if (!visibleStart)
					{
						anchorRow = row;
						visibleStart = true;
					}
				}
			}
			visibleStart = false;
			// Same scan for columns. For example, columns 2..4 with 2 and 3 hidden give
			// anchorColumn 4 and colSpan 1.
			for (int col = firstColumn; col <= lastColumn; col++)
			{
				if (!sheet.isColumnHidden(col))
				{
					colSpan++;
					if (!visibleStart)
					{
						anchorColumn = col;
						visibleStart = true;
					}
				}
			}
		}
		else
		{
			// anchorRow still equals firstRow here, so this is the full range height.
			rowSpan = lastRow - anchorRow + 1;
			colSpan = lastColumn - anchorColumn + 1;
		}
	}

	public int getFirstColumn()
	{
		return firstColumn;
	}

	public int getLastColumn()
	{
		return lastColumn;
	}

	public int getFirstRow()
	{
		return firstRow;
	}

	public int getLastRow()
	{
		return lastRow;
	}

	public int getHtmlFirstRow()
	{
		return anchorRow;
	}

	public int getHtmlFirstColumn()
	{
		return anchorColumn;
	}

	public int getHtmlRowSpan()
	{
		return rowSpan;
	}

	public int getHtmlColSpan()
	{
		return colSpan;
	}

	@Override
	public String toString()
	{
		return new StringBuilder("MergedRegion [firstColumn=")
				.append(firstColumn).append(", lastColumn=")
				.append(lastColumn).append(", firstRow=")
				.append(firstRow).append(", lastRow=")
				.append(lastRow).append(", anchorRow=")
				.append(anchorRow).append(", anchorColumn=")
				.append(anchorColumn).append(", rowSpan=")
				.append(rowSpan).append(", colSpan=")
				.append(colSpan).append("]").toString();
	}
}
