package com.callevex.power.excel2html;

import java.io.IOException;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Html模板
 */
public class HtmlTemplate {

  /**
   * Each entry is {placeholder, required}. Only ${sheetList} and ${excelBody} must be present; the
   * two style placeholders may be left out.
   */
  private static final Object[][] PLACEHOLDERS =
      {{"${excelStyle}", false}, {"${hideTabStyle}", false}, {"${sheetList}", true},
          {"${excelBody}", true}};

  String templateStr;
  /**
   * Keyed by position in the template, so iteration yields placeholders in the order they appear.
   * Only the first occurrence of each placeholder is recorded.
   */
  SortedMap<Integer, String> placeholderIndex = new TreeMap<>();

  /**
   * 创建HTML模板，检查模板中是否有必须的占位符。
   * 
   * @param template 被读取的模板串
   * @throws IllegalArgumentException 没有占位符或模板串为null或空
   */
  public HtmlTemplate(String template) {
    if (template == null || "".equals(template)) {
      throw new IllegalArgumentException("传入模板不能为空！");
    }

    int index;
    // check placeholder
    for (Object[] objects : PLACEHOLDERS) {
      String holder = (String) objects[0];
      boolean required = (boolean) objects[1];

      if ((index = template.indexOf(holder)) >= 0) {
        placeholderIndex.put(index, holder);
      } else if (required) {
        throw new IllegalArgumentException("模板中必须有" + holder + "占位符");
      }
    }

    this.templateStr = template;
  }


  static class TemplateWriter {
    /**
     * 刷新缓冲区
     */
    public void flushIfNeeded() throws IOException {
      if (excel.autoFlush) {
        excel.flush();
      }
    }

    /**
     * 如果只显示一个sheet页则隐藏标签
     */
    public void hideTabIfSingleSheet() throws IOException {
      // Hidden and very hidden sheets are counted only when showHiddenSheets is set.
      int visibledSheets = 0;
      for (int sheetNo = 0; sheetNo < excel.sheetCount; sheetNo++) {
        if (excel.showHiddenSheets) {
          visibledSheets++;
        } else {
          if (excel.workbook.isSheetHidden(sheetNo) || excel.workbook.isSheetVeryHidden(sheetNo)) {
            continue;
          }
          visibledSheets++;
        }
      }

      if (visibledSheets == 1 && excel.hideSingleTab) {
        // This writes a bare attribute, so it must be called while an opening tag is still being
        // written.
        excel.out.append("style=\"display:none\"");
      }
    }

    /**
     * 写入sheet列表
     */
    public void writeSheetList() throws IOException {
      excel.writeSheetList();
    }

    /**
     * 写入正文
     */
    public void writeBody() throws IOException {
      excel.writeBody();
    }

    Excel2Html excel;

    TemplateWriter(Excel2Html obj) {
      this.excel = obj;
    }

  }

  @Override
  public String toString() {
    return "HtmlTemplate [templateStr=" + templateStr + "]";
  }

}
