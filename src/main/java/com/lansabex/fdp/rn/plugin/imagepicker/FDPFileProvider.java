package com.lansabex.fdp.rn.plugin.imagepicker;

import android.support.v4.content.FileProvider;

/**
 * 파일 제공자
 */
public class FDPFileProvider extends FileProvider {
}
