package jp.co.misarel.kimisakimemories;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Permission name for receiving GCM messages addressed to this package.
         */
        public static final String C2D_MESSAGE="jp.co.misarel.kimisakimemories.permission.C2D_MESSAGE";
    }
}
