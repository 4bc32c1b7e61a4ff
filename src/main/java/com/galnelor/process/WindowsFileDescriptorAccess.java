/*
 * Reads and writes the private handle field of java.io.FileDescriptor through reflection. The
 * field is looked up and made accessible on every call, and any reflection failure, including a
 * missing field, is rethrown wrapped in a RuntimeException.
 */
package com.galnelor.process;

import java.io.FileDescriptor;
import java.lang.reflect.Field;

class WindowsFileDescriptorAccess {
    private static Field getHandleField() {
        try {
            Field field = FileDescriptor.class.getDeclaredField("handle");
            field.setAccessible(true);
            return field;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void setHandle(FileDescriptor fd, long handle) {
        Field field = getHandleField();
        try {
            field.setLong(fd, handle);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public long getHandle(FileDescriptor fd) {
        Field field = getHandleField();
        try {
            return field.getLong(fd);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
