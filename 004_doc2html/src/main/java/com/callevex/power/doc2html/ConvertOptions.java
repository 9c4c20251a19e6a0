/*
 * Carries the image format and inline-image flag for one conversion, defaulting to jpg and inline.
 */
package com.callevex.power.doc2html;

public class ConvertOptions implements Cloneable {
    static final ImageFormat DEFAULT_IMG_FORMAT = ImageFormat.jpg;
    private ImageFormat imageFormat = DEFAULT_IMG_FORMAT;
    private boolean isInlineImage = true;

    public ImageFormat getImageFormat() {
        return imageFormat;
    }

    public void setImageFormat(ImageFormat imageFormat) {
        this.imageFormat = imageFormat;
    }

    public boolean isInlineImage() {
        return isInlineImage;
    }

    public void setInlineImage(boolean isInlineImage) {
        this.isInlineImage = isInlineImage;
    }

    @Override
    protected Object clone() {
        ConvertOptions newOp = new ConvertOptions();
        newOp.setImageFormat(this.getImageFormat());
        newOp.setInlineImage(this.isInlineImage);
        return newOp;
    }
}
