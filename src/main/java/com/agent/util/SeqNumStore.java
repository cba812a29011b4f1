/*
 * Keeps one long, big-endian, in the first eight bytes of a file opened read-write. lock blocks
 * until this process holds an exclusive lock on the whole file, and unlock releases the lock that
 * lock returned. Reads and writes always seek to offset 0, so repeated writes overwrite the value
 * in place.
 */
package com.agent.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * A sequence number kept in a file that several processes share; lock() guards it across
 * processes.
 */
public class SeqNumStore {
    private RandomAccessFile file;

    public SeqNumStore(String path) {
        try {
            file = new RandomAccessFile(path, "rw");
        } catch (IOException e) {
            AgentLog.error("UBTMobileAgent-SeqNumStore", e.getMessage(), e);
        }
    }

    public FileLock lock() throws IOException {
        return file.getChannel().lock();
    }

    /**
     * 0 for a new file.
     */
    public long readSeqNum() throws IOException {
        // A file shorter than eight bytes, such as one just created, reads as 0 instead of raising
        // EOFException.
        if (file.length() < Long.BYTES) {
            return 0L;
        }
        file.seek(0);
        return file.readLong();
    }

    public void writeSeqNum(long seqNum) throws IOException {
        file.seek(0);
        file.writeLong(seqNum);
    }

    public void unlock(FileLock lock) {
        try {
            if (lock != null) {
                // A null lock is ignored, and a failed release is only logged, so unlock never
                // throws.
                lock.release();
            }
        } catch (IOException e) {
            AgentLog.error("UBTMobileAgent-SeqNumStore", e.getMessage(), e);
        }
    }

    public void close() throws IOException {
        file.close();
    }
}
