package com.ixlatec.filedialog;

public final class R {
    public static final class array {
        public static final int fileorfolder_entries=0x7f0c0003;
        public static final int fileorfolder_values=0x7f0c0004;
    }
    public static final class color {
        public static final int file_selected_item=0x7f0d0019;
        public static final int gray=0x7f0d001c;
        public static final int path_background=0x7f0d002d;
        public static final int path_foreground=0x7f0d002e;
    }
    public static final class drawable {
        public static final int file=0x7f020069;
        public static final int file_list_item_selector=0x7f02006a;
        public static final int file_list_selector=0x7f02006b;
        public static final int folder=0x7f02006c;
        public static final int folder_noaccess=0x7f02006d;
        public static final int icon=0x7f0200a7;
        public static final int level_up=0x7f0200ae;
        public static final int root=0x7f0200b1;
        public static final int sdcard=0x7f0200b2;
    }
    public static final class id {
        public static final int check=0x7f0e0080;
        public static final int fdButtonCancel=0x7f0e00db;
        public static final int fdButtonCreate=0x7f0e00dc;
        public static final int fdButtonNew=0x7f0e00d6;
        public static final int fdButtonSelect=0x7f0e00d7;
        public static final int fdEditTextFile=0x7f0e00da;
        public static final int fdLinearLayoutCreate=0x7f0e00d8;
        public static final int fdLinearLayoutList=0x7f0e00d4;
        public static final int fdLinearLayoutSelect=0x7f0e00d5;
        public static final int fdrowimage=0x7f0e00de;
        public static final int fdrowtext=0x7f0e00df;
        public static final int ifdrowimage=0x7f0e00e0;
        public static final int path=0x7f0e00dd;
        public static final int relativeLayout01=0x7f0e00d3;
        public static final int textViewFilename=0x7f0e00d9;
    }
    public static final class layout {
        public static final int file_dialog_main=0x7f03002d;
        public static final int file_dialog_row=0x7f03002e;
        public static final int folder_dialog_main=0x7f03002f;
        public static final int folder_dialog_row=0x7f030030;
    }
    public static final class string {
        public static final int app_name=0x7f070026;
        public static final int cant_read_folder=0x7f07002f;
        public static final int create=0x7f070032;
        public static final int file_name=0x7f070077;
        public static final int folder_already_exists=0x7f070078;
        public static final int folder_creation_failed=0x7f070079;
        public static final int folder_name=0x7f07007a;
        public static final int location=0x7f0700c6;
        public static final int nnew=0x7f070123;
        public static final int no_data=0x7f070125;
        public static final int root=0x7f070136;
        public static final int sdcard=0x7f070138;
        public static final int select=0x7f070139;
        public static final int up=0x7f07016e;
    }
}
