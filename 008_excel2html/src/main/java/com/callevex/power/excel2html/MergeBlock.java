package com.callevex.power.excel2html;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

/**记录某个单元格合并其他单元格的数据*/
public class MergeBlock
{
	private int firstColumn;
	private int lastColumn;
	private int firstRow;
	private int lastRow;
	
	// hidden rows
	// 转成Html时，某个合并单元格的起始位置，和nums属性
	private int htmlFirstRow;
	private int htmlFirstColumn;
	private int htmlRowSpan;
	private int htmlColSpan;
	
	/**
	 * 在Html中不显示隐藏的行或列时，根据参数计算合并单元格的属性
	 * @param showHiddenContent 是否显示隐藏的内容
	 * */
	public MergeBlock(Sheet sheet, CellRangeAddress cra, boolean showHiddenContent)
	{
		firstColumn = cra.getFirstColumn();
		lastColumn = cra.getLastColumn();
		firstRow = cra.getFirstRow();
		lastRow = cra.getLastRow();
		
		htmlFirstRow = firstRow;
		htmlFirstColumn = firstColumn;
		htmlRowSpan = 0;
		htmlColSpan = 0;
		
		// Example: rows 3..6 with row 3 hidden give htmlFirstRow 4 and htmlRowSpan 3. If every row
		// is hidden, the span is 0 and the first row stays firstRow.
		if (!showHiddenContent)
		{
			boolean visibleStart = false;
			for (int row = firstRow; row <= lastRow; row++)
			{
				// 不存在的行视为可见
				Row sheetRow = sheet.getRow(row);
				if (sheetRow == null || !sheetRow.getZeroHeight())
				{
					htmlRowSpan++;
					if (!visibleStart)
					{
						htmlFirstRow = row;
						visibleStart = true;
					}
				}
			}
			visibleStart = false;
			for (int col = firstColumn; col <= lastColumn; col++)
			{
				if (!sheet.isColumnHidden(col))
				{
					htmlColSpan++;
					if (!visibleStart)
					{
						htmlFirstColumn = col;
						visibleStart = true;
					}
				}
			}
		}
		else
		{
			// htmlFirstRow still equals firstRow here, so this is the full range height.
			htmlRowSpan = lastRow - htmlFirstRow + 1;
			htmlColSpan = lastColumn - htmlFirstColumn + 1;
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
		return htmlFirstRow;
	}

	public int getHtmlFirstColumn()
	{
		return htmlFirstColumn;
	}

	public int getHtmlRowSpan()
	{
		return htmlRowSpan;
	}

	public int getHtmlColSpan()
	{
		return htmlColSpan;
	}

	@Override
	public String toString()
	{
		return new StringBuilder("MergeBlock [firstColumn=")
				.append(firstColumn).append(", lastColumn=")
				.append(lastColumn).append(", firstRow=")
				.append(firstRow).append(", lastRow=")
				.append(lastRow).append(", htmlFirstRow=")
				.append(htmlFirstRow).append(", htmlFirstColumn=")
				.append(htmlFirstColumn).append(", htmlRowSpan=")
				.append(htmlRowSpan).append(", htmlColSpan=")
				.append(htmlColSpan).append("]").toString();
	}
}
