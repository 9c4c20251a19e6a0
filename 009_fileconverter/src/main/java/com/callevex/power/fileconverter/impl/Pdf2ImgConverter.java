/*
 * An empty placeholder class marked deprecated, holding no conversion code.
 */
package com.callevex.power.fileconverter.impl;

@Deprecated
public class Pdf2ImgConverter{
}
