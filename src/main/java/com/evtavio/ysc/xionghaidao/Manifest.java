package com.evtavio.ysc.xionghaidao;

public final class Manifest {
  public static final class permission {
    /**
     * Value uses the com.evtavio.mobile prefix, not this class's own package name.
     */
    public static final String JPUSH_MESSAGE="com.evtavio.mobile.permission.JPUSH_MESSAGE";
  }
}
