package com.netease.aoe.facelib;

public final class R {
    private R() {}
    
    public static final class id {
        private id() {}
        
        public static final int none = 0x7f08009b;
        public static final int off = 0x7f0800a0;
        public static final int on = 0x7f0800a1;
    }
}
