/*
 * Mutable settings bean read by QRCodeUtil.createQRCode. It names the output file, the text to
 * encode, the image size in pixels, the QR version, an error-correction letter and the image
 * format. Each field is read when createQRCode runs.
 */
package com.je.core.util;

/**
 * 二维码参数
 */
public class QRCodeEntity {
	/**
	 * The image file path that createQRCode writes to.
	 */
	private String qrcodePath;
	private String content;
	private int width;
	private int height;
	/**
	 * Passed as ZXing's QR_VERSION hint, which fixes the symbol version instead of letting the
	 * encoder choose one.
	 */
	private int version;
	/**
	 * Must be the name of an ErrorCorrectionLevel (L, M, Q or H).
	 */
	private char qrcodeErrorCorrect;
	/**
	 * Image format name for the image writer, for example "png".
	 */
	private String format;

	public String getQrcodePath() { return qrcodePath; }
	public void setQrcodePath(String qrcodePath) { this.qrcodePath = qrcodePath; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
	public int getWidth() { return width; }
	public void setWidth(int width) { this.width = width; }
	public int getHeight() { return height; }
	public void setHeight(int height) { this.height = height; }
	public int getVersion() { return version; }
	public void setVersion(int version) { this.version = version; }
	public char getQrcodeErrorCorrect() { return qrcodeErrorCorrect; }
	public void setQrcodeErrorCorrect(char qrcodeErrorCorrect) { this.qrcodeErrorCorrect = qrcodeErrorCorrect; }
	public String getFormat() { return format; }
	public void setFormat(String format) { this.format = format; }
}
