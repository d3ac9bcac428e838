package jp.braverex.singekionline;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Full permission name, prefixed with the application package name.
         */
        public static final String C2D_MESSAGE="jp.braverex.singekionline.permission.C2D_MESSAGE";
    }
}
