package com.evtavio.ysc.xionghaidao;

/**
 * 自动生成的工程配置文件，禁止手动编辑
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
}
