/*
 * Exposes a getter and setter for a FileSystemProvider.
 */
package org.xx.armory.vfs;

public interface VFSContext {
    FileSystemProvider getVFS();

    void setVFS(FileSystemProvider vfs);
}
