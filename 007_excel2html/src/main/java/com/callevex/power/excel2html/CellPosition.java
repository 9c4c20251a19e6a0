/*
 * Identifies a cell by sheet, row and column number, with fields set only in the constructor;
 * equals compares all three and hashCode mixes them with multiplier 31, so equal positions hash
 * alike and it can serve as a hash key.
 */
package com.callevex.power.excel2html;

/**
 * 
 * 一个单元格的位置
 */
final class CellPosition {

  private int sheetNo;
  private int rowNo;
  private int colNo;

  public CellPosition(int sheetNo, int rowNo, int colNo) {
    this.sheetNo = sheetNo;
    this.rowNo = rowNo;
    this.colNo = colNo;
  }

  @Override
  public final int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + this.colNo;
    result = prime * result + this.rowNo;
    result = prime * result + this.sheetNo;
    return result;
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (this.getClass() != obj.getClass()) {
      return false;
    }
    CellPosition other = (CellPosition) obj;
    if (this.colNo != other.colNo) {
      return false;
    }
    if (this.rowNo != other.rowNo) {
      return false;
    }
    if (this.sheetNo != other.sheetNo) {
      return false;
    }
    return true;
  }

}
