package com.up.gdt_ads;

public final class R {

    public static final class xml {
        public static final int tt_file_paths=0x7f100002;
        private xml () {}
    }
}
