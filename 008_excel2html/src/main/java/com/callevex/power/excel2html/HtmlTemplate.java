/*
 * Validates an HTML template string and records where its placeholders first occur. The
 * constructor rejects null or empty text and text lacking ${sheetList} or ${excelBody}, and stores
 * the placeholders it finds in a map sorted by position; Renderer declares one callback per
 * placeholder.
 */
package com.callevex.power.excel2html;

import java.io.IOException;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Html模板
 */
public class HtmlTemplate {

  /**
   * Each row is the placeholder text and whether it is required; ${excelStyle} and ${hideTabStyle}
   * may be absent.
   */
  private static final Object[][] PLACEHOLDERS =
      {{"${excelStyle}", false}, {"${hideTabStyle}", false}, {"${sheetList}", true},
          {"${excelBody}", true}};

  String content;
  SortedMap<Integer, String> placeholders = new TreeMap<>();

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

      // Only the first occurrence of each placeholder is recorded.
      if ((index = template.indexOf(holder)) >= 0) {
        placeholders.put(index, holder);
      } else if (required) {
        throw new IllegalArgumentException("模板中必须有" + holder + "占位符");
      }
    }

    this.content = template;
  }


  /**
   * 在模板的占位符处输出对应的内容
   */
  interface Renderer {
    /**
     * 写入excel样式
     */
    void renderStyle() throws IOException;

    /**
     * 如果只显示一个sheet页则隐藏标签
     */
    void renderHideTabStyle() throws IOException;

    /**
     * 写入sheet列表
     */
    void renderSheetList() throws IOException;

    /**
     * 写入正文
     */
    void renderExcelBody() throws IOException;
  }

  @Override
  public String toString() {
    return "HtmlTemplate [content=" + content + "]";
  }

}
