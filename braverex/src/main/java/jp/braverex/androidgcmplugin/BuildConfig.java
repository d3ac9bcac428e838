package jp.braverex.androidgcmplugin;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
