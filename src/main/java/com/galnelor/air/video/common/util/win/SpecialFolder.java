package com.galnelor.air.video.common.util.win;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.win32.StdCallLibrary;

public class SpecialFolder {

    /**
     * CSIDL values passed as nFolder to SHGetSpecialFolderPathW.
     */
    public static final int MUSIC_FOLDER = 13;
    public static final int APP_DATA_FOLDER = 26;
    public static final int LOCAL_APP_DATA_FOLDER = 28;

    public interface Shell32 extends StdCallLibrary {
        Shell32 INSTANCE = Native.loadLibrary("shell32", Shell32.class);

        /**
         * @param hwndOwner Handle to an owner window. This parameter is typically set to NULL.
         * @param lpszPath A pointer to a null-terminated string that receives the file system path.
         * This parameter must be at least MAX_PATH characters in size.
         * The returned path does not include a trailing backslash. For example,
         * "C:\Users" is returned rather than "C:\Users\".
         * @param nFolder A CSIDL value that identifies the folder whose path is to be retrieved.
         *  Only real folders are valid.
         * @param fCreate Indicates whether the folder should be created if it does not already exist.
         * If this value is nonzero, the folder is created.
         * If this value is zero, no attempt to create the folder is made.
         */
        public int SHGetSpecialFolderPathW (int hwndOwner, Pointer lpszPath, int nFolder,int fCreate);
    }

    public static String getSpecialFolder(int directory) {
        // The wide-character call writes UTF-16, so 4096 bytes hold 2048 characters, well above
        // MAX_PATH.
        Memory pathMem = new Memory(4096);
        // The folder is never created, since fCreate is 0, and the return value is not checked.
        Shell32.INSTANCE.SHGetSpecialFolderPathW(0, pathMem, directory , 0);
        // Reads a wide string up to the first null terminator.
        return pathMem.getWideString(0);
    }

}
