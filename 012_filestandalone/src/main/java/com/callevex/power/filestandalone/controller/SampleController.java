/*
 * Serves the sample page. A GET to /sample renders the sample view with the request's context path
 * exposed as ctx for use inside the template.
 */
package com.callevex.power.filestandalone.controller;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * 提供样例页面
 *
 */
@Controller
public class SampleController {

  /**
   * Only GET is mapped, so Spring rejects other methods on this path.
   */
  @RequestMapping(value = "/sample", method = { RequestMethod.GET })
  public ModelAndView sample(HttpServletRequest request) {
    ModelAndView view = new ModelAndView();
    view.addObject("ctx", request.getContextPath());
    view.setViewName("sample");
    return view;
  }
}
