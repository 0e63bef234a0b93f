/*
 * Holds one constant shared by ClipImageActivity, which saves under this name, and the upload
 * path.
 */
package com.weltetor.app;

public final class UploadFiles {

	// 裁剪后的图片，以及无法得知文件名的文件，保存和上传时使用的文件名
	public static final String defaultName = "upload.jpg";
}
